/*
 * Sets button and menu texts that may mark a keyboard mnemonic in the text, and builds menus and
 * menu items from such texts.
 */
package co.melnoria.plantview.swingx;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Texts with an '&amp;' before a letter: the letter becomes the mnemonic and the '&amp;' is not shown.
 */
public class MnemonicHelper {

	public static void configureTextAndMnemonic(AbstractButton button, String text) {
		int amp = text.indexOf('&');
		// A character must follow the '&', and only the first '&' counts. "Save &as" gives the
		// text "Save as", mnemonic 'A' and underline index 5, while "Fix&" is shown unchanged.
		if (amp > -1 && amp < text.length() - 1) {
			String plain = text.substring(0, amp) + text.substring(amp + 1);
			button.setText(plain);
			button.setMnemonic(Character.toUpperCase(plain.charAt(amp)));
			button.setDisplayedMnemonicIndex(amp);
		} else {
			button.setText(text);
		}
	}

	public static JMenu createMenu(String text) {
		JMenu menu = new JMenu();
		configureTextAndMnemonic(menu, text);
		return menu;
	}

	public static JMenuItem createMenuItem(JMenu menu, String text) {
		JMenuItem item = new JMenuItem();
		configureTextAndMnemonic(item, text);
		menu.add(item);
		return item;
	}
}
