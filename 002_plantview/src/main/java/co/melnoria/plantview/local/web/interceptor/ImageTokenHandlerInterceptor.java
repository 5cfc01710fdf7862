/*
 * After a controller runs and before the view renders, adds an image token to the model of pages
 * that carry a merged project. It finds the project through getMerged from
 * ProjectMergedInterceptorAdapter, takes the current user from the security context, and stores a
 * token built by ImageTokenService from the account id and timestamp under imageToken.
 */
package co.melnoria.plantview.local.web.interceptor;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.security.ImageTokenService;
import co.melnoria.plantview.local.security.UserPrincipal;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class ImageTokenHandlerInterceptor extends HandlerInterceptorAdapter implements ProjectMergedInterceptorAdapter {
	public static final String IMAGE_TOKEN = "imageToken";

	@Autowired
	private ImageTokenService imageTokenService;

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
		Optional<ProjectMerged> mergedOpt = getMerged(modelAndView);
		// Responses with no ModelAndView or no merged project get no token and are left unchanged.
		if (mergedOpt.isPresent()) {
			UserPrincipal account = UserPrincipal.resolveFromSecurityContext();
			modelAndView.getModel().put(IMAGE_TOKEN, imageTokenService.generateToken(account.getAccountId(), account.getTimestamp()));
		}
	}
}
