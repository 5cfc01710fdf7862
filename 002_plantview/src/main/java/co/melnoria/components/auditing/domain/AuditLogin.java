package co.melnoria.components.auditing.domain;

public class AuditLogin extends AbstractAudit {

	private String principalName;
	private String client;
	private String proxyHost;
	private int proxyPort;
	private String proxyUsername;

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
}
