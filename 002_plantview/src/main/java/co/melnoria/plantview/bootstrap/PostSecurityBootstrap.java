/*
 * Registers three more filters. Each is a DelegatingFilterProxy that passes requests to the
 * root-context bean of the same name. With @Order(3) this initializer runs after the security
 * initializer, so these filters sit behind the security filter chain and run in the order
 * registered here.
 */
package co.melnoria.plantview.bootstrap;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * Post security bootstrap
 */
@Order(3)
public class PostSecurityBootstrap implements WebApplicationInitializer {
    // Logger
    private static final Logger logger = LoggerFactory.getLogger(LocalBootstrap.class);

	public void onStartup(ServletContext container) throws ServletException {
		logger.debug("Executing post security bootstrap");

		// User principal adapter filter
		FilterRegistration.Dynamic userPrincipalAdapterFilter = container.addFilter("userPrincipalAdapterFilter", DelegatingFilterProxy.class);
		// Mapped to every path ahead of any filters declared in a deployment descriptor. Async
		// support is set because every filter an async request passes through needs it.
		userPrincipalAdapterFilter.addMappingForUrlPatterns(null, false, "/*");
		userPrincipalAdapterFilter.setAsyncSupported(true);

		// Network filter
		FilterRegistration.Dynamic networkFilter = container.addFilter("networkFilter", DelegatingFilterProxy.class);
		networkFilter.addMappingForUrlPatterns(null, false, "/*");
		networkFilter.setAsyncSupported(true);

		// Settings filter
		FilterRegistration.Dynamic settingsFilter = container.addFilter("settingsFilter", DelegatingFilterProxy.class);
		settingsFilter.addMappingForUrlPatterns(null, false, "/*");
		settingsFilter.setAsyncSupported(true);
	}
}
