/*
 * A subtype of AuditStorageEvent with no state of its own; listeners can tell it apart only by its
 * class.
 */
package co.melnoria.plantview.local.components.storage.events;

import co.melnoria.components.auditing.domain.AuditStorage;

public class AuditStorageStartEvent extends AuditStorageEvent {

	private static final long serialVersionUID = 1L;

	public AuditStorageStartEvent(Object source, AuditStorage audit) {
		super(source, audit);
	}
}
