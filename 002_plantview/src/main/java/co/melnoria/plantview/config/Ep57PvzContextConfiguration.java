/*
 * Scans the E57Pvz service packages and defines three no-argument beans: a context factory, an
 * external handler and the engine. Each is a singleton, so every injection point receives the same
 * instance.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContextFactory;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzEngine;
import co.melnoria.plantview.local.components.e57pvz.io.ExternalE57PvzHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * E57Pvz context configuration
 */
@Configuration
@ComponentScan(basePackages = {	"co.melnoria.plantview.local.components.e57pvz.service",
								"co.melnoria.plantview.local.components.e57pvz.engine.service"
							  })
public class Ep57PvzContextConfiguration {

	/**
	 * Returns an <code>E57PvzContextFactory</code> bean
	 */
	@Bean
	public E57PvzContextFactory e57PvzContextFactory() {
		return new E57PvzContextFactory();
	}
	
	/**
	 * Returns an <code>ExternalE57PvzHandler</code> bean
	 */
	@Bean
	public ExternalE57PvzHandler externalE57PvzHandler() {
		return new ExternalE57PvzHandler();
	}

	/**
	 * Returns an <code>E57PvzEngine</code> bean
	 */
	@Bean
	public E57PvzEngine e57PvzEngine() {
		return new E57PvzEngine();
	}
}
