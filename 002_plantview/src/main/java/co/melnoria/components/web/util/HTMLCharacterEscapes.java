/*
 * A Jackson escape table, built once per instance from the standard JSON table with five more
 * ASCII characters marked for generic escaping. The generator reads this table through
 * getEscapeCodesForAscii.
 */
package co.melnoria.components.web.util;

import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;

/**
 * Jackson escapes that also write the HTML-sensitive characters {@code < > & ' "} as
 * {@code \\uXXXX}, so JSON can be embedded in a page safely.
 */
public class HTMLCharacterEscapes extends CharacterEscapes {

	private static final long serialVersionUID = 1L;

	private final int[] asciiEscapes;

	public HTMLCharacterEscapes() {
		int[] escapes = CharacterEscapes.standardAsciiEscapesForJSON();
		escapes['<'] = CharacterEscapes.ESCAPE_STANDARD;
		escapes['>'] = CharacterEscapes.ESCAPE_STANDARD;
		escapes['&'] = CharacterEscapes.ESCAPE_STANDARD;
		escapes['\''] = CharacterEscapes.ESCAPE_STANDARD;
		escapes['"'] = CharacterEscapes.ESCAPE_STANDARD;
		asciiEscapes = escapes;
	}

	@Override
	public int[] getEscapeCodesForAscii() {
		return asciiEscapes;
	}

	@Override
	public SerializableString getEscapeSequence(int ch) {
		// No entry uses ESCAPE_CUSTOM, so no custom sequence is supplied; null leaves every
		// character to the generator's own handling.
		return null;
	}

}
