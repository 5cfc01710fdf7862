/*
 * Under the security_production profile, registers the SecurityEncoder bean as an
 * EncryptedSecurityEncoder. If both security profiles were active, the two configurations would
 * define the same bean name.
 */
package co.melnoria.plantview.config.security.encode;

import co.melnoria.plantview.local.security.EncryptedSecurityEncoder;
import co.melnoria.plantview.local.security.SecurityEncoder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("security_production")
public class EncryptedEncodeConfiguration implements EncodeConfiguration {

	@Override
	@Bean
	public SecurityEncoder securityEncoder() {
		return new EncryptedSecurityEncoder();
	}

}
