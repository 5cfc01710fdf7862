/*
 * Registers CacheAspect as a bean so the aspect auto-proxying enabled in the root context can
 * apply it.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.local.components.aop.CacheAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RootAspectConfiguration {
	
    @Bean
    public CacheAspect cacheAspect() {
        return new CacheAspect();
    }

}
