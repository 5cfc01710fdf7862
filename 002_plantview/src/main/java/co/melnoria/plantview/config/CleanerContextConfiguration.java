/*
 * Scans the cleaner service packages and exposes the default cleaner engine under the
 * CleanerEngine interface. Callers depend only on the interface, so the implementation is chosen
 * here.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.local.components.cleaner.engine.CleanerEngine;
import co.melnoria.plantview.local.components.cleaner.engine.DefaultCleanerEngine;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Cleaner context configuration
 */
@Configuration
@ComponentScan(basePackages = {	"co.melnoria.plantview.local.components.cleaner.async.services",
								"co.melnoria.plantview.local.components.cleaner.services"
							  })
public class CleanerContextConfiguration {

	/**
	 * Returns a <code>CleanerEngine</code> bean
	 */
	@Bean
	public CleanerEngine cleanerEngine() {
		CleanerEngine cleanerEngine = new DefaultCleanerEngine();

		return cleanerEngine;
	}
}
