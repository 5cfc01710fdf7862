/*
 * Authenticates requests whose user application key equals the configured events app key, and
 * signs them in as the configured bot account. The base UAK filter supplies the key. This class
 * compares it with the bot configuration, loads the bot's identity and wraps it in an
 * authenticated UserPrincipal. Any mismatch or missing piece yields an empty Optional instead of
 * an exception.
 */
package co.melnoria.plantview.local.security.uak;

import co.melnoria.components.security.uak.UAKAuthenticationFilter;
import co.melnoria.components.security.uak.UAKProvider;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.online.BotConfiguration;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.security.UserPrincipal;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

public class WebEventsAuthenticationFilter extends UAKAuthenticationFilter {

    @Autowired
    protected BotConfigurationContextFactory configurationContextFactory;
    
    @Autowired
    protected IdentityService identityService;

    public WebEventsAuthenticationFilter(UAKProvider uakProvider) {
        super(uakProvider);
    }

    @Override
    protected Optional<Authentication> authenticate(String uak) {
        BotConfiguration configuration = configurationContextFactory.getBotConfiguration();
        // Comparing against the request value would risk a NullPointerException, so the call is
        // made on uak; a null uak still fails here.
        if (uak.equals(configuration.getEventsAppKey())) {// try to authenticate
            Optional<String> botAccountId = configurationContextFactory.getBotAccountId();
            // A matching key without a configured bot account gives no authentication.
            if(botAccountId.isPresent()) {
                Identity identity = identityService.selectIdentity(botAccountId.get());
                if (identity != null) {
                    UserPrincipal userPrincipal = new UserPrincipal(identity);
                    // The principal is marked as authenticated directly, with no password check,
                    // because the matching app key is the only credential.
                    userPrincipal.setAuthenticated(true);
                    return Optional.of(userPrincipal);
                }
            }
        }
        // Reached when the key differs, no bot account is set or its identity is missing.
        return Optional.empty();
    }
}
