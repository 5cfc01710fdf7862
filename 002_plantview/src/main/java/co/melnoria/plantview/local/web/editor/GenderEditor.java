/*
 * Property editor that turns a null or empty submitted string into a null bound value.
 */
package co.melnoria.plantview.local.web.editor;

import java.beans.PropertyEditorSupport;

public class GenderEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (text == null || text.isEmpty()) {
            setValue(null);
            return;
        }
    }

}
