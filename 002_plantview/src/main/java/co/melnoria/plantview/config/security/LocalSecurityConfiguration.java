/*
 * Assembles the local security setup. It imports the form-login chain, the web-events chain (which
 * takes effect only under the online profile) and both encoding configurations, and it scans the
 * local security and auditing service packages. Spring Security's web support is enabled here, and
 * a UAK entry point bean is registered.
 */
package co.melnoria.plantview.config.security;

import co.melnoria.components.security.uak.UAKAuthenticationEntryPoint;
import co.melnoria.plantview.config.security.encode.ClearTextEncodeConfiguration;
import co.melnoria.plantview.config.security.encode.EncryptedEncodeConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * The local profile configuration
 */


@Configuration		/* This is a Java-based configuration */
@Import({ WebSecurityConfiguration.class,
		  WebEventsSecurityConfiguration.class,
		  EncryptedEncodeConfiguration.class,
		  ClearTextEncodeConfiguration.class 
	   	})
@ComponentScan(
		basePackages = {
			"co.melnoria.plantview.local.security",
			"co.melnoria.plantview.local.components.auditing.service"
		},
		excludeFilters = @ComponentScan.Filter({
			// Controllers and controller advice in the scanned packages are skipped, so only their
			// other components are registered.
			Controller.class,
			ControllerAdvice.class
		})
	)
@EnableWebSecurity	/* Enable Spring Security’s web security support */
public 	class 		LocalSecurityConfiguration {
 

@Bean
public 		UAKAuthenticationEntryPoint 					uakAuthenticationEntryPoint() {
	return new UAKAuthenticationEntryPoint(); }

}
