/*
 * Start-phase event for one storage element, published once the element is WORKING; phase maps it
 * to Audit.Phases.start.
 */
package co.melnoria.plantview.local.components.storage.events;

import co.melnoria.components.auditing.domain.AuditStorageElement;

public class AuditStorageElementStartEvent extends AuditStorageElementEvent {

	private static final long serialVersionUID = 1L;

	public AuditStorageElementStartEvent(Object source, AuditStorageElement audit) {
		super(source, audit);
	}
}
