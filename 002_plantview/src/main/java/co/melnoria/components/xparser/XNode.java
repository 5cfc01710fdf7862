/*
 * Wraps one DOM element and reads typed attribute values from it. The constructor is
 * package-private, so only code in this package creates instances.
 */
package co.melnoria.components.xparser;

import org.w3c.dom.Element;

/**
 * An element of a parsed XML document.
 */
public class XNode {

	private final Element element;

	XNode(Element element) {
		this.element = element;
	}

	/**
	 * The attribute as an integer; def when the attribute is missing or blank.
	 */
	public int getIntAttribute(String name, int def) {
		// DOM getAttribute gives an empty string for a missing attribute, which the blank check
		// below turns into def.
		String value = element.getAttribute(name);
		if (value == null || value.trim().isEmpty()) {
			return def;
		}
		try {
			// Surrounding spaces are ignored, e.g. " 42 " gives 42, while "4.2" raises
			// ParserException.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ParserException("Attribute " + name + " is not an integer: " + value, e);
		}
	}
}
