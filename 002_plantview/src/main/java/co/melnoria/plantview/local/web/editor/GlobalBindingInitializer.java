/*
 * Controller advice whose init-binder method runs for each data binder, so every bound Date field
 * goes through the datepicker editor and every String field is trimmed.
 */
package co.melnoria.plantview.local.web.editor;

import co.melnoria.components.annotations.web.WebControllerAdvice;

import java.util.Date;

import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.context.request.WebRequest;

@WebControllerAdvice
public class GlobalBindingInitializer {

    @InitBinder
    public void registerCustomEditors(WebDataBinder binder, WebRequest request) {
        // Registers a PropertyEditor for all fields with type Date
        binder.registerCustomEditor(Date.class, new JquiDatepickerEditor());
        // With true, a string that is empty after trimming binds as null instead of an empty
        // string.
        binder.registerCustomEditor(String.class, new StringTrimmerEditor(true));
    }
}
