package co.melnoria.components.auditing.domain;

public class AuditAnalyzerElement extends AbstractAudit {
}
