/*
 * Task audit with no fields beyond AuditTask; only its type sets it apart.
 */
package co.melnoria.components.auditing.domain;

public class AuditE57Pvz extends AuditTask {
}
