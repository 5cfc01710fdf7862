/*
 * Thin wrapper over the Spring MessageSource; the locale comes from the thread state that
 * LanguageAdapterFilter sets.
 */
package co.melnoria.components.i18n;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Resolves message keys in the locale of the current thread ({@link LocaleContextHolder}). A key
 * without a message resolves to the key itself.
 */
@Component
public class I18nMessages {

	@Autowired
	private transient MessageSource messageSource;

	public String getMessage(String code) {
		return getMessage(code, (Object[]) null);
	}

	public String getMessage(String code, Object... args) {
		// When no locale is bound to the thread, LocaleContextHolder falls back to the JVM default
		// locale.
		return messageSource.getMessage(code, args, code, LocaleContextHolder.getLocale());
	}

}
