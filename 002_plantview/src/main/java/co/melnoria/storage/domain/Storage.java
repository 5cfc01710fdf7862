/*
 * Pairs a company id with the protocol of that company's storage server; toString prints both for
 * logs.
 */
package co.melnoria.storage.domain;

/**
 * The storage server of a company.
 */
public class Storage {

	public enum Protocol {
		/**
		 * FTP, SFTP and DROPBOX each have a manager pair among the storage components.
		 */
		FTP, SFTP, DROPBOX, ROOT_MANAGED
	}

	private String companyId;
	private Protocol protocol;

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public String toString() {
		return "Storage [companyId=" + companyId + ", protocol=" + protocol + "]";
	}
}
