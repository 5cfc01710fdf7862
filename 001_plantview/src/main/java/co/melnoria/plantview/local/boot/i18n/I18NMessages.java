/*
 * Turns fixed message keys into text for the current thread's locale, as held by
 * LocaleContextHolder, by asking the injected MessageSource. Each named accessor passes one key,
 * and some also pass a URL or other text to fill the message's placeholders. A missing key never
 * fails the lookup, because the key itself is given as the default message.
 */
package co.melnoria.plantview.local.boot.i18n;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * 
 * Centralized methods to obtain messages using i18n
 *
 */
@Component
public class I18NMessages {
	
	@Autowired
	MessageSource messageSource;
	
	public String applicationName() {
		return getMessage("application.name");
	}
	
	public String trayTooltip() {
		return getMessage("tray.tooltip");
	}
	
	public String trayTooltipDev(String url) {
		return getMessage("tray.tooltip.dev", url);
	}
	
	public String trayTooltipClosing() {
		return getMessage("tray.tooltip.closing");
	}
	
	public String trayPopupOpen() {
		return getMessage("tray.popup.open");
	}
	
	public String trayPopupOpenTooltip(String url) {
		return getMessage("tray.popup.open.tooltip", url);
	}
	
	public String trayPopupCopy() {
		return getMessage("tray.popup.copy");
	}
	
	public String trayPopupCopyTooltip(String url) {
		return getMessage("tray.popup.copy.tooltip", url);
	}
	
	public String trayPopupExit() {
		return getMessage("tray.popup.exit");
	}
	
	public String trayPopupExitTooltip() {
		return getMessage("tray.popup.exit.tooltip");
	}
	
	public String trayMessagePlantviewOn_Caption() {
		return getMessage("tray.message.plantview_on.caption");
	}
	
	public String trayMessagePlantviewOn(String plantviewUrl) {
		return getMessage("tray.message.plantview_on", plantviewUrl);
	}
	
	public String frameTitle() {
		return getMessage("frame.title");
	}

	public String splashscreenMessage(String additional) {
		return getMessage("splashscreen.message", additional);
	}
	
	public String splashscreenLoadingCore() {
		// The loading-core text is resolved first and then inserted as the argument of the general
		// splashscreen message.
		return splashscreenMessage(getMessage("splashscreen.loading.core"));
	}
	
	public String menuFile() {
		return getMessage("menu.file");
	}
	
	public String menuFileExit() {
		return getMessage("menu.file.exit");
	}
	
	public String bootError() {
		return getMessage("boot.error");
	}
	
	public String dbError() {
		return getMessage("embedded.database.error");
	}
	
	public String serverError() {
		return getMessage("embedded.server.error");
	}
	
	public String browserError() {
		return getMessage("browser.error.explore");
	}
	
	public MessageSource getMessageSource() {
		return messageSource;
	}

	/**
	 * A call with only a code resolves to this overload rather than the varargs one, so null
	 * arguments are passed.
	 */
	public String getMessage(String code) {
		// The third argument is the default message, so an unknown code comes back unchanged
		// instead of throwing.
		return messageSource.getMessage(code, null, code, LocaleContextHolder.getLocale());
	}
	
	public String getMessage(String code, Object...args) {
		return messageSource.getMessage(code, args, code, LocaleContextHolder.getLocale());
	}
}
