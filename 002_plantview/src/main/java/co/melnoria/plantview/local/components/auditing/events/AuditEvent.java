/*
 * Common base for the audit application events; it adds nothing to ApplicationEvent.
 */
package co.melnoria.plantview.local.components.auditing.events;

import org.springframework.context.ApplicationEvent;

public class AuditEvent extends ApplicationEvent {
	
	public AuditEvent(Object source) {
		super(source);
	}
	
}
