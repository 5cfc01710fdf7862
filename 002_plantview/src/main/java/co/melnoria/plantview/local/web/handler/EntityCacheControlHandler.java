/*
 * Spring bean that builds one CacheControl at startup from a configuration property and hands it
 * out through a getter.
 */
package co.melnoria.plantview.local.web.handler;

import co.melnoria.components.env.EnvironmentConfiguration;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.stereotype.Component;

@Component
public class EntityCacheControlHandler implements InitializingBean {

    @Autowired
    protected EnvironmentConfiguration environmentConfiguration;

    private static final String MAX_AGE_PROPERTY = "viinplan.entity.cache_control";
    /**
     * Used when the property is absent; gives a max-age of 10 days, that is 864000 seconds.
     */
    private static final int DEFAULT_MAX_AGE = 10; // days

    private CacheControl cacheControl;

    public CacheControl getCacheControl() {
        return cacheControl;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Optional<String> cache = environmentConfiguration.getString(MAX_AGE_PROPERTY);
        // "auto" in any case, e.g. "AUTO", yields an empty CacheControl that adds no directives;
        // any other value is read as a day count.
        if (cache.isPresent() && cache.get().toLowerCase().equals("auto")) {
            cacheControl = CacheControl.empty();
        } else {
	        cacheControl = CacheControl.maxAge(environmentConfiguration.getInteger(MAX_AGE_PROPERTY, DEFAULT_MAX_AGE), TimeUnit.DAYS);
        }
    }

}
