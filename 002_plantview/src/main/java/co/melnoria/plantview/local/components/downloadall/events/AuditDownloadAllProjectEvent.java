/*
 * Spring application event that carries an AuditDownloadAllProject record and is the shared parent
 * of the start and end events. Listeners call phase to learn which of the two they received, based
 * on its runtime type.
 */
package co.melnoria.plantview.local.components.downloadall.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditDownloadAllProject;

import org.springframework.context.ApplicationEvent;

public class AuditDownloadAllProjectEvent extends ApplicationEvent {

	private AuditDownloadAllProject audit;	
	
	public AuditDownloadAllProject getAuditDownloadAllProject() {
		return audit;
	}

	public AuditDownloadAllProjectEvent(Object source, AuditDownloadAllProject audit) {
    	super(source);
    	this.audit = audit;
    }
	
	/**
	 * Returns null for a plain instance of this class or for any other subclass, so callers must
	 * handle a missing phase.
	 */
	public final static Audit.Phases phase(AuditDownloadAllProjectEvent event) {
		
		if (event instanceof AuditDownloadAllProjectStartEvent) {
			return Audit.Phases.start;
		} else if (event instanceof AuditDownloadAllProjectEndEvent) {
			return Audit.Phases.end;
		}
		
		return null;
	}
	
}
