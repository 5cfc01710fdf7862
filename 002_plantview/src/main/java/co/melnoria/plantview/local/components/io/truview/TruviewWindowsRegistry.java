/*
 * Checks whether the TruView program is configured and turns on its local-file setting, both
 * through RegistryLookup.
 */
package co.melnoria.plantview.local.components.io.truview;

import co.melnoria.plantview.local.components.io.registry.RegistryLookup;

/**
 * The TruView viewer as registered in the registry: {@code truview.path} (its program) and
 * {@code truview.local.enabled} (viewer allowed to open local TruView.xml files).
 */
public final class TruviewWindowsRegistry {

	public static final String TRUVIEW_PATH = "truview.path";
	public static final String LOCAL_ENABLED = "truview.local.enabled";

	private TruviewWindowsRegistry() {}

	public static boolean existsViewer() {
		// True only when the configured path names an existing regular file.
		return RegistryLookup.program(TRUVIEW_PATH).isPresent();
	}

	/** Enables local files for the viewer when not enabled yet; true when enabled afterwards. */
	public static boolean verifyAndSet() {
		// Only the exact value "1" counts as enabled. Anything else is overwritten with "1", which
		// fails when no registry file is configured.
		if ("1".equals(RegistryLookup.value(LOCAL_ENABLED).orElse(null))) {
			return true;
		}
		return RegistryLookup.set(LOCAL_ENABLED, "1");
	}
}
