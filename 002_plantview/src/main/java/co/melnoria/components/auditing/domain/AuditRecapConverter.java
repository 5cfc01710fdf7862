/*
 * Task audit with no fields of its own; only its type sets it apart.
 */
package co.melnoria.components.auditing.domain;

public class AuditRecapConverter extends AuditTask {
}
