/*
 * Writes an alert box into the page from an AlertMessage set as the tag's message attribute.
 * AlertMessage is immutable and serializable so it can be stored between requests.
 * AlertMessageFactory gives one shorthand per kind, and doTag turns the message's kind into the
 * box's CSS class.
 */
package co.melnoria.plantview.taglibs.smartadmin.tags.general;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.web.util.HtmlUtils;

/**
 * Renders an {@link AlertMessage} as a dismissable SmartAdmin alert box; renders nothing without a
 * message. Usage: {@code <sa:alert message="${alert_message}"/>}.
 */
public class AlertTag extends SimpleTagSupport {

	/** A message and its kind, kept in flash attributes and so in the HTTP session. */
	public static class AlertMessage implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The constant names are lower case because doTag writes them straight into the CSS class.
		 * For example, danger becomes alert-danger.
		 */
		public enum Type {
			success, info, warning, danger
		}

		private final Type type;
		private final String message;

		public AlertMessage(Type type, String message) {
			this.type = type;
			this.message = message;
		}

		public Type getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return "AlertMessage [type=" + type + ", message=" + message + "]";
		}

	}

	/**
	 * Static shorthands only: the private constructor keeps the class from being instantiated.
	 */
	public static final class AlertMessageFactory {

		private AlertMessageFactory() {
		}

		public static AlertMessage success(String message) {
			return new AlertMessage(AlertMessage.Type.success, message);
		}

		public static AlertMessage info(String message) {
			return new AlertMessage(AlertMessage.Type.info, message);
		}

		public static AlertMessage warning(String message) {
			return new AlertMessage(AlertMessage.Type.warning, message);
		}

		public static AlertMessage danger(String message) {
			return new AlertMessage(AlertMessage.Type.danger, message);
		}

	}

	private AlertMessage message;

	public void setMessage(AlertMessage message) {
		this.message = message;
	}

	@Override
	public void doTag() throws JspException, IOException {
		// Nothing is written when there is no message object or its text is null. An empty string
		// still renders an empty box.
		if (message == null || message.getMessage() == null) {
			return;
		}
		// The text is HTML-escaped, so markup inside a message shows as literal text and cannot
		// break the surrounding div.
		getJspContext().getOut().write("<div class=\"alert alert-" + message.getType() + " fade in\">"
				+ "<button class=\"close\" data-dismiss=\"alert\">&times;</button>"
				+ HtmlUtils.htmlEscape(message.getMessage()) + "</div>");
	}

}
