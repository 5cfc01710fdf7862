/*
 * Holds user preferences for storage mode, storage threads, window handling and a minimal UI mode.
 * minimalUi is an int code for which several getters return an icon, an element key and message
 * keys through parallel switches. A code outside the three defined ones gives an empty string from
 * each. defaultSettings fills storage and window fields but leaves minimalUi at 0, the desktop
 * code, and scalypsoUseModeler false.
 */
package co.melnoria.plantview.local.components.domain;

public class Settings {

    /**
     * Codes stored in minimalUi. Adding a code needs a case in every switch below, or that code
     * maps to "" everywhere.
     */
    public static final int DESKTOP = 0;
    public static final int TABLET = 1;
    public static final int MOBILE = 2;

    /**
     * Icon class names returned by getUiIcon for each mode.
     */
    public static final String ICO_DESKTOP = "fa-tv";
    public static final String ICO_TABLET = "fa-laptop";
    public static final String ICO_MOBILE = "fa-tablet";

    /**
     * Desktop and tablet share the same minimap icon; only mobile differs.
     */
    public static final String ICO_DESKTOP_MINIMAP = "fa-compress";
    public static final String ICO_TABLET_MINIMAP = "fa-compress";
    public static final String ICO_MOBILE_MINIMAP = "fa-expand";

    public static enum StorageMode {
        SIMPLE, ADVANCED
    }

    /**
     * Simple storage is the default chosen by defaultSettings.
     */
    public static final StorageMode DEFAULT_STORAGE = StorageMode.SIMPLE;

    public static final boolean DEFAULT_MULTIPLE_WINDOWS = false;

    public static final boolean DEFAULT_MULTIPLE_WINDOWS_NAME = false;

    private boolean scalypsoUseModeler;
    /**
     * Null on a bare new Settings() until set; defaultSettings fills it.
     */
    private StorageMode storage;
    /**
     * No range check is applied; defaultSettings sets 2.
     */
    private int storageNumberOfThreads;
    /**
     * The setter accepts any int; only 0, 1 and 2 map to keys and icons.
     */
    private int minimalUi;
    private boolean multipleWindows;
    private boolean multipleWindowsName;

    public boolean isScalypsoUseModeler() {
        return scalypsoUseModeler;
    }

    public void setScalypsoUseModeler(boolean scalypsoUseModeler) {
        this.scalypsoUseModeler = scalypsoUseModeler;
    }

    /**
     * Comparing from the constant side returns false instead of throwing when storage is null.
     */
    public boolean isSimpleStorage() {
        return StorageMode.SIMPLE.equals(storage);
    }

    public StorageMode getStorage() {
        return storage;
    }

    public void setStorage(StorageMode storage) {
        this.storage = storage;
    }

    public int getStorageNumberOfThreads() {
        return storageNumberOfThreads;
    }

    public void setStorageNumberOfThreads(int storageNumberOfThreads) {
        this.storageNumberOfThreads = storageNumberOfThreads;
    }

    public int getMinimalUi() {
        return minimalUi;
    }

    public void setMinimalUi(int minimalUi) {
        this.minimalUi = minimalUi;
    }

    public boolean isMultipleWindows() {
        return multipleWindows;
    }

    public void setMultipleWindows(boolean multipleWindows) {
        this.multipleWindows = multipleWindows;
    }

    public boolean isMultipleWindowsName() {
        return multipleWindowsName;
    }

    public void setMultipleWindowsName(boolean multipleWindowsName) {
        this.multipleWindowsName = multipleWindowsName;
    }

    public boolean isUiDesktop() {
        return minimalUi == DESKTOP;
    }

    public boolean isUiTablet() {
        return minimalUi == TABLET;
    }

    public boolean isUiMobile() {
        return minimalUi == MOBILE;
    }

    /**
     * For minimalUi 1 this returns ICO_TABLET; for 7 it returns "".
     */
    public String getUiIcon() {
        switch (minimalUi) {
        case DESKTOP: return ICO_DESKTOP;
        case TABLET:  return ICO_TABLET;
        case MOBILE:  return ICO_MOBILE;
        default: return "";
        }
    }

    public String getUiIconMinimap() {
        switch (minimalUi) {
        case DESKTOP: return ICO_DESKTOP_MINIMAP;
        case TABLET:  return ICO_TABLET_MINIMAP;
        case MOBILE:  return ICO_MOBILE_MINIMAP;
        default: return "";
        }
    }

    /**
     * Element keys follow the "ui-" plus mode pattern, as in "ui-mobile" for code 2.
     */
    public String getUiKey() {
        switch (minimalUi) {
        case DESKTOP: return "ui-desktop";
        case TABLET:  return "ui-tablet";
        case MOBILE:  return "ui-mobile";
        default: return "";
        }
    }

    /**
     * Message keys for the mode label; the minimap and menu variants below add a suffix to the
     * same base key.
     */
    public String getUiMessageKey() {
        switch (minimalUi) {
        case DESKTOP: return "lbl.settings.minimal_ui.desktop";
        case TABLET:  return "lbl.settings.minimal_ui.tablet";
        case MOBILE:  return "lbl.settings.minimal_ui.mobile";
        default: return "";
        }
    }

    public String getUiMessageMinimapKey() {
        switch (minimalUi) {
        case DESKTOP: return "lbl.settings.minimal_ui.desktop.minimap";
        case TABLET:  return "lbl.settings.minimal_ui.tablet.minimap";
        case MOBILE:  return "lbl.settings.minimal_ui.mobile.minimap";
        default: return "";
        }
    }

    public String getUiMenuItem() {
        switch (minimalUi) {
        case DESKTOP: return "lbl.settings.minimal_ui.desktop.menu";
        case TABLET:  return "lbl.settings.minimal_ui.tablet.menu";
        case MOBILE:  return "lbl.settings.minimal_ui.mobile.menu";
        default: return "";
        }
    }

    /**
     * A bare constructor leaves storage null and zero threads; this sets the storage mode, two
     * threads and both window flags to their defaults.
     */
    public final static Settings defaultSettings() {
        final Settings settings = new Settings();
        settings.setStorage(DEFAULT_STORAGE);
        settings.setStorageNumberOfThreads(2);
        settings.setMultipleWindows(DEFAULT_MULTIPLE_WINDOWS);
        settings.setMultipleWindowsName(DEFAULT_MULTIPLE_WINDOWS_NAME);
        return settings;
    }

    @Override
    public String toString() {
        // Storage is left out of the text when null; all other fields always appear.
        return "Settings [scalypsoUseModeler=" + scalypsoUseModeler + ", " + (storage != null ? "storage=" + storage + ", " : "") + "storageNumberOfThreads=" + storageNumberOfThreads + ", minimalUi=" + minimalUi + ", multipleWindows=" + multipleWindows + ", multipleWindowsName=" + multipleWindowsName + "]";
    }

}
