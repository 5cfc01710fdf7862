package co.melnoria.plantview.local.web.filter;

import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusContextHolder;
import co.melnoria.plantview.local.components.releases.service.ReleaseMonitor;
import co.melnoria.plantview.local.security.UserPrincipal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Binds the account's network status to the current thread and a request attribute while the chain
 * runs. Requests without an account get nothing bound.
 */
public class NetworkFilter extends OncePerRequestFilter {

    public static final String NETWORK_STATUS = "NETWORK_STATUS";

    private List<AntPathRequestMatcher> verifyMatchers = new ArrayList<>();

    @Autowired
    NetworkMonitor networkMonitor;
    @Autowired
    ReleaseMonitor releaseMonitor;

    /**
     * Returning false makes the filter run on async dispatches too, so the status is bound there
     * as well.
     */
    @Override
    protected boolean shouldNotFilterAsyncDispatch() {
        return false;
    }

    /**
     * Error dispatches are filtered as well, so error views can read the status.
     */
    @Override
    protected boolean shouldNotFilterErrorDispatch() {
        return false;
    }

    private boolean threadContextInheritable = false;

    /**
     * Set whether to expose the network status context as inheritable for child threads (using an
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

    /**
     * Comma-separated Ant patterns. Each call adds to the list and never replaces it. Entries are
     * not trimmed, so "a, b" yields " b".
     */
    public void setVerifyMatchers(String delimitedString) {
        String[] patterns = StringUtils.delimitedListToStringArray(delimitedString, ",");
        for (int i = 0; i < patterns.length; i++) {
            verifyMatchers.add(new AntPathRequestMatcher(patterns[i]));
        }
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // The finally block always clears the holder, even if the chain throws. Without it a
        // pooled thread would carry this status into the next request.
        beforeFilterChain(request);
        try {
            filterChain.doFilter(request, response);
        } finally {
            afterFilterChain(request);
        }
    }

    private void beforeFilterChain(HttpServletRequest request) {
        // With no account id nothing is bound, but the reset in the finally still runs.
        Optional<String> accountIdOpt = Optional.ofNullable(UserPrincipal.securityContextAccountId());
        if (accountIdOpt.isPresent()) {
            NetworkStatus networkStatus = null;
            String accountId = accountIdOpt.get();
            boolean verify = verifyRequest(request);
            // The soft check runs only for paths matching a verify pattern.
            if (verify) {
                // in case of web request: soft verification
                networkStatus = networkMonitor.softVerifyAndGetNetworkStatus(accountId).clone();
            } else {
                // non verify requests of network status still need account specific network status
                // get network status, if not present verify
                Optional<NetworkStatus> networkStatusOpt = networkMonitor.getNetworkStatus(accountId);
                // A stored status is reused. The soft check runs only when the monitor has none
                // for this account.
                networkStatus = networkStatusOpt
                        .orElseGet(() -> networkMonitor.softVerifyAndGetNetworkStatus(accountId)).clone();
            }
            // Both paths hand over a clone, so this request never shares the monitor's own
            // instance.
            initContextHolders(request, accountId, networkStatus);
            // do additional network job
            doAdditionalNetworkJobs(accountId);
        }
    }

    private void afterFilterChain(HttpServletRequest request) {
        resetContextHolders();

        if (logger.isDebugEnabled()) {
            logger.debug("cleared thread-bound request context: " + request);
        }
    }

    /**
     * Do additional job after is network verified.
     */
    private void doAdditionalNetworkJobs(String accountAlias) {
        releaseMonitor.checkForUpdates(accountAlias);
    }

    private void initContextHolders(HttpServletRequest request, String accountId, NetworkStatus networkStatus) {
        if (logger.isDebugEnabled()) {
            logger.debug("Context to thread partition: " + accountId);
        }
        NetworkStatusContextHolder.setNetworkStatus(networkStatus, threadContextInheritable);
        request.setAttribute(NETWORK_STATUS, networkStatus);
        if (logger.isDebugEnabled()) {
            logger.debug("Bound request context to thread: " + request);
        }
    }

    private void resetContextHolders() {
        NetworkStatusContextHolder.resetNetworkStatus();
    }

    /**
     * An empty or root path never triggers verification, even if a pattern would match it.
     */
    private boolean verifyRequest(HttpServletRequest request) {
        String path = request.getServletPath();
        if (path == null || path.isEmpty() || path.equals("/")) {
            return false;
        }
        for (AntPathRequestMatcher matcher : verifyMatchers) {
            if (matcher.matches(request)) {
                return true;
            }
        }
        return false;
    }

}
