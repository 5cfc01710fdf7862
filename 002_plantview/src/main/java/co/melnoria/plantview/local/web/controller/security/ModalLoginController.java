/*
 * Answers a forwarded ajax call with the modal sign-in view. It also sets a
 * REQUIRES_AUTHENTICATION response header holding the full address of the login page, so the
 * calling script can tell that the call needs a new sign-in.
 */
package co.melnoria.plantview.local.web.controller.security;

import co.melnoria.components.annotations.web.WebController;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * The sign-in dialog that AjaxAwareAuthenticationEntryPoint forwards an ajax call to when its
 * session has ended (any method, since the forwarded call may be a POST). The view posts to
 * /auth/login like the login page.
 */
@WebController
public class ModalLoginController {

	static final String MODAL_LOGIN_PAGE = "login_modal";

	@RequestMapping("modalLogin")
	public String modalLogin(final HttpServletResponse response) {
		response.setHeader("REQUIRES_AUTHENTICATION", ServletUriComponentsBuilder.fromCurrentContextPath().path("/login").build().toString());
		return MODAL_LOGIN_PAGE;
	}

}
