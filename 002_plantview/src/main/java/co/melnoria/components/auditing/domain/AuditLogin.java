/*
 * Record of one sign-in: the principal, client, proxy settings, and the workstation and request
 * details. Because it implements both info-aware interfaces, any code that fills a SystemInfoAware
 * or DeviceInfoAware object can fill this record directly. Like the other audits it has setters
 * only, and its fields are read through AbstractAudit.
 */
package co.melnoria.components.auditing.domain;

import co.melnoria.components.system.service.SystemInfoService;
import co.melnoria.components.system.service.WorkspaceDeviceInfoUtil;

public class AuditLogin extends AbstractAudit implements SystemInfoService.SystemInfoAware, WorkspaceDeviceInfoUtil.DeviceInfoAware {

	private String principalName;
	private String client;
	private String proxyHost;
	/**
	 * An int, so a proxy port that is never set reads as 0.
	 */
	private int proxyPort;
	private String proxyUsername;
	private String workspaceId;
	private String os;
	private String hostName;
	private String processor;
	private String userAgent;
	private String remoteAddress;

	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	@Override
	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	@Override
	public void setOs(String os) {
		this.os = os;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@Override
	public void setProcessor(String processor) {
		this.processor = processor;
	}

	@Override
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
}
