package co.melnoria.components.auditing.domain;

public class AuditE57PvzElement extends AbstractAudit {
}
