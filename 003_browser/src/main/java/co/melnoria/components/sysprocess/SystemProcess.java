/*
 * Builds a ProcessBuilder from the command list, program first, and returns the running Process
 * right away; an IOException from start, such as for a missing program, reaches the caller.
 */
package co.melnoria.components.sysprocess;

import java.io.IOException;
import java.util.List;

/**
 * Starts an operating system process detached from the caller: its output is discarded and the
 * caller does not wait for it.
 */
public class SystemProcess {

	public Process start(List<String> command) throws IOException {
		return new ProcessBuilder(command)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
	}
}
