package co.melnoria.components.auditing.domain;

public class AuditRecapConverterElement extends AbstractAudit {
}
