/*
 * Describes the start phase of a download-all audit. buildEvent is a static shortcut for the
 * constructor, and AuditDownloadAllProjectEvent.phase maps instances of this class to
 * Audit.Phases.start.
 */
package co.melnoria.plantview.local.components.downloadall.events;

import co.melnoria.components.auditing.domain.AuditDownloadAllProject;

public class AuditDownloadAllProjectStartEvent extends AuditDownloadAllProjectEvent {
	
	public AuditDownloadAllProjectStartEvent(Object source, AuditDownloadAllProject audit) {
    	super(source, audit);
    }

	public static final AuditDownloadAllProjectStartEvent buildEvent(Object source, AuditDownloadAllProject audit) {
		return new AuditDownloadAllProjectStartEvent(source, audit);
	}

}
