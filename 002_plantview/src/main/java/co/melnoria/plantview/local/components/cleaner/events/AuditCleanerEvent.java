/*
 * Wraps a cleaner task's audit record together with its phase in a Spring application event.
 */
package co.melnoria.plantview.local.components.cleaner.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditCleaner;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of a cleaner task at its start or end.
 */
public class AuditCleanerEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final AuditCleaner audit;
	private final Audit.Phases phase;

	public AuditCleanerEvent(Object source, AuditCleaner audit, Audit.Phases phase) {
		super(source);
		this.audit = audit;
		this.phase = phase;
	}

	public AuditCleaner getAuditCleaner() {
		return audit;
	}

	/**
	 * The phase is read only through this static helper, which returns null for a null event.
	 * Listeners can therefore call it without checking the event first.
	 */
	public final static Audit.Phases phase(AuditCleanerEvent event) {
		return event == null ? null : event.phase;
	}
}
