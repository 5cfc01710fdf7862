/*
 * Base of the two element audit events; listeners read the audit record and call phase to tell
 * start from end, since the subtype is the only difference between them.
 */
package co.melnoria.plantview.local.components.storage.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditStorageElement;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of one element of a storage task.
 */
public class AuditStorageElementEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * processElement passes the same audit instance to the start and end events and fills it in
	 * between, so a listener keeping the start event sees those later changes.
	 */
	private final AuditStorageElement audit;

	public AuditStorageElement getAuditStorageElement() {
		return audit;
	}

	public AuditStorageElementEvent(Object source, AuditStorageElement audit) {
		super(source);
		this.audit = audit;
	}

	/**
	 * The phase is picked by subtype. Any other subclass, or a null event, yields null.
	 */
	public final static Audit.Phases phase(AuditStorageElementEvent event) {
		// Checked with instanceof, so a further subclass of the start or end event gets that
		// event's phase.
		if (event instanceof AuditStorageElementStartEvent) {
			return Audit.Phases.start;
		} else if (event instanceof AuditStorageElementEndEvent) {
			return Audit.Phases.end;
		}
		return null;
	}
}
