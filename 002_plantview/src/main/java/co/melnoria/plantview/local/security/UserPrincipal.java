/*
 * A Spring Security authentication built from an Identity. Its authorities come from the
 * identity's role list, getPrincipal returns itself, and the account getters and role checks
 * delegate to the identity. Static helpers fetch it from the current thread's security context.
 * Equality and hash code use only the account id, so two sign-ins of the same account compare
 * equal. Apart from the identity, it holds a creation timestamp and two mutable values,
 * touchScreen and jsonBuffer.
 */
package co.melnoria.plantview.local.security;

import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.domain.MockIdentity;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The authentication of a signed-in identity; it is its own principal. Kept in the HTTP session, so
 * everything it holds is serializable.
 */
public class UserPrincipal extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	/**
	 * Role names tested with identity.hasRole by the flag methods below.
	 */
	public static final String ROLE_SCAN_MODULE = "ROLE_PROJECT_SCAN_MODULE";
	public static final String ROLE_SHOW_CONTROLS = "ROLE_SHOW_CONTROLS";
	public static final String ROLE_CROSS_SERVER_CONNECTOR = "ROLE_CROSS_SERVER_CONNECTOR";

	private final Identity identity;
	/** Creation time of this authentication, in milliseconds. */
	private final long timestamp;
	/**
	 * Mutable values set after construction; they play no part in equals or hashCode.
	 */
	private boolean touchScreen;
	private String jsonBuffer;

	public UserPrincipal(Identity identity) {
		// Authorities are handed to the superclass once, here; the token starts unauthenticated,
		// since setAuthenticated(true) is not called in this class.
		super(authorities(identity.getAuthorities()));
		this.identity = identity;
		this.timestamp = System.currentTimeMillis();
	}

	private static Collection<? extends GrantedAuthority> authorities(List<String> roles) {
		// A null role list gives null, which AbstractAuthenticationToken treats as no authorities.
		return roles == null ? null : roles.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
	}

	/** The principal of the current thread's security context, or null when there is none. */
	public static UserPrincipal resolveFromSecurityContext() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// The authentication may be this class itself or another token whose principal is one;
		// both are unwrapped, and anything else gives null.
		if (authentication instanceof UserPrincipal) {
			return (UserPrincipal) authentication;
		}
		if (authentication != null && authentication.getPrincipal() instanceof UserPrincipal) {
			return (UserPrincipal) authentication.getPrincipal();
		}
		return null;
	}

	/** The account id of the current principal, or null when there is none. */
	public static String securityContextAccountId() {
		UserPrincipal principal = resolveFromSecurityContext();
		return principal == null ? null : principal.getAccountId();
	}

	public Identity identity() {
		return identity;
	}

	public String getAccountId() {
		return identity.getAccountId();
	}

	public String getCompanyId() {
		return identity.getCompanyId();
	}

	public String getUsername() {
		return identity.getUsername();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isMockIdentity() {
		return identity instanceof MockIdentity;
	}

	public boolean hasScanModule() {
		return identity.hasRole(ROLE_SCAN_MODULE);
	}

	public boolean isShowControls() {
		return identity.hasRole(ROLE_SHOW_CONTROLS);
	}

	/**
	 * Negated: true when the identity lacks the cross-server connector role.
	 */
	public boolean noCrossServerConnector() {
		return !identity.hasRole(ROLE_CROSS_SERVER_CONNECTOR);
	}

	public boolean isTouchScreen() {
		return touchScreen;
	}

	public void setTouchScreen(boolean touchScreen) {
		this.touchScreen = touchScreen;
	}

	public String getJsonBuffer() {
		return jsonBuffer;
	}

	public void setJsonBuffer(String jsonBuffer) {
		this.jsonBuffer = jsonBuffer;
	}

	public String logShortString() {
		// Example: username bob and account 42 give 'bob'<42>.
		return "'" + getUsername() + "'<" + getAccountId() + ">";
	}

	@Override
	public Object getCredentials() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		// Returning itself means that anything reading the principal gets this UserPrincipal,
		// which resolveFromSecurityContext's second check also accepts.
		return this;
	}

	/**
	 * Nothing to erase: no raw credentials are held (the identity carries at most the encoded
	 * password). Overridden because the inherited version recurses through getPrincipal() == this.
	 */
	@Override
	public void eraseCredentials() {
	}

	@Override
	public String getName() {
		// The name is the username, although equality goes by account id.
		return getUsername();
	}

	/** Same account, same principal: the session registry limits sessions per account through this. */
	@Override
	public boolean equals(Object obj) {
		// Only the account id counts: authorities, timestamp and the mutable fields are ignored,
		// and two principals with a null account id compare equal.
		return obj instanceof UserPrincipal && Objects.equals(getAccountId(), ((UserPrincipal) obj).getAccountId());
	}

	@Override
	public int hashCode() {
		// Same key as equals, so equal principals fall into the same hash bucket.
		return Objects.hashCode(getAccountId());
	}

	@Override
	public String toString() {
		// Gives only the username, account id and authenticated flag, leaving out the identity and
		// authorities.
		return "UserPrincipal [" + logShortString() + ", authenticated=" + isAuthenticated() + "]";
	}

}
