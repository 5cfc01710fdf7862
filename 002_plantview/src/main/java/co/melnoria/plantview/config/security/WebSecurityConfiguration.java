/*
 * Configures the general filter chain, covering form login at /auth/login, SSO token login,
 * session limits, CSRF rules and security headers. Its order of 1 means the web-events chain is
 * tried first. The bean methods build the failure and access-denied handlers, the entry point and
 * the SSO filter, and configure(HttpSecurity) wires them in. configure(WebSecurity) removes static
 * and tile paths from filtering altogether, and the authentication manager is built from the
 * injected provider. Under the demo profile, neither logout nor the SSO filter is set up.
 */
package co.melnoria.plantview.config.security;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.security.sso.SSOTokenAuthenticationFilter;
import co.melnoria.components.security.sso.SSOTokenProvider;
import co.melnoria.plantview.api.client.session.ClientSessionException;
import co.melnoria.plantview.config.api.RestServiceConfig;
import co.melnoria.plantview.local.security.AjaxAwareAuthenticationEntryPoint;
import co.melnoria.plantview.local.security.ExceptionMappingAccessDeniedHandler;
import co.melnoria.plantview.local.security.ExceptionMappingAuthenticationFailureHandler;
import co.melnoria.plantview.local.security.RegistrationNotConfirmedFailureHandler;
import co.melnoria.plantview.local.security.exceptions.RegistrationNotConfirmedException;
import co.melnoria.plantview.local.security.exceptions.UserLicenseExpiredException;
import co.melnoria.plantview.local.security.exceptions.UserLicenseNotFoundException;
import co.melnoria.plantview.local.security.sso.SSOTokenAjaxController;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.csrf.InvalidCsrfTokenException;
import org.springframework.security.web.csrf.MissingCsrfTokenException;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.HttpFirewall;

/**
 * Web security of the application:
 * >> CSRF (Cross site request forgery) is an attack that forces a user to perform request. 
 * 	  	Spring prevents against forged requests by requiring a randomly generated token in 
 * 		an HTML form which the attacker does not have.
 * >> Security HTTP Headers: HSTS, X-Content-Type-Options, Cache Control, X-XSS-Protection
 * 	  and frame options are added to the responses.
 * 
 * Session management
 * >> Restricting the sessions (sessions are limited to 1 session so if a user
 * 	    logs in with the same user twice then the first login will be invalidated. )
 * >> Session fixation
 * 
 * Authorization
 * >> Authentication failures and access denials are mapped by exception to login URLs.
 */

@Configuration
@Order(1)
public class 	WebSecurityConfiguration 
extends 		WebSecurityConfigurerAdapter 		{

/**
 * The only provider registered on the builder, so the manager used by both form and SSO login
 * delegates to it.
 */
@Autowired
private 	AuthenticationProvider 		authenticationProvider;

/**
 * Queried for the demo profile, which turns off logout and the SSO filter.
 */
@Autowired
private   	EnvironmentConfiguration 	environment;

/**
 * Used to build the absolute URL for the registration restart target.
 */
@Autowired
private 	RestServiceConfig 			restServiceConfig;


@Bean
public 		AccessDeniedHandler 		webAccessDeniedHandler() {
ExceptionMappingAccessDeniedHandler accessDeniedHandler;

	accessDeniedHandler 	   =  new ExceptionMappingAccessDeniedHandler();
	accessDeniedHandler.setErrorPage("/errors/errorAccessDenied");
    Map<String, 
        ExceptionMappingAccessDeniedHandler.AccessDeniedFailureHandler> 
	failureUrlMap = new HashMap<String, ExceptionMappingAccessDeniedHandler.AccessDeniedFailureHandler>();
 	// Keys are fully qualified exception class names. For example, a MissingCsrfTokenException
 	// maps to /login?expired and an InvalidCsrfTokenException maps to /login?invalidToken.
 	failureUrlMap.put(InvalidCsrfTokenException		.class.getName(), 
 	                  new ExceptionMappingAccessDeniedHandler.
 	                    	SimpleAccessFailureHandler("/login?invalidToken"));
 	failureUrlMap.put(MissingCsrfTokenException		.class.getName(), 
 					  new ExceptionMappingAccessDeniedHandler.
 					    	SimpleAccessFailureHandler("/login?expired"));

	accessDeniedHandler.
	setExceptionMappings(failureUrlMap);
return 	accessDeniedHandler;
}


@Bean
public 		AuthenticationFailureHandler 		webAuthenticationFailureHandler() {
ExceptionMappingAuthenticationFailureHandler 	authenticationFailureHandler;

	authenticationFailureHandler = 
	new ExceptionMappingAuthenticationFailureHandler();
	// Default failure URL; the map below gives specific targets only for the exception classes it
	// lists.
	authenticationFailureHandler.setDefaultFailureUrl("/login?error");
	Map<String, 
		ExceptionMappingAuthenticationFailureHandler.ExceptionFailureHandler> 
	failureUrlMap = new HashMap<String, ExceptionMappingAuthenticationFailureHandler.ExceptionFailureHandler>();

	// Each entry maps an exception class name to a handler that carries a login URL with a query
	// flag. For example, a LockedException leads to /login?accountlocked.
	failureUrlMap.put(LockedException				.class.getName(), 
			  		  new ExceptionMappingAuthenticationFailureHandler.
			  		     	SimpleExceptionFailureHandler("/login?accountlocked"));
	failureUrlMap.put(CredentialsExpiredException	.class.getName(), 
					  new ExceptionMappingAuthenticationFailureHandler.
					     	SimpleExceptionFailureHandler("/login?passwordExpired"));
	failureUrlMap.put(UserLicenseExpiredException	.class.getName(), 
			  		  new ExceptionMappingAuthenticationFailureHandler.
			  		     	SimpleExceptionFailureHandler("/login?license=expired"));
	failureUrlMap.put(UserLicenseNotFoundException	.class.getName(), 
	  		  		  new ExceptionMappingAuthenticationFailureHandler.
		  		     	SimpleExceptionFailureHandler("/login?license=notFound"));
	failureUrlMap.put(ClientSessionException 		.class.getName(), 
	  		  		  new ExceptionMappingAuthenticationFailureHandler.
		  		     	SimpleExceptionFailureHandler("/login?clientSession=force"));
	failureUrlMap.put(RegistrationNotConfirmedException.class.getName(),
					  new RegistrationNotConfirmedFailureHandler(restServiceConfig
							  .targetURLPath("/registration/restart-confirmation-client")));
	
	authenticationFailureHandler.
	setExceptionMappings   (failureUrlMap);
return 	authenticationFailureHandler;
}


@Bean
public 		LoginUrlAuthenticationEntryPoint 	webAuthenticationEntryPoint() {
AjaxAwareAuthenticationEntryPoint ajaxAwareAuthenticationEntryPoint;
	
	// Unauthenticated requests reach this entry point, which is given /login and /modalLogin as
	// its two login pages.
	ajaxAwareAuthenticationEntryPoint =
	new AjaxAwareAuthenticationEntryPoint(
					"/login",
					"/modalLogin");
return 	ajaxAwareAuthenticationEntryPoint;
}

	
@Bean
public 		HttpFirewall 	 					defaultHttpFirewall(){
return 			new DefaultHttpFirewall(); }

@Bean
public @Override AuthenticationManager 		authenticationManagerBean() {
// Checked exceptions from the parent are wrapped in a RuntimeException, so bean methods such as
// ssoTokenAuthenticationFilter can call this without declaring throws.
try{		
	return super.authenticationManagerBean();
} catch(Exception  cause){
	throw new RuntimeException(cause);
}}

/**
 * The AuthenticationManagerBuilder is used to configure the AuthenticationManager
 *   with the injected AuthenticationProvider.
 */
@Override	
protected 	void 				configure(
		  				 AuthenticationManagerBuilder 	builder) throws Exception{

    builder
	  .authenticationProvider(authenticationProvider);
}

/*
 * Static resources, thumbnails and zoomify/panorama tiles bypass the security filter chain.
 */
@Override
public 		void 				configure(WebSecurity security) {

	// Ignored paths bypass the whole filter chain, so no authentication, headers or CSRF checks
	// apply to them. The matcher admits /ajax/panorama/a/b/c/d unless d is "configure". The
	// seven-wildcard ant pattern covers deeper tile paths, and the zoomify pattern has a fixed
	// depth of five segments.
	security.
	ignoring()
    .requestMatchers(new CubicPanoramaRegexIgnoringMatcher())
	.antMatchers("/js/**",
			 	 "/css/**",
			 	 "/img/**",
			 	 "/logo/**",
			 	 "/fonts/**", 
			 	 "/sound/**", 
				 "/errors/**",
				 "/templates/**",
				 "/bucket/elements/thumbnail/**",
				 "/ajax/zoomify/*/*/*/*/*",
				 "/ajax/panorama/*/*/*/equirectangular",
				 "/ajax/panorama/*/*/*/*/*/*/*"); }

@Override
protected 	void 				configure(
		   		  					HttpSecurity 	security) throws Exception {
	
	// Adds content-type-options, XSS protection, cache control, HSTS and frame options headers to
	// the responses of this chain.
	security.
	headers()
    .contentTypeOptions()
	.and().xssProtection()
	.and().cacheControl()
	.and().httpStrictTransportSecurity()
	.and().frameOptions();
	
	// HTTP Basic is turned off, which leaves form login at /auth/login and the SSO filter as the
	// login routes. The login, health, license and textreader paths are open, and every other path
	// needs authentication. After login, defaultSuccessUrl with false sends the user to the saved
	// request if one exists, and otherwise to /projects/list_owned.
	security.
	httpBasic()
	.disable();
	
	/* Custom Authorization: */
    security.
    authorizeRequests()
    .antMatchers(
    "/login/**",
    "/modalLogin/**",
    "/health/**",
    "/license/**",
	"/textreader/**")
    .permitAll()
	.anyRequest()
	.authenticated();
										/* Associate a FormLoginConfigurer by invoking security.formLogin(); */
	security.formLogin()			    
	.loginProcessingUrl("/auth/login") 	/* POSTs to login are authenticated. */
	.loginPage("/login")
	.failureHandler(webAuthenticationFailureHandler())
	.defaultSuccessUrl("/projects/list_owned", false)
	.usernameParameter("username")
	.passwordParameter("password")
	.permitAll();   			    /* Access to /login and /auth/login is given for everyone */
	
	
	// Logout at /auth/logout invalidates the session, deletes JSESSIONID and lands on
	// /login?loggedOut; under the demo profile none of this is configured.
	if (environment.notProfileActive("demo")){
	security
	.logout()
	.logoutUrl("/auth/logout")
	.logoutSuccessUrl("/login?loggedOut")
	.invalidateHttpSession(true)
	.deleteCookies("JSESSIONID")
	.permitAll();
	}
	
	// Unauthenticated access to protected paths is passed to the entry point built above.
	security.
	exceptionHandling()
    .authenticationEntryPoint(
    		webAuthenticationEntryPoint());
    
	// Each user keeps one session. Because maxSessionsPreventsLogin is false, a second login
	// succeeds and expires the first session, whose next request goes to /login?expired.
	// changeSessionId keeps the session at login but gives it a new id.
	security.
	sessionManagement()
	.maximumSessions(1)
	.maxSessionsPreventsLogin(false)
	.expiredUrl("/login?expired")
	.and()
	.sessionFixation()
	.changeSessionId();		    	 
	 
	/* CSRF protection applies to state-changing requests, except under /services/ and /license/. */
	security.csrf().requireCsrfProtectionMatcher(r -> { 
    	// Worked cases: POST /projects/1 needs a token and GET /projects does not, while DELETE
    	// /services/x and POST /license/y are exempt by their path.
    	String 		m = r.getMethod();
		return 	!r.getServletPath().startsWith("/services/") && 
		   		!r.getServletPath().startsWith("/license/") && 
		   		("POST"		.equals(m)	||
		 		 "PUT"		.equals(m)	||
		 		 "DELETE"	.equals(m)	|| 
		 		 "PATCH"	.equals(m));
    });				
	
    /* Handling Access Denied: The AccessDeniedHandler is responsible for handling AccessDeniedExceptions. */
    security.
	exceptionHandling()
	.accessDeniedHandler(
	webAccessDeniedHandler());
	
    /* Single Sign-On token filter, not registered in the demo profile. */
	AbstractAuthenticationProcessingFilter ssoFilter = ssoTokenAuthenticationFilter(security);
	
	// The SSO filter is created in every profile, but it is placed before the username/password
	// filter only outside demo.
	if (environment.notProfileActive("demo")){
	security.addFilterBefore(ssoFilter, UsernamePasswordAuthenticationFilter.class);
	}
}

@Bean
public 		AbstractAuthenticationProcessingFilter 	ssoTokenAuthenticationFilter(HttpSecurity security) {
SSOTokenAuthenticationFilter 	ssoFilter = new SSOTokenAuthenticationFilter();

	// Calls to @Bean methods inside this @Configuration class return the container's singletons.
	// The filter therefore uses the provider bound to /auth/sso and the shared manager, and it
	// reports failures through the same exception-mapped handler as form login, so SSO failures
	// reach the same login URLs.
	ssoFilter.setSSOTokenProvider(ssoTokenProvider());
	ssoFilter.setAuthenticationManager(authenticationManagerBean());
	ssoFilter.setAuthenticationFailureHandler(
			webAuthenticationFailureHandler());

return 	   ssoFilter;
}

@Bean
public 		SSOTokenAjaxController 					ssoTokenAjaxController() {
	return new SSOTokenAjaxController(); }
	
@Bean
public 		SSOTokenProvider 						ssoTokenProvider() {
	return new SSOTokenProvider("/auth/sso"); }

}
