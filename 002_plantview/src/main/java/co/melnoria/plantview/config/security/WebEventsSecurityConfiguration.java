package co.melnoria.plantview.config.security;

import co.melnoria.components.webhooks.events.UAKWebEventsProvider;
import co.melnoria.plantview.local.security.uak.WebEventsAuthenticationFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * The profile 'online' enables this bean.
 * Secures the stateless /web-events endpoints with the web events authentication filter.
 */

@Profile("online")
@Configuration
@Order(0)
public 	class 		WebEventsSecurityConfiguration
extends 			WebSecurityConfigurerAdapter			{

	
protected void configure(HttpSecurity http) throws Exception {		
	// Every matched request must authenticate. No session is created and CSRF is off, so each
	// request has to carry its own credentials.
	http.antMatcher("/web-events/**").authorizeRequests().anyRequest().authenticated()
	    .and().sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
	    .and().csrf().disable();

	// Placed before the username/password filter, so the events filter authenticates first.
	http.addFilterBefore(eventsAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class);
}

@Bean
public WebEventsAuthenticationFilter eventsAuthenticationFilter() {
	return  new WebEventsAuthenticationFilter(uakEventsProvider());
}

@Bean
public UAKWebEventsProvider uakEventsProvider() {
	return  new UAKWebEventsProvider();
}

}
