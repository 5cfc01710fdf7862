/*
 * Turns any exception thrown by a web controller into a redirect to an error page. The
 * client-abort case is dropped first. Every other error is logged, then mapped by its own type:
 * data access, transaction and SQL errors go to one page, and network errors to another. Project
 * and bucket lookup errors redirect to a page named by the exception, with context for that page
 * put in the flash map. Anything else goes to the generic error page.
 */
package co.melnoria.plantview.local.web.adivisor;

import co.melnoria.components.annotations.web.WebControllerAdvice;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.local.components.exceptions.BucketElementNotFoundException;
import co.melnoria.plantview.local.components.exceptions.ProjectMergedException;
import co.melnoria.plantview.local.components.exceptions.ProjectNotFoundException;

import java.sql.SQLException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;
import org.springframework.web.servlet.support.RequestContextUtils;

@WebControllerAdvice
public class WebControllerAdvisor {

	private static final Logger logger = LoggerFactory.getLogger(WebControllerAdvisor.class);

	@Autowired
	ApplicationEventPublisher publisher;

	@ExceptionHandler(Exception.class)
	public String genericError(Exception error, HttpServletRequest request) {

		// The class is matched by name, so no Tomcat class is needed at compile time. A client
		// that disconnected gets no view and nothing is logged.
		if (error.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException")) {
			return null;
		}

		logError(error, request);

		// These tests use the thrown exception only, not its causes. A data access error wrapped
		// in another exception takes the generic route.
		if (error instanceof SQLException || error instanceof DataAccessException
				|| error instanceof TransactionException) {
			return "redirect:/errors/errorDataAccess";
		} else {
			if (error instanceof ResourceAccessException || error instanceof NetworkAccessException) {
				return "redirect:/errors/errorNetwork";
			} else if (error instanceof NoSuchRequestHandlingMethodException) {
				return "redirect:/errors/error404";
			} else if (error instanceof ProjectMergedException) {
				ProjectMergedException mergedException = ProjectMergedException.class.cast(error);
				// The output flash map can be null outside a normal DispatcherServlet request, so
				// every write is guarded. The redirect happens either way.
				FlashMap outputFlashMap = RequestContextUtils.getOutputFlashMap(request);
				if (outputFlashMap != null) {
					outputFlashMap.put("merged", mergedException.getProjectMerged());
				}
				// The target page comes from the exception, so each project error can choose its
				// own page.
				return "redirect:/errors/".concat(mergedException.getErrorPage());
			} else if (error instanceof ProjectNotFoundException) {
				ProjectNotFoundException notFoundException = ProjectNotFoundException.class.cast(error);
				FlashMap outputFlashMap = RequestContextUtils.getOutputFlashMap(request);
				if (outputFlashMap != null) {
					addRequestURL(outputFlashMap, request);
				}
				return "redirect:/errors/".concat(notFoundException.getErrorPage());
			} else if (error instanceof BucketElementNotFoundException) {
				BucketElementNotFoundException notFoundException = BucketElementNotFoundException.class.cast(error);
				FlashMap outputFlashMap = RequestContextUtils.getOutputFlashMap(request);
				if (outputFlashMap != null) {
					// The bucket element id and the original URL are passed on, so the error page
					// can show what was missing.
					outputFlashMap.put("beid", notFoundException.getBucketElementId());
					addRequestURL(outputFlashMap, request);
				}
				return "redirect:/errors/".concat(notFoundException.getErrorPage());
			} else {
				return "redirect:/errors/error";
			}
		}
	}

	protected void logError(Throwable error, HttpServletRequest request) {
		String basicMessage = request.getRequestURI().concat(": ").concat(ThrowableUtils.prettyPrintShort(error));
		// These three expected lookup errors are logged without a stack trace to keep the log
		// short; all others include it.
		if (error instanceof ProjectNotFoundException || error instanceof ProjectMergedException
				|| error instanceof BucketElementNotFoundException) {
			logger.error(basicMessage);
		} else {
			logger.error(basicMessage, error);
		}
	}

	protected void addRequestURL(FlashMap outputFlashMap, HttpServletRequest request) {
		// Rebuilds the URL the user asked for. For example, URI "/projects/7" with query "tab=2"
		// becomes "/projects/7?tab=2", and with no query it stays "/projects/7".
		outputFlashMap.put("requestURL", request.getRequestURI().concat(
				Optional.ofNullable(request.getQueryString()).map(q -> "?".concat(q)).orElse("")));
	}
}
