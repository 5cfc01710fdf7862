package co.melnoria.components.security.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An account as the central server describes it: account, company, profile, granted roles, expiry
 * and lock flags, company logo and the message that masks the workspace.
 */
public abstract class AbstractIdentity implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A message shown over the workspace for this identity. */
	public static class MaskMessage implements Serializable {

		private static final long serialVersionUID = 1L;

		private String message;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

	}

	private String accountId;
	private String username;
	private String password;
	private String companyId;
	private String companyName;
	private String companySecret;
	private String profileId;
	private boolean auditingActive;
	private Date lastAuthTimestamp;
	private List<String> authorities = new ArrayList<>();
	private boolean accountExpired;
	private boolean credentialsExpired;
	private boolean companyExpired;
	private boolean expiredLock;
	private byte[] companyLogoRaw;
	private String companyLogoMimeType;
	private MaskMessage maskMessage;

	public void addAuthority(String authority) {
		if (authorities == null) {
			authorities = new ArrayList<>();
		}
		if (!authorities.contains(authority)) {
			authorities.add(authority);
		}
	}

	public boolean hasRole(String role) {
		return authorities != null && authorities.contains(role);
	}

	/** True when every given role is granted. */
	public boolean hasRoles(String... roles) {
		return authorities != null && authorities.containsAll(Arrays.asList(roles));
	}

	/** True when at least one of the given roles is granted. */
	public boolean hasAnyRoles(String... roles) {
		return Arrays.stream(roles).anyMatch(this::hasRole);
	}

	@JsonIgnore
	public boolean isNotExpiredLock() {
		return !expiredLock;
	}

	public boolean hasLogo() {
		return companyLogoRaw != null && companyLogoRaw.length > 0 && companyLogoMimeType != null;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanySecret() {
		return companySecret;
	}

	public void setCompanySecret(String companySecret) {
		this.companySecret = companySecret;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public boolean isAuditingActive() {
		return auditingActive;
	}

	public void setAuditingActive(boolean auditingActive) {
		this.auditingActive = auditingActive;
	}

	public Date getLastAuthTimestamp() {
		return lastAuthTimestamp;
	}

	public void setLastAuthTimestamp(Date lastAuthTimestamp) {
		this.lastAuthTimestamp = lastAuthTimestamp;
	}

	public List<String> getAuthorities() {
		return authorities;
	}

	public void setAuthorities(List<String> authorities) {
		this.authorities = authorities;
	}

	public boolean isAccountExpired() {
		return accountExpired;
	}

	public void setAccountExpired(boolean accountExpired) {
		this.accountExpired = accountExpired;
	}

	public boolean isCredentialsExpired() {
		return credentialsExpired;
	}

	public void setCredentialsExpired(boolean credentialsExpired) {
		this.credentialsExpired = credentialsExpired;
	}

	public boolean isCompanyExpired() {
		return companyExpired;
	}

	public void setCompanyExpired(boolean companyExpired) {
		this.companyExpired = companyExpired;
	}

	public boolean isExpiredLock() {
		return expiredLock;
	}

	public void setExpiredLock(boolean expiredLock) {
		this.expiredLock = expiredLock;
	}

	public byte[] getCompanyLogoRaw() {
		return companyLogoRaw;
	}

	public void setCompanyLogoRaw(byte[] companyLogoRaw) {
		this.companyLogoRaw = companyLogoRaw;
	}

	public String getCompanyLogoMimeType() {
		return companyLogoMimeType;
	}

	public void setCompanyLogoMimeType(String companyLogoMimeType) {
		this.companyLogoMimeType = companyLogoMimeType;
	}

	public MaskMessage getMaskMessage() {
		return maskMessage;
	}

	public void setMaskMessage(MaskMessage maskMessage) {
		this.maskMessage = maskMessage;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [accountId=" + accountId + ", username=" + username + ", companyId=" + companyId + ", profileId=" + profileId + "]";
	}

}
