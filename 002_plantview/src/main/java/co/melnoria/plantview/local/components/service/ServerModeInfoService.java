/*
 * Holds server mode flags that are computed once, at startup, from the environment configuration.
 * Spring calls afterPropertiesSet after injection; it sets the online and demo flags from the
 * active profiles "online" and "demo". It reads the demo-limited property only when the demo
 * profile is active. The getters, their negated forms and the combined online checks all read
 * these cached fields.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.env.EnvironmentConfiguration;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerModeInfoService implements InitializingBean {

    @Autowired
    private EnvironmentConfiguration environmentConfiguration;

    public static final String PROFILE_ONLINE = "online";
    public static final String PROFILE_DEMO = "demo";
    public static final String ENV_DEMO_LIMITED = "viinplan.online.demo.limited";

    /**
     * All three flags stay false until afterPropertiesSet has run.
     */
    private boolean onlineMode;
    private boolean demoMode;
    private boolean demoLimitedMode;


    public boolean isOnlineMode() {
        return onlineMode;
    }

    public boolean notOnlineMode() {
        return !isOnlineMode();
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public boolean notDemoMode() {
        return !isDemoMode();
    }

    public boolean isDemoLimitedMode() {
        return demoLimitedMode;
    }

    public boolean notDemoLimitedMode() {
        return !isDemoLimitedMode();
    }



    public boolean isOnlineDemoMode() {
        return onlineMode && demoMode;
    }

    public boolean notOnlineDemoMode() {
        return !isOnlineDemoMode();
    }

    /**
     * demoLimitedMode can only be true when demo is active, so a true result here also implies
     * online demo mode.
     */
    public boolean isOnlineDemoLimitedMode() {
        return onlineMode && demoLimitedMode;
    }

    public boolean notOnlineDemoLimitedMode() {
        return !isOnlineDemoLimitedMode();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        onlineMode = environmentConfiguration.isProfileActive(PROFILE_ONLINE);
        demoMode = environmentConfiguration.isProfileActive(PROFILE_DEMO);

        if(demoMode) {
            // An absent property yields false; without the demo profile the flag keeps its default
            // of false.
            demoLimitedMode = environmentConfiguration.getBoolean(ENV_DEMO_LIMITED, false);
        }
    }

}
