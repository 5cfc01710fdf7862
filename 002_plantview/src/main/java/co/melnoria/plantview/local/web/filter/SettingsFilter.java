/*
 * Servlet filter that, for each request not ignored, loads the settings of the signed-in account
 * and stores them as a request attribute before passing the request on. Requests to the root
 * servlet path, or matching a configured ignore pattern, pass through without a lookup. It also
 * runs on async and error dispatches and binds nothing to the thread, so there is nothing to clear
 * afterwards.
 */
package co.melnoria.plantview.local.web.filter;

import co.melnoria.plantview.local.components.service.SettingsService;
import co.melnoria.plantview.local.security.UserPrincipal;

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
import org.springframework.web.filter.OncePerRequestFilter;

public class SettingsFilter extends OncePerRequestFilter {

    public static final String PLANTVIEW_SETTINGS = "PLANTVIEW_SETTINGS";

    @Autowired
    private SettingsService settingsService;

    /**
     * Appended to by setIgnoreResources; when empty, only the root path is skipped.
     */
    private List<AntPathRequestMatcher> ignoreMatchers = new ArrayList<>();

    @Override
    protected boolean shouldNotFilterAsyncDispatch() {
        return false;
    }

    @Override
    protected boolean shouldNotFilterErrorDispatch() {
        return false;
    }

    public void setIgnoreResources(String delimitedString) {
        String[] patterns = StringUtils.delimitedListToStringArray(delimitedString, ",");
        for (int i = 0; i < patterns.length; i++) {
            ignoreMatchers.add(new AntPathRequestMatcher(patterns[i]));
        }
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        if (processRequest(request)) {
            String accountId = UserPrincipal.securityContextAccountId();
            // if account missing in database, no settings exists to load and accountId = null
            if (accountId != null) {
                // An exception from select propagates, and the chain below is then not invoked.
                request.setAttribute(PLANTVIEW_SETTINGS, settingsService.select(accountId));
            }
        }

        // Runs whether or not settings were loaded, so later handlers must cope with a missing
        // attribute.
        filterChain.doFilter(request, response);
    }

    /**
     * Determines if the subsystem path should be pre-processed or not.
     */
    private boolean processRequest(HttpServletRequest request) {
        return !ignoreRequest(request);
    }

    private boolean ignoreRequest(HttpServletRequest request) {
        // Checked before the matchers: a servlet path of "/" never triggers a settings lookup.
        if (request.getServletPath().equals("/")) {
            return true;
        }

        for (AntPathRequestMatcher matcher : ignoreMatchers) {
            if (matcher.matches(request)) {
                logger.debug("matcher matches request ignored");
                return true;
            }
        }
        return false;
    }
}
