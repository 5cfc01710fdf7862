/*
 * Servlet filter that, for each request not matched by an ignore pattern, builds a ServerMode from
 * the request and the mode info service, binds it to the current thread through
 * ServerModeContextHolder and exposes it as a request attribute. The binding is cleared in a
 * finally block after the rest of the chain runs, and the filter also runs on async and error
 * dispatches. Ignore patterns are read on every request, so they must be set before requests
 * arrive.
 */
package co.melnoria.plantview.local.web.filter;

import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;

public class ServerModeFilter extends OncePerRequestFilter {

    public static final String SERVER_MODE = "SERVER_MODE";

    /**
     * Filled only by setIgnoreResources; when empty, every request is active.
     */
    private List<AntPathRequestMatcher> ignoreMatchers = new ArrayList<>();

    @Autowired
    private ServerModeInfoService modeInfoService;

    public void setIgnoreResources(String delimitedString) {
        String[] patterns = StringUtils.delimitedListToStringArray(delimitedString, ",");
        for (int i = 0; i < patterns.length; i++) {
            ignoreMatchers.add(new AntPathRequestMatcher(patterns[i]));
        }
    }

    /**
     * Returning false makes OncePerRequestFilter apply this filter to async dispatches too, so
     * that thread gets its own binding.
     */
    @Override
    protected boolean shouldNotFilterAsyncDispatch() {
        return false;
    }

    @Override
    protected boolean shouldNotFilterErrorDispatch() {
        return false;
    }

    private boolean threadContextInheritable = false;

    /**
     * Set whether to expose the server mode context as inheritable for child threads (using an
     * {@link InheritableThreadLocal}).
     *
     * <p>
     * Default is "false", to avoid side effects on spawned background threads.
     * Switch this to "true" to enable inheritance for custom child threads which are
     * spawned during request processing and only used for this request (that is,
     * ending after their initial task, without reuse of the thread).
     *
     */
    public void setThreadContextInheritable(boolean threadContextInheritable) {
        this.threadContextInheritable = threadContextInheritable;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        ServletRequestAttributes attributes = null;
        boolean active = activeRequest(request);
        if (active) {
            // requestCompleted later marks these attributes finished and runs any destruction
            // callbacks registered on them.
            attributes = new ServletRequestAttributes(request);
            initContextHolders(request, attributes);
        }

        try {
            filterChain.doFilter(request, response);
        } finally {
            // Reset runs even when the chain throws, so a pooled thread does not carry this
            // request's mode into the next request.
            if (active) {
                resetContextHolders();

                if (logger.isDebugEnabled()) {
                    logger.debug("cleared thread-bound request context: " + request);
                }

                attributes.requestCompleted();
            }
        }
    }

    private void initContextHolders(HttpServletRequest request, ServletRequestAttributes attributes) throws IOException {
        // An IOException from this method leaves doFilterInternal before the try block, so the
        // chain is skipped and no reset runs.
        ServerMode serverMode = new ServerMode(request, modeInfoService);
        ServerModeContextHolder.setServerMode(serverMode, threadContextInheritable);
        request.setAttribute(SERVER_MODE, serverMode);
    }

    private void resetContextHolders() {
        ServerModeContextHolder.resetServerMode();
    }

    private boolean activeRequest(HttpServletRequest request) {
        for (AntPathRequestMatcher matcher : ignoreMatchers) {
            if (matcher.matches(request)) {
                return false;
            }
        }
        return true;
    }
}
