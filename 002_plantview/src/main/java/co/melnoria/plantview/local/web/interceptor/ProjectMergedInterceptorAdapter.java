/*
 * Lets interceptors read the merged project a controller put in the model under "merged";
 * getMerged is empty for a null ModelAndView, a missing entry or a value of another type.
 */
package co.melnoria.plantview.local.web.interceptor;

import co.melnoria.plantview.local.components.ProjectMerged;

import java.util.Optional;

import org.springframework.web.servlet.ModelAndView;

public interface ProjectMergedInterceptorAdapter {
    String PROJECT_MERGED_KEY = "merged";

    default Optional<ProjectMerged> getMerged(ModelAndView modelAndView) {
        return Optional.ofNullable(modelAndView)
                .map(ModelAndView::getModel)
                .map(mav -> mav.get(PROJECT_MERGED_KEY))
                .filter(o -> o instanceof ProjectMerged)
                .map(ProjectMerged.class::cast);
    }
}
