/*
 * Finds decap.exe next to the registered ReCap program and runs it as a child process for two
 * jobs. listScenes runs in a fresh temporary folder, reads the printed scene ids and then deletes
 * the folder. convert runs in the caller's work folder and leaves both the .pvz and its log there.
 * Both go through run, which redirects output to files and waits for the process to end. Both turn
 * a non-zero exit into an IOException carrying the end of the log.
 */
package co.melnoria.plantview.local.components.recapconverter.io.decap;

import co.melnoria.plantview.local.components.io.autodesk.RecapWindowRegistry;
import co.melnoria.plantview.local.components.io.registry.RegistryLookup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * Runs the ReCap command-line converter {@code decap.exe}, found beside the ReCap program registered
 * in the registry ({@code recap.path}):
 * {@code decap.exe --list <project .rcp>} prints the scene ids of the project, one per line;
 * {@code decap.exe --export <project .rcp> <scene id> <output .pvz>} writes the scene as a .pvz
 * point cloud. Exit code 0 means success.
 */
public class DecapExecHandler {

	private static final Logger logger = LoggerFactory.getLogger(DecapExecHandler.class);

	public static final String DECAP_EXE = "decap.exe";

	/**
	 * Error messages include at most the last 2000 characters of a log.
	 */
	private static final int TAIL = 2000;

	public List<String> listScenes(Path rcp) throws IOException, InterruptedException {
		Path work = Files.createTempDirectory("decap-");
		try {
			Path out = work.resolve("scenes.txt");
			Path err = work.resolve("error.log");
			int code = run(Arrays.asList(decap().toString(), "--list", rcp.toAbsolutePath().toString()), work, out, err);
			if (code != 0) {
				throw new IOException("The converter ended with code " + code + tail(err));
			}
			List<String> scenes = new ArrayList<>();
			for (String line : Files.readAllLines(out, StandardCharsets.UTF_8)) {
				// Blank lines are dropped and each id is trimmed, so surrounding spaces never
				// reach the scene ids.
				if (!line.trim().isEmpty()) {
					scenes.add(line.trim());
				}
			}
			return scenes;
		} finally {
			// The temporary folder is removed even when the run fails or is interrupted.
			FileSystemUtils.deleteRecursively(work.toFile());
		}
	}

	/**
	 * Converts one scene into workFolder/pvzName and returns that file.
	 */
	public Path convert(Path rcp, String sceneId, Path workFolder, String pvzName) throws IOException, InterruptedException {
		Path pvz = workFolder.resolve(pvzName);
		// Standard output and error go to one log beside the output, for example "a.pvz.log".
		Path log = workFolder.resolve(pvzName + ".log");
		int code = run(Arrays.asList(decap().toString(), "--export", rcp.toAbsolutePath().toString(), sceneId, pvz.toAbsolutePath().toString()),
				workFolder, log, log);
		if (code != 0) {
			throw new IOException("The converter ended with code " + code + tail(log));
		}
		// A zero exit code is not enough on its own; a missing or empty file also counts as
		// failure.
		if (!Files.isRegularFile(pvz) || Files.size(pvz) == 0) {
			throw new IOException("The converter wrote no " + pvzName + tail(log));
		}
		return pvz;
	}

	private static Path decap() throws IOException {
		// The executable is looked up on every call. An empty registry lookup, or no decap.exe
		// beside ReCap, gives an IOException.
		return RegistryLookup.program(RecapWindowRegistry.RECAP_PATH)
				.map(recap -> recap.resolveSibling(DECAP_EXE))
				.filter(Files::isRegularFile)
				.orElseThrow(() -> new IOException("ReCap converter " + DECAP_EXE + " not found"));
	}

	/**
	 * Runs the command and waits for its end; out and err may be the same file.
	 */
	private static int run(List<String> command, Path dir, Path out, Path err) throws IOException, InterruptedException {
		logger.debug("run {}", command);
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(out.toFile());
		if (out.equals(err)) {
			// When both targets are the same file, error is merged into output, so only one
			// redirect writes to it.
			builder.redirectErrorStream(true);
		} else {
			builder.redirectError(err.toFile());
		}
		Process process = builder.start();
		try {
			return process.waitFor();
		} catch (InterruptedException x) {
			// On interrupt, for example a cancelled task future, the child process is destroyed
			// forcibly and the interrupt is rethrown.
			process.destroyForcibly();
			throw x;
		}
	}

	private static String tail(Path log) {
		try {
			String out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8).trim();
			// An empty log gives ""; otherwise the result is ": " plus the text, so a
			// 5000-character log contributes only its last 2000 characters.
			return out.isEmpty() ? "" : ": " + (out.length() > TAIL ? out.substring(out.length() - TAIL) : out);
		} catch (IOException x) {
			// An unreadable log adds nothing, so the caller's own message is still thrown.
			return "";
		}
	}
}
