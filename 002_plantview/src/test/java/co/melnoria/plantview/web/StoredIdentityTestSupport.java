/*
 * Builds signed-in identities for the MockMvc tests. storeIdentity saves an identity through
 * IdentityService and returns the copy read back from it. signedIn wraps such an identity in an
 * authenticated UserPrincipal and attaches it to a request. Subclasses call storeIdentity first
 * and then pass its result to signedIn on each request.
 */
package co.melnoria.plantview.web;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;

import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.security.SecurityEncoder;
import co.melnoria.plantview.local.security.UserPrincipal;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * Tests that begin behind the sign-in: a local identity stored the way a sign-in stores it, and
 * requests carrying its principal.
 */
public abstract class StoredIdentityTestSupport extends WebAppTestSupport {

	@Autowired
	protected IdentityService identityService;

	@Autowired
	protected SecurityEncoder securityEncoder;

	/**
	 * Each call draws a fresh UUID for the account, user name and company, so repeated calls
	 * against one shared database never collide. The password is stored encoded. The identity
	 * returned is the one re-read by account id, not the object built here.
	 */
	protected Identity storeIdentity(String password, boolean companyExpired, String... roles) {
		String id = UUID.randomUUID().toString();
		Identity identity = new Identity();
		identity.setAccountId("acc-" + id);
		identity.setUsername("user-" + id + "@example.test");
		identity.setPassword(securityEncoder.encode(password));
		identity.setCompanyId("cmp-" + id);
		identity.setCompanyName("Company " + id);
		identity.setProfileId("profile");
		identity.setCompanyExpired(companyExpired);
		for (String role : roles) {
			identity.addAuthority(role);
		}
		identityService.synchronizeIdentity(identity);
		return identityService.selectIdentity(identity.getAccountId());
	}

	protected static RequestPostProcessor signedIn(Identity identity) {
		UserPrincipal principal = new UserPrincipal(identity);
		// Marked authenticated so the request reaches protected paths without going through a
		// sign-in.
		principal.setAuthenticated(true);
		return authentication(principal);
	}
}
