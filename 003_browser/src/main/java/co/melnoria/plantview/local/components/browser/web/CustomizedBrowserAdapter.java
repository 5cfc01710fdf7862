/*
 * Starts a user-chosen executable as a process to open a URL. The command is built once in the
 * constructor as a one-element list. On each call the URL is either appended as its own argument
 * or substituted for {url} in each element. Launch failures are logged and rethrown as
 * BrowserExploreException with the command text.
 */
package co.melnoria.plantview.local.components.browser.web;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.sysprocess.SystemProcess;
import co.melnoria.plantview.local.components.browser.exceptions.BrowserExploreException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomizedBrowserAdapter implements BrowserAdapter {
	protected static final Logger logger = LoggerFactory.getLogger(CustomizedBrowserAdapter.class);
	private final static String URL_PLACEHOLDER = "{url}";
	/**
	 * Doubled quotes are MessageFormat escapes that print as single quotes around the error.
	 */
	private final static MessageFormat MSG_EXPLORE_ERROR = new MessageFormat("User defined browser error ''{0}''. Command: [{1}]");
	protected String executable;
	protected SystemProcess systemProcess = new SystemProcess();
	protected List<String> customCommand = new ArrayList<>();
	protected boolean appendURL = true;

	public CustomizedBrowserAdapter(String executable) {
		this.executable = executable;
		// If "{url}" appears anywhere in the executable string, the URL is substituted there
		// rather than appended.
		this.appendURL = !executable.contains(URL_PLACEHOLDER);
		this.customCommand = buildCommandArray(executable);
	}

	@Override
	public void explore(String url) {
		List<String> commandToRun = resolveCommandToRun(url);
		Throwable error = null;
		try {
			// Any Throwable, Errors included, is caught so it can be logged with the command
			// before being wrapped.
			systemProcess.start(commandToRun);
		} catch (Throwable t) {
			error = t;
		} finally {
			if (error != null) {
				String messageError = MSG_EXPLORE_ERROR.format(
					new Object[] { ThrowableUtils.prettyPrint(error), commandToString(commandToRun) }
				);
				logger.error(messageError);
				throw new BrowserExploreException(messageError, error);
			}
		}
	}

	protected List<String> resolveCommandToRun(String url) {
		List<String> commandToRun = null;
		if (appendURL) {
			commandToRun = new ArrayList<>(customCommand);
			commandToRun.add(url);
		} 
		else {
			commandToRun = customCommand.stream()
			.map(s -> s.replace(URL_PLACEHOLDER, url))
			.collect(Collectors.toList());
		}
		return commandToRun;
	}

	protected List<String> buildCommandArray(String executable) {
		List<String> list = new ArrayList<>();
		list.add(executable);
		return list;
	}
	
	/**
	 * Used only for error messages; elements are joined with single spaces and not quoted.
	 */
	protected String commandToString(List<String> c) {
		return c.stream().collect(Collectors.joining(" "));
	}

}
