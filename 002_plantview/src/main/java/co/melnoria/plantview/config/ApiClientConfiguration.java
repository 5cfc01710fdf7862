/*
 * Sets up the API client layer: it scans the client and service packages, imports the REST
 * settings, and adds two beans, an error handler for REST responses and a simple network monitor.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.api.client.RestResponseErrorHandler;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.SimpleNetworkMonitor;
import co.melnoria.plantview.config.api.DefaultApiRestConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Api configuration
 */
@Configuration
@ComponentScan(basePackages = { "co.melnoria.plantview.api.client", "co.melnoria.plantview.api.service" })
@Import(DefaultApiRestConfiguration.class)
public class ApiClientConfiguration {
	/**
	 * Create <code>RestResponseErrorHandler</code> bean
	 */
	@Bean
	public RestResponseErrorHandler responseHerrorHandler() {
		return new RestResponseErrorHandler();
	}

    /**
     * Returns a <code>NetworkMonitor</code> bean
     */
    @Bean
    public NetworkMonitor networkMonitor() {
    	// As a singleton, this one monitor instance goes to every bean that injects
    	// NetworkMonitor.
    	return new SimpleNetworkMonitor();
    }
}
