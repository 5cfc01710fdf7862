/*
 * Under the security_development profile, registers the application's SecurityEncoder bean as a
 * ClearTextSecurityEncoder. EncryptedEncodeConfiguration supplies the same bean name under
 * security_production, so exactly one of these profiles should be active.
 */
package co.melnoria.plantview.config.security.encode;

import co.melnoria.plantview.local.security.ClearTextSecurityEncoder;
import co.melnoria.plantview.local.security.SecurityEncoder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("security_development")
public class ClearTextEncodeConfiguration implements EncodeConfiguration {

	@Override
	@Bean
	public SecurityEncoder securityEncoder() {
		return new ClearTextSecurityEncoder();
	}
	
}
