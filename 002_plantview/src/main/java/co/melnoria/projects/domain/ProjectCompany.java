/*
 * Holds a company's id, name, secret, profile id and feature flags as a serializable bean, with no
 * logic apart from toString.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

public class ProjectCompany implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	/**
	 * This is stored and returned as given; nothing in the class reads it.
	 */
	protected String secret;
	/**
	 * The four flags are primitive booleans, so an unset company reads them all as false,
	 * including enabled.
	 */
	protected boolean enabled;
	protected boolean expiredLock;
	protected String profileId;
	protected boolean shareOut;
	protected boolean userAgent;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSecret() { return secret; }
	public void setSecret(String secret) { this.secret = secret; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public boolean isExpiredLock() { return expiredLock; }
	public void setExpiredLock(boolean expiredLock) { this.expiredLock = expiredLock; }
	public String getProfileId() { return profileId; }
	public void setProfileId(String profileId) { this.profileId = profileId; }
	public boolean isShareOut() { return shareOut; }
	public void setShareOut(boolean shareOut) { this.shareOut = shareOut; }
	public boolean isUserAgent() { return userAgent; }
	public void setUserAgent(boolean userAgent) { this.userAgent = userAgent; }

	@Override
	public String toString() {
		// Only id and name are printed; the secret, profile and flags never appear in the text.
		return "ProjectCompany [id=" + id + ", name=" + name + "]";
	}
}
