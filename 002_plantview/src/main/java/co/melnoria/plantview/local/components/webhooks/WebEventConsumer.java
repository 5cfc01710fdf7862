/*
 * A step in a consumer chain; returning false stops later consumers.
 */
package co.melnoria.plantview.local.components.webhooks;

import co.melnoria.components.webhooks.events.domain.WebEvent;

public interface WebEventConsumer<T extends WebEvent> {

	public boolean accept(WebEventContext<T> wec);

}
