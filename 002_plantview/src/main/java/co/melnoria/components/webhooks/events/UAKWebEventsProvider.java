/*
 * Adds only the header name to UAKProvider; everything else comes from the base class.
 */
package co.melnoria.components.webhooks.events;

import co.melnoria.components.security.uak.UAKProvider;

/**
 * The application key of web events posted by the central server, in header {@value #HEADER}.
 */
public class UAKWebEventsProvider extends UAKProvider {

	public static final String HEADER = "X-Events-UAK";

	public UAKWebEventsProvider() {
		super(HEADER);
	}

}
