/*
 * Wraps the audit record of one analysed element, and the phase it reports, in a Spring
 * ApplicationEvent so that listeners receive it through the publisher. Both values are fixed at
 * construction, and the phase can only be read through the static accessor.
 */
package co.melnoria.plantview.local.components.analyzer.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditAnalyzerElement;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of an analysed element at its start or end.
 */
public class AuditAnalyzerElementEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final AuditAnalyzerElement audit;
	private final Audit.Phases phase;

	public AuditAnalyzerElementEvent(Object source, AuditAnalyzerElement audit, Audit.Phases phase) {
		super(source);
		this.audit = audit;
		this.phase = phase;
	}

	public AuditAnalyzerElement getAuditAnalyzerElement() {
		return audit;
	}

	/**
	 * Returns null both for a null event and for an event built with a null phase, so a listener
	 * can pass the event straight in without testing it first.
	 */
	public final static Audit.Phases phase(AuditAnalyzerElementEvent event) {
		return event == null ? null : event.phase;
	}
}
