package co.melnoria.plantview.swingx;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>DesktopHelper</code> is basically Singleton helper class that explicitly delegates to Java
 * 6's new Desktop API to perform native desktop operations that don't
 * depend on any other application.
 * @see java.awt.Desktop#getDesktop() 
 */
public class DesktopHelper {
	private static final Logger logger = LoggerFactory.getLogger(DesktopHelper.class);
	/*
	 * The singleton instance.
	 */
	private static final DesktopHelper INSTANCE = new DesktopHelper();
	/**
	 * Stays null when Desktop is unsupported. In that case every action flag stays false.
	 */
	private Desktop desktop;

	//Supported Actions are...
	private boolean actionBrowse = false;
	private boolean actionMail = false;
	private boolean actionOpen = false;
	private boolean actionEdit = false;
	private boolean actionPrint = false;
	
	/**
	 * Returns true if Desktop.Action.BROWSE is supported.
	 * @return true if Desktop.Action.BROWSE is supported.
	 */
	public boolean hasActionBrowse() {
		return actionBrowse;
	}


	/**
	 * Returns true if Desktop.Action.MAIL is supported.
	 * @return true if Desktop.Action.MAIL is supported.
	 */
	public boolean hasActionMail() {
		return actionMail;
	}

	/**
	 * Returns true if Desktop.Action.OPEN is supported.
	 * @return true if Desktop.Action.OPEN is supported.
	 */
	public boolean hasActionOpen() {
		return actionOpen;
	}

	/**
	 * Returns true if Desktop.Action.EDIT is supported.
	 * @return true if Desktop.Action.EDIT is supported.
	 */
	public boolean hasActionEdit() {
		return actionEdit;
	}

	/**
	 * Returns true if Desktop.Action.PRINT is supported.
	 * @return true if Desktop.Action.PRINT is supported.
	 */
	public boolean hasActionPrint() {
		return actionPrint;
	}

	/**
	 * Delegates to Java 6's new Desktop API to perform native desktop operations
	 * that don't depend on any other application.
	 * @param action
	 * @param fileName
	 * @see java.awt.Desktop#getDesktop()
	 */
	public void launchDefaultApplication(Desktop.Action action, String fileName) {
		File file = new File(fileName);
		try {
			// Only OPEN, EDIT and PRINT act here. BROWSE and MAIL take a URI and go through
			// launchBrowser and launchMail.
			switch (action) {
				case OPEN:
					// A relative file name is resolved against the working directory.
					desktop.open(file);
					break;
				case EDIT:
					desktop.edit(file);
					break;
				case PRINT:
					desktop.print(file);
					break;
				default:
					break;
			}	
		} catch (IOException ioe) {
			logger.error("Cannot perform the given operation " + action + " on " + file, ioe);
		}
	}

	/**
	 * Delegates to Java 6's new Desktop API to perform native desktop mail
	 * operation that don't depend on any other application.
	 * @see java.awt.Desktop#getDesktop()
	 */
	public void launchMail(String mailTo) {
		URI uriMailTo = null;
		// Catches Exception because the URI constructor and the Desktop calls can also throw
		// unchecked exceptions.
		try {
			// An empty address opens a blank compose window.
			if (mailTo.length() > 0) {
				uriMailTo = new URI("mailto", mailTo, null);
				desktop.mail(uriMailTo);
			} else {
				desktop.mail();
			}
		} catch (Exception ioe) {
			logger.error("Error launching mail application", ioe);
		}
	}

	/**
	 * Delegates to Java 6's new Desktop API to perform native desktop browse
	 * operation that don't depend on any other application.
	 * @param uriPath
	 * @see java.awt.Desktop#getDesktop()
	 */
	public void launchBrowser(String uriPath) {
		URI uri = null;
		try {
			// The single-argument constructor does not quote, so a space in uriPath raises
			// URISyntaxException.
			uri = new URI(uriPath);
			desktop.browse(uri);
		} catch (IOException ioe) {
			logger.error("The system cannot find the " + uri + " file specified", ioe);
		} catch (URISyntaxException use) {
			logger.error("Illegal character in path", use);
		}
	}

	public static DesktopHelper instance() {
		return INSTANCE;
	}

	private DesktopHelper() {
		// Runs once, when the class is loaded, so the capability flags are fixed from then on.
		if (Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
			enableSupportedActions();
		}
	}

	private void enableSupportedActions() {
		if (desktop.isSupported(Desktop.Action.BROWSE)) {
			actionBrowse = true;
		}

		if (desktop.isSupported(Desktop.Action.MAIL)) {
			actionMail = true;
		}

		if (desktop.isSupported(Desktop.Action.OPEN)) {
			actionOpen = true;
		}
		if (desktop.isSupported(Desktop.Action.EDIT)) {
			actionEdit = true;
		}
		if (desktop.isSupported(Desktop.Action.PRINT)) {
			actionPrint = true;
		}
	}

}
