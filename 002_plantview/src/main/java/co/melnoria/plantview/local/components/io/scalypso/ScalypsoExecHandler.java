/*
 * Launches the configured Scalypso program with the project path and the scan name as separate
 * arguments. It asks RegistryLookup for the program location on every call, so a changed setting
 * applies at once. The boolean result tells only whether the process could be started.
 */
package co.melnoria.plantview.local.components.io.scalypso;

import co.melnoria.components.sysprocess.SystemProcess;
import co.melnoria.plantview.local.components.io.registry.RegistryLookup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Starts the Scalypso viewer (or modeler) registered in the registry ({@code scalypso.viewer.path},
 * {@code scalypso.modeler.path}) as {@code <program> <syoprj path> <syo>}.
 */
@Component
public class ScalypsoExecHandler {

	private static final Logger logger = LoggerFactory.getLogger(ScalypsoExecHandler.class);

	public static final String VIEWER_PATH = "scalypso.viewer.path";
	public static final String MODELER_PATH = "scalypso.modeler.path";

	/**
	 * A Spring component is a singleton by default, so all launches share this one SystemProcess.
	 */
	private final SystemProcess systemProcess = new SystemProcess();

	/** False when the program is not installed or cannot be started. */
	public boolean runViewer(String syoprjPath, String syo, boolean useModeler) {
		// A missing key, a blank value, or a path that is not an existing file all mean the
		// program is treated as not installed.
		Optional<Path> program = RegistryLookup.program(useModeler ? MODELER_PATH : VIEWER_PATH);
		if (!program.isPresent()) {
			return false;
		}
		try {
			// Arguments are passed as a list, so spaces inside the paths need no quoting.
			systemProcess.start(Arrays.asList(program.get().toString(), syoprjPath, syo));
			return true;
		} catch (IOException x) {
			logger.warn("Scalypso {} failed on {} {}: {}", program.get(), syoprjPath, syo, x.getMessage());
			return false;
		}
	}
}
