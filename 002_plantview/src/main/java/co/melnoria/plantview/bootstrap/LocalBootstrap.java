/*
 * Builds the web application at container start: it sets the fallback Spring profile, lets the
 * container's default servlet serve static folders, creates a root context owned by a listener and
 * a dispatcher context for the web layer, and registers the first group of filters. Programmatic
 * filters run in registration order. With the @Order values on the other initializers, this group
 * runs ahead of the security chain and of the filters registered after it. Each servlet and filter
 * is marked async-capable, because an async request fails if any component in its chain lacks
 * async support.
 */
package co.melnoria.plantview.bootstrap;

import co.melnoria.plantview.config.RootContextConfiguration;
import co.melnoria.plantview.config.WebServletContextConfiguration;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.springframework.core.annotation.Order;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.filter.HiddenHttpMethodFilter;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Local bootstrap
 */
@Order(1)
public class LocalBootstrap implements WebApplicationInitializer {
	public void onStartup(ServletContext container) throws ServletException {
		// A local workspace runs with the production encoder profile unless profiles are given
		// (-Dspring.profiles.active, e.g. "online,security_production").
		container.setInitParameter("spring.profiles.default", "security_production");

		// Requests under these prefixes go to the container's default servlet, so static files are
		// served directly and never reach the dispatcher mapped to "/".
		container.getServletRegistration("default").addMapping("/css/*", "/fonts/*", "/img/*", "/js/*", "/sound/*");

		// Root context
        AnnotationConfigWebApplicationContext rootContext = new AnnotationConfigWebApplicationContext();
        rootContext.register(RootContextConfiguration.class);

        // Manage the lifecycle of the root application context
        container.addListener(new ContextLoaderListener(rootContext));

        // Web context
        AnnotationConfigWebApplicationContext webContext = new AnnotationConfigWebApplicationContext();
        webContext.register(WebServletContextConfiguration.class);

        // Spring dispatcher servlet
        ServletRegistration.Dynamic dispatcher = container.addServlet("webDispatcher", new DispatcherServlet(webContext));
        // Loads the dispatcher, and with it the web context, when the container starts rather than
        // on the first request.
        dispatcher.setLoadOnStartup(1);		
        dispatcher.addMapping("/");
        dispatcher.setAsyncSupported(true);

		// A DelegatingFilterProxy hands each request to the root-context bean whose name matches
		// the filter name, so that bean must exist. This filter is registered first, so it wraps
		// the request before every later filter.
		FilterRegistration.Dynamic springSessionFilter = container.addFilter("springSessionRepositoryFilter", DelegatingFilterProxy.class);
		springSessionFilter.addMappingForUrlPatterns(null, false, "/*");
		springSessionFilter.setAsyncSupported(true);

        // Stops the commons-fileupload temp-file cleaning thread when the context is destroyed.
        container.addListener(FileCleanerCleanup.class);

		// Character encoding filter
		FilterRegistration.Dynamic charEncodingFilter = container.addFilter("CharacterEncodingFilter", CharacterEncodingFilter.class);
		charEncodingFilter.setInitParameter("encoding", "UTF-8");
		// forceEncoding applies UTF-8 to the response as well, and to requests that already name
		// an encoding. This filter must stay ahead of httpMethodFilter, which reads a request
		// parameter, because an encoding set after parameters are parsed has no effect.
		charEncodingFilter.setInitParameter("forceEncoding", "true");
		charEncodingFilter.addMappingForUrlPatterns(null, false, "/*");
		charEncodingFilter.setAsyncSupported(true);

		// Language adapter filter
		FilterRegistration.Dynamic languageAdapterFilter = container.addFilter("languageAdapterFilter", DelegatingFilterProxy.class);
		languageAdapterFilter.addMappingForUrlPatterns(null, false, "/*");
		languageAdapterFilter.setAsyncSupported(true);

		// HTTP method filter (converts POST requests to the method given by the _method parameter)
		FilterRegistration.Dynamic httpMethodFilter = container.addFilter("httpMethodFilter", HiddenHttpMethodFilter.class);
		httpMethodFilter.addMappingForUrlPatterns(null, false, "/*");
		httpMethodFilter.setAsyncSupported(true);

		// Server mode filter
		FilterRegistration.Dynamic serverModeFilter = container.addFilter("serverModeFilter", DelegatingFilterProxy.class);
		serverModeFilter.addMappingForUrlPatterns(null, false, "/*");
		serverModeFilter.setAsyncSupported(true);
	}
}
