/*
 * Static helpers for building Swing components and switching them on, off, read-only or
 * read-write. A document filter turns typed and pasted text to upper case. The panel walkers
 * recurse into nested JPanels and skip any component whose class matches an ignore class; the
 * toolbar walkers only visit direct children. Where a setter is not on every Component, it is
 * reached by reflection through discover and invoke. Label, menu item and toolbar button builders
 * get their text from Application's resource lookup, and add the new component to the given menu
 * or toolbar before returning it.
 */
package co.melnoria.plantview.swingx;

import co.melnoria.plantview.swingx.appl.Application;

import java.awt.Component;
import java.awt.Cursor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class SwingUtils {

    /**
     * Shared zero-length array, passed as the varargs parameters when a tooltip key takes no
     * arguments.
     */
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static Cursor defCursor = Cursor.getDefaultCursor();
    public static Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    /*-------------------------------------------------[ DocumentFilter ]---------------------------------------------------*/

    public static JTextField forceUpperCase(JTextField textField) {
        ((AbstractDocument) textField.getDocument()).setDocumentFilter(getUpperCaseFilter());
        // The field is returned so the call can be chained. The cast above needs an
        // AbstractDocument, which the default PlainDocument of a JTextField is.
        return textField;
    }

    /**
     * Each call builds a new filter. It rewrites text on its way into the document, so typing and
     * pasting both store upper case: "abc1" is stored as "ABC1".
     */
    public static DocumentFilter getUpperCaseFilter() {
        return new DocumentFilter() {

            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                fb.insertString(offset, text.toUpperCase(), attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                // replace may receive null text when a selection is only removed, so null is
                // passed through unchanged.
                fb.replace(offset, length, text == null ? null : text.toUpperCase(), attrs);
            }
        };
    }



    /*-------------------------------------------------[ Panel Enable/Disable ]---------------------------------------------------*/

    public static void disableToolBar(JToolBar panel, Class<?>... classesToIgnore) {
        // No recursion here. Every Component has a public setEnabled(boolean), so the reflective
        // lookup finds it for each child that is not ignored.
        for (Component component : panel.getComponents()) {
            if (!ignoreClasses(component, classesToIgnore)) {
                Method m = discover(component, "setEnabled", boolean.class);
                invoke(m, component, new Object[]{false});
            }
        }
    }

    public static void enableToolBar(JToolBar panel, Class<?>... classesToIgnore) {
        for (Component component : panel.getComponents()) {
            if (!ignoreClasses(component, classesToIgnore)) {
                Method m = discover(component, "setEnabled", boolean.class);
                invoke(m, component, new Object[]{true});
            }
        }
    }

    /**
     * Nested JPanels are recursed into before the ignore check, so a JPanel listed in
     * classesToIgnore is still descended. Children without a public setEditable(boolean), such as
     * a JLabel or JButton, get a null method and are left unchanged.
     */
    public static void roChildren(JPanel panel, Class<?>... classesToIgnore) {
        for (Component component : panel.getComponents()) {
            if (component instanceof JPanel) {
                roChildren((JPanel) component, classesToIgnore);
            } else if (!ignoreClasses(component, classesToIgnore)) {
                Method m = discover(component, "setEditable", boolean.class);
                invoke(m, component, new Object[]{false});
            }
        }
    }

    public static void rwChildren(JPanel panel, Class<?>... classesToIgnore) {
        for (Component component : panel.getComponents()) {
            if (component instanceof JPanel) {
                rwChildren((JPanel) component, classesToIgnore);
            } else if (!ignoreClasses(component, classesToIgnore)) {
                Method m = discover(component, "setEditable", boolean.class);
                invoke(m, component, new Object[]{true});
            }
        }
    }

    /**
     * getMethod finds public methods, inherited ones included, that take exactly one parameter of
     * the given type; boolean.class matches setEditable(boolean), where Boolean.class would not.
     * Any lookup failure yields null instead of an exception.
     */
    public static Method discover(Object o, String method, Class<?> signature) {
        Method m = null;
        try {
            m = o.getClass().getMethod(method, signature);
        } catch (Exception e) {
        }
        return m;
    }

    /**
     * A null method, which discover returns when nothing matched, makes this a no-op. Exceptions
     * from the call itself are caught here, so callers never see them.
     */
    public static void invoke(Method m, Object o, Object[] signature) {
        if (m == null) {
            return;
        }
        try {
            m.invoke(o, signature);
        } catch (Exception e) {
        }
    }

    /**
     * setEnabled is called directly because every Component has it. The JPanels themselves are not
     * disabled, only the leaves below them.
     */
    public static void disableChildren(JPanel panel, Class<?>... classesToIgnore) {
        for (Component component : panel.getComponents()) {
            if (component instanceof JPanel) {
                disableChildren((JPanel) component, classesToIgnore);
            } else if (!ignoreClasses(component, classesToIgnore)) {
                component.setEnabled(false);
            }
        }
    }

    public static void enableChildren(JPanel panel, Class<?>... classesToIgnore) {
        for (Component component : panel.getComponents()) {
            if (component instanceof JPanel) {
                enableChildren((JPanel) component, classesToIgnore);
            } else if (!ignoreClasses(component, classesToIgnore)) {
                component.setEnabled(true);
            }
        }
    }

    /**
     * True when o is an instance of any listed class. A null or empty array ignores nothing.
     */
    private static boolean ignoreClasses(Object o, Class<?>... classes) {
        if (classes != null) {
            for (Class<?> c : classes) {
                if (ignoreClass(o, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean ignoreClass(Object o, Class<?> c) {
        // isAssignableFrom also matches subclasses, so ignoring JTextField skips a JPasswordField
        // too.
        return c.isAssignableFrom(o.getClass());
    }


    /*----------------------------------------------[ Spinner Model ]-------------------------------------------------*/

    public static double getDouble(JSpinner spinner) {
        return getSpinnerModel(spinner).getNumber().doubleValue();
    }

    public static int getInt(JSpinner spinner) {
        // intValue truncates toward zero: a value of 2.7 gives 2, and -2.7 gives -2.
        return getSpinnerModel(spinner).getNumber().intValue();
    }

    /**
     * The cast throws ClassCastException when the spinner holds another model, such as a list or
     * date model.
     */
    public static SpinnerNumberModel getSpinnerModel(JSpinner spinner) {
        return (SpinnerNumberModel) spinner.getModel();
    }

    /*-------------------------------------------------[ Throwable ]---------------------------------------------------*/

    public static String getStackTrace(final Throwable aThrowable) {
        // The trace, including any "Caused by" chain, is printed into an in-memory StringWriter
        // and returned as text.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }



    /*-------------------------------------------------[ Build Label ]---------------------------------------------------*/

    public static JLabel buildLabel(String key) {
        // The shorter overloads all pass to the four-argument form. Alignment defaults to
        // JLabel.RIGHT and the message parameters to null.
        return buildLabel(null, JLabel.RIGHT, key, null);
    }

    public static JLabel buildLabel(JComponent component, String key) {
        return buildLabel(component, JLabel.RIGHT, key, null);
    }

    public static JLabel buildLabel(JComponent component, String key, Object[] parms) {
        return buildLabel(component, JLabel.RIGHT, key, parms);
    }

    public static JLabel buildLabel(JComponent component, String key, int position) {
        return buildLabel(component, position, key, null);
    }

    public static JLabel buildLabel(String key, int position) {
        return buildLabel(null, position, key, null);
    }

    public static JLabel buildLabel(JComponent component, int position, String key, Object[] parms) {
        // When a component is given, setLabelFor ties the label to it, so the label's mnemonic
        // moves focus to that component.
        JLabel label = new JLabel(Application.getResourceAsString(key, parms), position);
        if (component != null) {
            label.setLabelFor(component);
        }
        return label;
    }


    /*-------------------------------------------------[ Menu ]---------------------------------------------------*/

    public static JMenuItem createMenuItem(JMenu menu, String key, Action action) {
        JMenuItem mi;
        if (action != null) {
            mi = new JMenuItem(action);
        } else {
            mi = new JMenuItem();
        }
        // The item is built from the Action first. Then MnemonicHelper gets the resolved text for
        // the key, and the item is appended at the end of the menu.
        MnemonicHelper.configureTextAndMnemonic(mi, Application.getResourceAsString(key));
        menu.add(mi);
        return mi;
    }

    public static JButton createToolBarButton(JToolBar toolBar, Action action, String tooltipKey) {
        return createToolBarButton(toolBar, action, tooltipKey, SwingUtils.EMPTY_OBJECT_ARRAY);
    }

    public static JButton createToolBarButton(JToolBar toolBar, Action action, String tooltipKey, Object... params) {
        JButton jb;
        if (action != null) {
            jb = new JButton(action);
        } else {
            jb = new JButton();
        }
        if (tooltipKey != null) {
            // Every '&' is removed from the resolved text, so "&Save file" shows as "Save file".
            // With a null key no tooltip is set here.
            jb.setToolTipText(Application.getResourceAsString(tooltipKey, params).replace("&", ""));
        }
        toolBar.add(jb);
        return jb;
    }

    public static JButton createToolBarButton(JToolBar toolBar, Icon icon, String tooltipKey) {
        // The icon-only overloads pass a null command, which leaves the action command unset.
        return createToolBarButton(toolBar, icon, null, tooltipKey, SwingUtils.EMPTY_OBJECT_ARRAY);
    }

    public static JButton createToolBarButton(JToolBar toolBar, Icon icon, String command, String tooltipKey) {
        return createToolBarButton(toolBar, icon, command, tooltipKey, SwingUtils.EMPTY_OBJECT_ARRAY);
    }

    public static JButton createToolBarButton(JToolBar toolBar, Icon icon, String command, String tooltipKey,
            Object... params) {
        JButton jb;
        if (icon != null) {
            jb = new JButton(icon);
        } else {
            jb = new JButton();
        }
        if (command != null) {
            jb.setActionCommand(command);
        }
        if (tooltipKey != null) {
            jb.setToolTipText(Application.getResourceAsString(tooltipKey, params).replace("&", ""));
        }
        toolBar.add(jb);
        return jb;
    }

    /**
     * Same steps as the icon-based createToolBarButton, but it builds a JToggleButton, which keeps
     * its selected state between clicks.
     */
    public static JToggleButton createToolBarToggleButton(JToolBar toolBar, Icon icon, String command, String tooltipKey,
            Object... params) {
        JToggleButton jtb;
        if (icon != null) {
            jtb = new JToggleButton(icon);
        } else {
            jtb = new JToggleButton();
        }
        if (command != null) {
            jtb.setActionCommand(command);
        }
        if (tooltipKey != null) {
            jtb.setToolTipText(Application.getResourceAsString(tooltipKey, params).replace("&", ""));
        }
        toolBar.add(jtb);
        return jtb;
    }

}
