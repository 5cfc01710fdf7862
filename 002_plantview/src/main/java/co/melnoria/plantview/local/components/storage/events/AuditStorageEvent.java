/*
 * Base of the task-level audit events; the subtype alone decides the phase.
 */
package co.melnoria.plantview.local.components.storage.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditStorage;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of a storage task.
 */
public class AuditStorageEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The engine publishes start and end with the same audit instance and updates it in between.
	 */
	private final AuditStorage audit;

	public AuditStorage getAuditStorage() {
		return audit;
	}

	public AuditStorageEvent(Object source, AuditStorage audit) {
		super(source);
		this.audit = audit;
	}

	/**
	 * The phase is picked by subtype. Any other subclass, or a null event, yields null.
	 */
	public final static Audit.Phases phase(AuditStorageEvent event) {
		// Checked with instanceof, so further subclasses of start or end get their parent's phase.
		if (event instanceof AuditStorageStartEvent) {
			return Audit.Phases.start;
		} else if (event instanceof AuditStorageEndEvent) {
			return Audit.Phases.end;
		}
		return null;
	}
}
