/*
 * After a handler runs, looks for a ProjectMerged in the model through getMerged and, when one is
 * found, asks ProjectService whether that project has unpublished changes for the account in the
 * security context. The boolean answer goes into the model for the view to render. Nothing is
 * added when no ProjectMerged is present.
 */
package co.melnoria.plantview.local.web.interceptor;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.security.UserPrincipal;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class UnpubChangesHandlerInterceptor extends HandlerInterceptorAdapter implements ProjectMergedInterceptorAdapter {

    /**
     * Model attribute name under which views read the unpublished-changes flag.
     */
    public static final String UNPUB_CHANGES_KEY = "hasUnpubChanges";

    @Autowired
    private ProjectService projectService;

    @Override
    public void postHandle(HttpServletRequest request,
                           HttpServletResponse response,
                           Object handler,
                           ModelAndView modelAndView) throws Exception {
        Optional<ProjectMerged> mergedOpt = getMerged(modelAndView);
        if (mergedOpt.isPresent()) {
            // The account id from the security context serves as the partition key, so the check
            // is scoped to the current user's account.
            String partitionKey = UserPrincipal.securityContextAccountId();
            boolean hasUnpubChanges = projectService.hasUnpublishedChanges(partitionKey, mergedOpt.get().getId());
            // This writes into the same model the view will render, so the flag is visible to it.
            modelAndView.getModel().put(UNPUB_CHANGES_KEY, hasUnpubChanges);
        }
    }
}
