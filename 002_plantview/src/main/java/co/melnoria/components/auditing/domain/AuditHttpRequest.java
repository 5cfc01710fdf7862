/*
 * Base for audits of one HTTP request: the method, URI and query string. These have no getters and
 * are read through AbstractAudit.
 */
package co.melnoria.components.auditing.domain;

public abstract class AuditHttpRequest extends AbstractAudit {

	private String httpMethod;
	private String httpUri;
	private String httpQuery;

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setHttpUri(String httpUri) {
		this.httpUri = httpUri;
	}

	public void setHttpQuery(String httpQuery) {
		this.httpQuery = httpQuery;
	}
}
