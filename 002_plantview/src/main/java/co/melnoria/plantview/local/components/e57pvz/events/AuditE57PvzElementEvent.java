/*
 * Pairs one scan's audit record with its phase as a Spring application event. E57PvzEngine builds
 * one for each AuditE57PvzElement.
 */
package co.melnoria.plantview.local.components.e57pvz.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditE57PvzElement;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of one scan of an E57PVZ task at its
 * start or end.
 */
public class AuditE57PvzElementEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final AuditE57PvzElement audit;
	private final Audit.Phases phase;

	public AuditE57PvzElementEvent(Object source, AuditE57PvzElement audit, Audit.Phases phase) {
		super(source);
		this.audit = audit;
		this.phase = phase;
	}

	public AuditE57PvzElement getAuditE57PvzElement() {
		return audit;
	}

	/**
	 * The phase is read only through this static helper, which returns null for a null event.
	 */
	public static Audit.Phases phase(AuditE57PvzElementEvent event) {
		return event == null ? null : event.phase;
	}
}
