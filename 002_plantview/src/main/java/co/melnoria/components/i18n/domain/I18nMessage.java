/*
 * Serializable bean with a composite id made of code and language; the message text is the value
 * stored for that pair.
 */
package co.melnoria.components.i18n.domain;

import java.io.Serializable;

/**
 * A message text stored in the database, keyed by message code and language.
 */
public class I18nMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Composite key of one message: e.g. code "save" with the languages "en" and "fr" gives two
	 * separate messages.
	 */
	public static class I18nMessageId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String code;
		private String language;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getLanguage() {
			return language;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

	}

	private I18nMessageId id;
	private String message;

	public I18nMessageId getId() {
		return id;
	}

	public void setId(I18nMessageId id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
