/*
 * Tags requests with a menu title. Titles are registered against Ant-style path patterns through
 * addTitle before requests arrive. On each request, preHandle stores the title of a matching
 * pattern, together with the servlet path, as request attributes.
 */
package co.melnoria.plantview.local.web.interceptor;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class MenuSupportInterceptor extends HandlerInterceptorAdapter {
    public final String MENU_ATTRIBUTE = "menu_support";
    public final String MENU_PATH_ATTRIBUTE = "menu_path";
    private String menuAttribute = MENU_ATTRIBUTE;
    private String menuPathAttribute = MENU_PATH_ATTRIBUTE;
    private Map<String, String> menuTitles;
    private Map<String, AntPathRequestMatcher> menuPatterns;


    public void addTitle(String pattern, String title) {
        // Both maps are created together on first use, so menuPatterns is non-null whenever
        // menuTitles is; re-registering a pattern replaces its title.
        if (menuTitles == null) {
            menuTitles = new TreeMap<>();
            menuPatterns = new HashMap<>();
        }
        menuTitles.put(pattern, title);
        menuPatterns.put(pattern, new AntPathRequestMatcher(pattern));
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String support = null;
        if (menuTitles != null) {
            // Stops at the first match; when several patterns match, HashMap iteration order
            // decides, not registration order.
            for (String pattern : menuPatterns.keySet()) {
                if (menuPatterns.get(pattern).matches(request)) {
                    support = menuTitles.get(pattern);
                    break;
                }
            }
        }
        if (support != null) {
            request.setAttribute(menuAttribute, support);
            request.setAttribute(menuPathAttribute, request.getServletPath());
        }
        // Never blocks the request; with no match, only the attributes are skipped.
        return true;
    }

    /**
     * Sorted, because menuTitles is a TreeMap; the array is empty before any registration.
     */
    public String[] getTitlePatterns() {
        return menuTitles != null ? (String[]) menuTitles.keySet().toArray(new String[menuTitles.size()]) : new String[0];
    }
}
