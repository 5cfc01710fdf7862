/*
 * Pairs a task-level audit record with its phase; RecapConverterEngine publishes it for every
 * audit that is not a per-scene one.
 */
package co.melnoria.plantview.local.components.recapconverter.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditRecapConverter;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of a RECAPCONV task at its start or end.
 */
public class AuditRecapConverterEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final AuditRecapConverter audit;
	private final Audit.Phases phase;

	public AuditRecapConverterEvent(Object source, AuditRecapConverter audit, Audit.Phases phase) {
		super(source);
		this.audit = audit;
		this.phase = phase;
	}

	public AuditRecapConverter getAuditRecapConverter() {
		return audit;
	}

	/**
	 * Static and null-tolerant: a null event yields a null phase.
	 */
	public static Audit.Phases phase(AuditRecapConverterEvent event) {
		return event == null ? null : event.phase;
	}
}
