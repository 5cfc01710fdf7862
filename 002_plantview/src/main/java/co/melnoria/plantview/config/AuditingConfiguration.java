/*
 * Turns on AspectJ auto-proxying with class-based proxies, so advised beans are subclassed and can
 * still be injected by class type. It also registers the audit aspect bean for the proxies to
 * apply.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.local.components.auditing.aop.AuditMvcAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Auditing configuration
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class AuditingConfiguration {
	/**
	 * Returns an <code>AuditMvcAspect</code> bean
	 */
	@Bean
	public AuditMvcAspect auditMvcAspect() {
		return new AuditMvcAspect();
	}
}
