/*
 * Static-only helper: existsRecap asks RegistryLookup.program for RECAP_PATH and reports whether
 * it gave a path, and the private constructor stops anyone creating instances.
 */
package co.melnoria.plantview.local.components.io.autodesk;

import co.melnoria.plantview.local.components.io.registry.RegistryLookup;

/**
 * Presence of the ReCap program, as registered in the registry (key {@code recap.path}).
 */
public final class RecapWindowRegistry {

	public static final String RECAP_PATH = "recap.path";

	private RecapWindowRegistry() {}

	/** True when the registered program exists; never throws. */
	public static boolean existsRecap() {
		return RegistryLookup.program(RECAP_PATH).isPresent();
	}
}
