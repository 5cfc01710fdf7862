/*
 * Authenticates callers from an encrypted bearer string and writes such a string to disk. The
 * bearer is PBE-encrypted with the system key hash and decrypts to "username:password".
 * authenticate decrypts it and loads the identity by username. It then checks the password and the
 * expiry flags, and throws a Spring Security exception on the first failure. store builds the same
 * "username:password" form from a stored identity and encrypts it with the same key, so its output
 * can be passed to authenticate. The role overloads add a role check after a successful
 * authenticate.
 */
package co.melnoria.plantview.local.security.license;

import co.melnoria.components.env.Environment;
import co.melnoria.components.system.service.SystemInfoService;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.SecurityEncoder;
import co.melnoria.plantview.local.security.exceptions.UserLicenseExpiredException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class LicenseHelper {

    @Autowired
    private SystemInfoService systemInfo;
    @Autowired
    private IdentityService identityService;
    @Autowired
    private SecurityEncoder securityEncoder;
    @Autowired
    private LocalMessages localMessages;

    public Identity authenticate(String bearer) {
        Identity storedIdentity;
        // Element 0 is the username and element 1 is the password, so the decrypted bearer must
        // contain a colon.
        String[] credentials = resolveCredentials(bearer);

        storedIdentity = identityService.selectIdentityByUsername(credentials[0]);
        if (storedIdentity == null)
            throw new UsernameNotFoundException(null);

        // The password is checked before any expiry flag, so a wrong password always gives
        // BadCredentialsException, even for an expired account.
        if (!securityEncoder.matches(credentials[1], storedIdentity.getPassword()))
            throw new BadCredentialsException(localMessages.msg_401_001());

        //hide password
        storedIdentity.setPassword(null);

        // The order of these checks sets which error wins. License or company expiry comes first,
        // then account expiry, then credential expiry. The password is already cleared at this
        // point, so the identity never leaves this method with it.
        if (storedIdentity.isExpiredLock() || storedIdentity.isCompanyExpired())
            throw new UserLicenseExpiredException(localMessages.msg_401_101());
        else if (storedIdentity.isAccountExpired())
            throw new AccountExpiredException(localMessages.msg_401_007());
        else if (storedIdentity.isCredentialsExpired())
            throw new CredentialsExpiredException(localMessages.msg_401_013());

        return storedIdentity;
    }

    /**
     * Builds a new encryptor on each call, keyed with the system key's hex hash. A bearer
     * encrypted under a different system key fails at decrypt.
     */
    private String[] resolveCredentials(String bearer) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(systemInfo.getSystemKey().getSystemHexHash());
        return encryptor.decrypt(bearer).split(":");
    }

    /**
     * Requires every listed role, because it passes any=false.
     */
    public boolean authenticate(String bearer, String... roles) {
        return authenticate(bearer, false, roles);
    }


    /**
     * Writes the encrypted credentials of the identity under partitionKey to the path Environment
     * resolves for the auth meta key. Nothing is written when no identity is found. The stored
     * password is decoded first, so the file holds the same plain "username:password" text that
     * resolveCredentials expects after decryption.
     */
    public void store(String partitionKey) throws IOException {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(systemInfo.getSystemKey().getSystemHexHash());
        Identity i = identityService.selectIdentity(partitionKey);

        if (i != null) {
            Files.write(Environment.getPath("viinplan.meta.auth"), encryptor.encrypt(i.getUsername().concat(":")
                    .concat(securityEncoder.decode(i.getPassword()))).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Failed authentication does not return false: the exceptions from authenticate(String)
     * propagate to the caller.
     */
    public boolean authenticate(String bearer, boolean any, String... roles) {
        Identity identity = authenticate(bearer);
        // With any=true one matching role is enough; otherwise the identity must hold all of the
        // roles.
        return any ? identity.hasAnyRoles(roles) : identity.hasRoles(roles);
    }
}
