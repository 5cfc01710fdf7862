package co.melnoria.components.auditing.domain;

public class AuditCleaner extends AbstractAudit {
}
