package co.melnoria.plantview.bootstrap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.security.web.context.AbstractSecurityWebApplicationInitializer;

/**
 * Security bootstrap
 * Enables the HTTP session event publisher and async support for the security filter chain.
 */
@Order(2)
public class SecurityBootstrap extends AbstractSecurityWebApplicationInitializer {
    // Logger
    protected static final Logger logger = LoggerFactory.getLogger(SecurityBootstrap.class);

    /**
     * Ordered 2, so springSecurityFilterChain sits between LocalBootstrap's filters and
     * PostSecurityBootstrap's.
     */
    protected boolean enableHttpSessionEventPublisher() {
    	return true;
    }

    /**
     * Needed because the dispatcher and the other filters are async.
     */
    protected boolean isAsyncSecuritySupported() {
    	return true;
    }
}
