/*
 * Static helpers that turn project and data-movement exceptions into messages users can read, and
 * that map offline network states to a NetworkAccessException. A project exception is first sorted
 * by type. Import and export failures go to decodeDataMoveException, and any exception with a
 * DataAccessException in its cause chain gets a generic localized message; its full trace goes to
 * the log.
 */
package co.melnoria.plantview.local.util;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.exceptions.ProjectExportException;
import co.melnoria.plantview.local.components.exceptions.ProjectImportException;
import co.melnoria.plantview.local.components.exceptions.ProjectStateChangedException;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;
import co.melnoria.projects.data.movement.exception.DuplicateHotspotImportException;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public class Utils {

	private static final Logger logger = LoggerFactory.getLogger(Utils.class);
	
	/**
	 * Puts the decoded message into a danger alert under the flash attribute "alert_message", so
	 * it appears on the page after the redirect.
	 */
	public static void decodeProjectExceptionMessage(LocalMessages messages, ProjectMerged project,
			RedirectAttributes redirectAttributes, ProjectException x) {
		String message = decodeProjectExceptionMessage(messages, project, x);
		redirectAttributes.addFlashAttribute("alert_message",
				AlertTag.AlertMessageFactory.danger(message));
	}
	
	public static String decodeProjectExceptionMessage(LocalMessages messages, ProjectMerged project,
			ProjectException x) {
		// A state change is checked first, so it keeps its own message even when a data access
		// exception is among its causes.
		if (x instanceof ProjectStateChangedException) {
			ProjectStateChangedException changeException = (ProjectStateChangedException) x;
			if (changeException.getMessage() == null) {
				// With no message, the localized text uses the project name. If project is null,
				// an empty string is used instead.
				return messages.projectStateChangedError(Optional.ofNullable(project).map(ProjectMerged::getName).orElse(""));
			}else {
				return changeException.getMessage();
			}

		} else if (x instanceof ProjectImportException || x instanceof ProjectExportException) {
			// Import and export errors are handled before the general cause check, so duplicate
			// hotspots and deadlocks get their own messages.
			return decodeDataMoveException(messages, x);
		} else if (ThrowableUtils.isInstanceOfCause(x, DataAccessException.class)) {
			return sqlExceptionMessage(messages, x);
		} else {
			// Any other project exception shows its own message unchanged, which may be null.
			return x.getMessage();
		}
	}

	public static String decodeDataMoveException(LocalMessages messages, Throwable error) {
		// The search starts at the cause rather than at error itself, so only a nested
		// duplicate-hotspot exception is found.
		DuplicateHotspotImportException duplicateHotspots = ThrowableUtils.findInstanceOfCause(error.getCause(),
				DuplicateHotspotImportException.class);
		if (duplicateHotspots != null) {
			return messages.getMessage("lbl.project.package.dialog.duplicate_message",
					new Object[] { duplicateHotspots.getMessage() });
		} else if (ThrowableUtils.isInstanceOfCause(error, DeadlockLoserDataAccessException.class)) {
			// Checked before the general DataAccessException branch because a deadlock loser is
			// also a data access exception and would otherwise get the generic text.
			return messages.getMessage("msg.error.data.deadlock");
		} else if (ThrowableUtils.isInstanceOfCause(error, DataAccessException.class)) {
			return sqlExceptionMessage(messages, error);
		} else {
			return error.getMessage();
		}
	}
	
	private static String sqlExceptionMessage(LocalMessages messages, Throwable x) {
		// The full stack trace is only logged here; the user gets just the header and body
		// messages joined by a space.
		logger.error("", x);
		return messages.getMessage("msg.error.data.access.header").concat(" ")
				.concat(messages.getMessage("msg.error.data.access.body"));
	}

    public static void handleNetworkAccessException(NetworkStatus networkStatus) {
        // Always throws. The message is null when the status is not one of the three offline
        // cases, or when it has no message.
        throw new NetworkAccessException(resolveNetworkOfflineMessage(networkStatus).orElse(null));
    }

    public static Optional<String> resolveNetworkOfflineMessage(NetworkStatus networkStatus) {
        // Credentials, license and client-session offline states all count as offline; every other
        // status gives an empty Optional.
        if (networkStatus.isOfflineCredentials() || networkStatus.isOfflineLicense()
                || networkStatus.isOfflineClientSession())
            return Optional.ofNullable(networkStatus.message());
        else
            return Optional.empty();
    }
}
