/*
 * Provides the username and decoded password of the signed-in user to the SSO token controller it
 * extends. The identity in the security context gives only the account. The password is read again
 * from storage, so the current one is used rather than whatever the principal held when it was
 * built.
 */
package co.melnoria.plantview.local.security.sso;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.security.sso.AbstractSSOTokenAjaxController;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.security.SecurityEncoder;
import co.melnoria.plantview.local.security.UserPrincipal;

import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

@WebController
public class SSOTokenAjaxController extends AbstractSSOTokenAjaxController {

    @Autowired
    private SecurityEncoder securityEncoder;
    @Autowired
    private IdentityService identityService;

    @Override
    protected Optional<Auth> resolveAuthentication(HttpServletRequest servletRequest) {
        Identity identity = UserPrincipal.resolveFromSecurityContext().identity();
        // No identity in the security context gives an empty Optional, which means no SSO
        // credentials.
        if (Objects.nonNull(identity)) {
            // current password
            Identity storedIdentity = identityService.selectIdentity(identity.getAccountId());
            // Only the password comes from the reloaded record; the username is taken from the
            // principal's identity.
            return Optional.of(Auth.of(identity.getUsername(), securityEncoder.decode(storedIdentity.getPassword())));
        } else
            return Optional.empty();
    }
}
