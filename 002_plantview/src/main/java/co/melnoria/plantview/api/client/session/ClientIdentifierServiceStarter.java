/*
 * Triggers the identifier service's system-information step once Spring has injected this
 * component's dependencies, calling through the injected bean so its @Async marking can apply.
 */
package co.melnoria.plantview.api.client.session;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientIdentifierServiceStarter implements InitializingBean {

    @Autowired
    ClientIdentifierService identifierService;

    @Override
    public void afterPropertiesSet() throws Exception {
        identifierService.initializeService();
    }
}
