/*
 * Event wrapping one AuditMvc record; AuditMvcAspect publishes one after each audited controller
 * call.
 */
package co.melnoria.plantview.local.components.auditing.events;

import co.melnoria.components.auditing.domain.AuditMvc;

public class AuditMvcEvent extends AuditEvent {
	
	private AuditMvc audit;
	
	public AuditMvc getAuditMvc() {
		return audit;
	}
	
	public AuditMvcEvent(Object source, AuditMvc audit) {
		super(source);
		this.audit = audit;
	}
	
	public static final AuditMvcEvent buildEvent(Object source, AuditMvc audit) {
		return new AuditMvcEvent(source, audit);
	}
	
}
