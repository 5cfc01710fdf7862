/*
 * Looks up the registered viewer path and starts it as a process with the target as its only
 * argument. If no viewer is registered, or starting it throws IOException, the failure is logged
 * as a warning and the target is handed to WindowsExplorer.open instead.
 */
package co.melnoria.plantview.local.components.io.jetstream;

import co.melnoria.components.sysprocess.SystemProcess;
import co.melnoria.plantview.local.components.browser.windows.WindowsExplorer;
import co.melnoria.plantview.local.components.io.registry.RegistryLookup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a JetStream model with the viewer registered in the registry ({@code jetstream.path}), or
 * with the program associated with the file when none is registered.
 */
public class JetStreamViewer {

	private static final Logger logger = LoggerFactory.getLogger(JetStreamViewer.class);

	public static final String JETSTREAM_PATH = "jetstream.path";

	private final SystemProcess systemProcess = new SystemProcess();

	public void explore(String target) {
		Optional<Path> viewer = RegistryLookup.program(JETSTREAM_PATH);
		if (viewer.isPresent()) {
			try {
				systemProcess.start(Arrays.asList(viewer.get().toString(), target));
				// The early return keeps a successful launch from also reaching the fallback.
				return;
			} catch (IOException x) {
				logger.warn("JetStream viewer {} failed on {}: {}", viewer.get(), target, x.getMessage());
			}
		}
		// Reached when no viewer is registered or its launch failed.
		WindowsExplorer.open(target);
	}
}
