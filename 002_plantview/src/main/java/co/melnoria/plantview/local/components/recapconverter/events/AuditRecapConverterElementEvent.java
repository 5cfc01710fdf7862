/*
 * Pairs a per-scene audit record with its phase so listeners can tell start reports from end
 * reports; RecapConverterEngine publishes it for AuditRecapConverterElement audits.
 */
package co.melnoria.plantview.local.components.recapconverter.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditRecapConverterElement;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of one scene of a RECAPCONV task at its
 * start or end.
 */
public class AuditRecapConverterElementEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final AuditRecapConverterElement audit;
	private final Audit.Phases phase;

	public AuditRecapConverterElementEvent(Object source, AuditRecapConverterElement audit, Audit.Phases phase) {
		super(source);
		this.audit = audit;
		this.phase = phase;
	}

	public AuditRecapConverterElement getAuditRecapConverterElement() {
		return audit;
	}

	/**
	 * Static and null-tolerant: a null event gives a null phase instead of throwing.
	 */
	public static Audit.Phases phase(AuditRecapConverterElementEvent event) {
		return event == null ? null : event.phase;
	}
}
