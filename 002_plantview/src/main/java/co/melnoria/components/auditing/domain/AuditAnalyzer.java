package co.melnoria.components.auditing.domain;

public class AuditAnalyzer extends AbstractAudit {
}
