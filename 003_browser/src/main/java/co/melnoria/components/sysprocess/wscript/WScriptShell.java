/*
 * Puts the fixed executable in front of each run's arguments and starts the result through
 * SystemProcess, turning a start failure into an UncheckedIOException so run declares no checked
 * exception.
 */
package co.melnoria.components.sysprocess.wscript;

import co.melnoria.components.sysprocess.SystemProcess;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a shell program (explorer.exe, iexplore.exe, control.exe, ...) with arguments, as the Windows
 * shell's Run does: the program is looked up on the PATH and started without waiting for it.
 */
public class WScriptShell {

	private final String executable;
	private final SystemProcess systemProcess = new SystemProcess();

	private WScriptShell(String executable) {
		this.executable = executable;
	}

	public static WScriptShell executor(String executable) {
		return new WScriptShell(executable);
	}

	public void run(String... arguments) {
		List<String> command = new ArrayList<>();
		// The executable goes first because ProcessBuilder treats the list's first entry as the
		// program: run("/select,", path) on explorer.exe gives [explorer.exe, /select,, path].
		command.add(executable);
		command.addAll(Arrays.asList(arguments));
		try {
			systemProcess.start(command);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
