/*
 * Runs consumers in list order on one event context and stops at the first that returns false or
 * throws; a thrown exception is logged with the consumer's simple class name, so the consumers
 * after it never run.
 */
package co.melnoria.plantview.local.components.webhooks;

import co.melnoria.components.webhooks.events.domain.WebEvent;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebEventConsumerHandler<T extends WebEvent> {

	protected static final Logger logger = LoggerFactory.getLogger(WebEventConsumerHandler.class);
	
	private List<WebEventConsumer<T>> consumers;

	public WebEventConsumerHandler(List<? extends WebEventConsumer<T>> consumers) {
		// The list is copied, so later changes to the caller's list do not affect the chain.
		this.consumers = new ArrayList<>(consumers);
	}
	
	public void consume(WebEventContext<T> wec) {
		for (WebEventConsumer<T> consumer : consumers) {
			String consumerName = consumer.getClass().getSimpleName();
			try {
				boolean next = consumer.accept(wec);
				if (next) {
					continue;
				} else {
					return;
				}
			} catch (Exception e) {
				logger.error("Consumer '{}' threw exception", consumerName, e);
				return;
			}
		}
	}

}
