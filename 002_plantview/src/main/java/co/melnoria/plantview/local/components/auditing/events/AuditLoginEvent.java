/*
 * Carries a login audit record, together with the HTTP request it came from, to event listeners.
 * Construction stamps device information from the request into the record. A builder overload
 * creates the record from a UserPrincipal's account id and username.
 */
package co.melnoria.plantview.local.components.auditing.events;

import co.melnoria.components.auditing.domain.AuditLogin;
import co.melnoria.components.system.service.WorkspaceDeviceInfoUtil;
import co.melnoria.plantview.local.security.UserPrincipal;

import javax.servlet.http.HttpServletRequest;

public class AuditLoginEvent extends AuditEvent {
	
	private AuditLogin auditLogin;
	
	private HttpServletRequest servletRequest;
	
	public AuditLogin getAuditLogin() {
		return auditLogin;
	}
	
	public HttpServletRequest getHttpServletRequest() {
		return servletRequest;
	}
	
	public AuditLoginEvent(Object source, AuditLogin auditLogin, HttpServletRequest servletRequest) {
		super(source);
		this.auditLogin = auditLogin;
		this.servletRequest = servletRequest;
		// Mutates the passed AuditLogin, so the record already holds device info before any
		// listener sees the event.
		WorkspaceDeviceInfoUtil.addDeviceInfo(auditLogin, servletRequest);
	}
	
	public static final AuditLoginEvent buildEvent(Object source, AuditLogin audit, HttpServletRequest servletRequest) {
		return new AuditLoginEvent(source, audit, servletRequest);
	}

	public static final AuditLoginEvent buildEvent(Object source, UserPrincipal principal, HttpServletRequest servletRequest) {
		AuditLogin auditLogin = new AuditLogin();
		auditLogin.setAccountId(principal.getAccountId());
		auditLogin.setPrincipalName(principal.getUsername());
		return buildEvent(source, auditLogin, servletRequest);
	}
	
}
