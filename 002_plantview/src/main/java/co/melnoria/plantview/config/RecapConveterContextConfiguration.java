/*
 * Sets up the Recap converter: it scans the converter's service packages and registers one context
 * factory, one decap exec handler and one converter engine. Each is a singleton created with no
 * arguments, ready for injection into the scanned services.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterContextFactory;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterEngine;
import co.melnoria.plantview.local.components.recapconverter.io.decap.DecapExecHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"co.melnoria.plantview.local.components.recapconverter.service",
		"co.melnoria.plantview.local.components.recapconverter.engine.service"})
public class RecapConveterContextConfiguration {

	@Bean
	public RecapConverterContextFactory recapConverterContextFactory() {
		return new RecapConverterContextFactory();
	}
	
	@Bean
	public DecapExecHandler decapExecHandler() {
		return new DecapExecHandler();
	}
	
	@Bean
	public RecapConverterEngine recapConverterEngine() {
		return new RecapConverterEngine();
	}
	
}
