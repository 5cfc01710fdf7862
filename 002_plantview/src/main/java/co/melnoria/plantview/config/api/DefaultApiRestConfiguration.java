/*
 * Registers a DefaultRestServiceConfig bean that reads its values from the autowired
 * EnvironmentConfiguration.
 */
package co.melnoria.plantview.config.api;

import co.melnoria.components.env.EnvironmentConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public 	class 			DefaultApiRestConfiguration
implements 		ApiRestConfiguration{

@Autowired
protected 	EnvironmentConfiguration 	environmentConfiguration;

@Override
@Bean
public 		RestServiceConfig 	restServiceConfig() {
	// The field is set by autowiring before Spring calls this bean method.
	return new DefaultRestServiceConfig(environmentConfiguration); }

}
