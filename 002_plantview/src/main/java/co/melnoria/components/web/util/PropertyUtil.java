/*
 * Reads and writes bean properties through a Spring BeanWrapper made on each call. This allows
 * nested paths and Spring's type conversion on write. Both property setters act only when the path
 * is readable and writable and its current value is null or blank text.
 */
package co.melnoria.components.web.util;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Small helpers on bean properties (nested paths like {@code "location.alt"} allowed) and loose
 * values. A value is empty when it is null or a string without text.
 */
public final class PropertyUtil {

	private PropertyUtil() {
	}

	public static String nullIfEmpty(String value) {
		// Blank text counts as empty, e.g. "  " gives null, while " a " is returned unchanged,
		// spaces included.
		return isEmpty(value) ? null : value;
	}

	/** Sets the property to null when it holds an empty value. */
	public static void nullIfEmpty(Object bean, String property) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		// A missing or read-only property is skipped rather than raising a bean exception.
		if (accessible(wrapper, property) && isEmpty(wrapper.getPropertyValue(property))) {
			wrapper.setPropertyValue(property, null);
		}
	}

	/**
	 * Sets the property to the default when it holds an empty value. Nothing happens when an
	 * object on the nested path is null.
	 */
	public static void defaultIfNullOrEmpty(Object bean, String property, Object defaultValue) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		if (accessible(wrapper, property) && isEmpty(wrapper.getPropertyValue(property))) {
			// The default goes through the wrapper's type conversion, e.g. the String "5" for an
			// Integer property.
			wrapper.setPropertyValue(property, defaultValue);
		}
	}

	/** True for Boolean.TRUE and for a text equal to "true" ignoring case and spaces. */
	public static boolean parseBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// trim lets " true " count. Any other text, and any other object whose text is not "true",
		// gives false.
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	private static boolean accessible(BeanWrapper wrapper, String property) {
		return wrapper.isReadableProperty(property) && wrapper.isWritableProperty(property);
	}

	private static boolean isEmpty(Object value) {
		// Only CharSequence values can be blank, so an empty collection or the number 0 counts as
		// present.
		return value == null || (value instanceof CharSequence && value.toString().trim().isEmpty());
	}

}
