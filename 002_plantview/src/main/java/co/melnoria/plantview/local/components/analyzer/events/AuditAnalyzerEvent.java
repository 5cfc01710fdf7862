/*
 * Wraps the audit record of a whole analysis, and the phase it reports, in a Spring
 * ApplicationEvent. The record and the phase are fixed at construction, and the phase can only be
 * reached through the static accessor.
 */
package co.melnoria.plantview.local.components.analyzer.events;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditAnalyzer;

import org.springframework.context.ApplicationEvent;

/**
 * Spring application event that carries the audit record of an analysis at its start or end.
 */
public class AuditAnalyzerEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final AuditAnalyzer audit;
	private final Audit.Phases phase;

	public AuditAnalyzerEvent(Object source, AuditAnalyzer audit, Audit.Phases phase) {
		super(source);
		this.audit = audit;
		this.phase = phase;
	}

	public AuditAnalyzer getAuditAnalyzer() {
		return audit;
	}

	/**
	 * A null event gives null, so the caller need not test the event first.
	 */
	public final static Audit.Phases phase(AuditAnalyzerEvent event) {
		return event == null ? null : event.phase;
	}
}
