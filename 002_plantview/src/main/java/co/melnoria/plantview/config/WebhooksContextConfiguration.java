/*
 * Only under the "online" profile, scans the webhooks package and provides a single executor bean
 * for webhook events, sized from the bot configuration read once when the bean is created.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.webhooks.KeySequentialExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("online")
@Configuration
@ComponentScan(basePackages = {
        "co.melnoria.plantview.local.components.webhooks"
})
public class WebhooksContextConfiguration {

    @Autowired
    private BotConfigurationContextFactory configurationContextFactory;

    @Bean
    public KeySequentialExecutor webHookEventExecutor() {
        // Built with the "webhook-" prefix and the executor count taken from the bot
        // configuration; later configuration changes do not resize it.
        return new KeySequentialExecutor(
                "webhook-",
                configurationContextFactory.getBotConfiguration().getEventsExecutors()
        );
    }
}
