/*
 * Task-level counterpart of the scan event. It carries the AuditE57Pvz record and its phase, and
 * E57PvzEngine builds it for any audit that is not a scan audit.
 */
package co.melnoria.plantview.local.components.e57pvz.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditE57Pvz;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of an E57PVZ task at its start or end.
 */
public class AuditE57PvzEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final AuditE57Pvz audit;
	private final Audit.Phases phase;

	public AuditE57PvzEvent(Object source, AuditE57Pvz audit, Audit.Phases phase) {
		super(source);
		this.audit = audit;
		this.phase = phase;
	}

	public AuditE57Pvz getAuditE57Pvz() {
		return audit;
	}

	/**
	 * Null-tolerant phase accessor. There is no instance getter for the phase.
	 */
	public static Audit.Phases phase(AuditE57PvzEvent event) {
		return event == null ? null : event.phase;
	}
}
