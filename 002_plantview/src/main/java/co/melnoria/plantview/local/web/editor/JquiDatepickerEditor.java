/*
 * Parses a submitted date string into a Date using a day-first pattern chosen from the current
 * request locale, and binds null for empty input.
 */
package co.melnoria.plantview.local.web.editor;

import java.beans.PropertyEditorSupport;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.springframework.context.i18n.LocaleContextHolder;

public class JquiDatepickerEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (text == null || text.isEmpty()) {
            setValue(null);
            return;
        }
        String pattern = getDatePattern();
        final SimpleDateFormat SDF = new SimpleDateFormat(pattern);
        // A new formatter is built per call; non-lenient parsing rejects out-of-range fields, e.g.
        // a day of 32, instead of rolling them into the next month.
        SDF.setLenient(false);
        try {
            setValue(SDF.parse(text));
        } catch (ParseException e) {
            // The rejected text becomes the message, so the binder reports it as a conversion
            // failure.
            throw new IllegalArgumentException(text, e);
        }
    }

    private String getDatePattern() {
        String locale = LocaleContextHolder.getLocale().toString();
        String format = "";
        // Only de_DE gets dots; any other locale, e.g. fr_FR, falls to the dd/MM/yyyy default.
        switch (locale) {
            case "en_GB":
                format = "dd/MM/yyyy";
                break;
            case "de_DE":
                format = "dd.MM.yyyy";
                break;
            case "it_IT":
                format = "dd/MM/yyyy";
                break;
            default:
                format = "dd/MM/yyyy";
        }
        return format;
    }
}
