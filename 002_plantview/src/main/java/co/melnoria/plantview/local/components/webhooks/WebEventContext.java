/*
 * Carries the bot configuration factory, bot identity and event that every consumer in a chain
 * receives; ProjectWebEventsListener builds one per event through from, after a bot identity is
 * found.
 */
package co.melnoria.plantview.local.components.webhooks;

import co.melnoria.components.webhooks.events.domain.WebEvent;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;

public class WebEventContext<T extends WebEvent> {
	
	protected BotConfigurationContextFactory configFactory;
	protected Identity botIdentity;
	protected T event;

	public BotConfigurationContextFactory getConfigFactory() {
		return configFactory;
	}

	public Identity getBotIdentity() {
		return botIdentity;
	}

	public T getEvent() {
		return event;
	}
	
	public WebEventContext(BotConfigurationContextFactory configFactory, Identity botIdentity,
			T event) {
		this.configFactory = configFactory;
		this.botIdentity = botIdentity;
		this.event = event;
	}

	/**
	 * Static factory that infers T from the event, so callers need no explicit type argument.
	 */
	public static <T extends WebEvent> WebEventContext<T> from(BotConfigurationContextFactory configFactory,
			Identity botIdentity, T event) {
		return new WebEventContext<T>(configFactory, botIdentity, event);
	}

}
