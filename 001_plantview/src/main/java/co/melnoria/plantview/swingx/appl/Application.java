/*
 * Base of the desktop application singleton: the most recently constructed subclass becomes the
 * static instance, and static helpers reach its injected i18n messages through it. Subclasses
 * supply init, and start runs init, then postInit.
 */
package co.melnoria.plantview.swingx.appl;

import co.melnoria.plantview.local.boot.i18n.I18NMessages;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of a desktop application: the life cycle preInit, start (init, then postInit) and exit,
 * which asks canExit before the process ends.
 */
public abstract class Application {

	private static Application instance;

	@Autowired
	protected I18NMessages i18n;

	protected Application() {
		instance = this;
	}

	public static Application getInstance() {
		return instance;
	}

	public static boolean isOSX() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	public static String getResourceAsString(String key) {
		// Needs an instance whose i18n field has already been injected; before that, this call
		// fails with a NullPointerException.
		return instance.i18n.getMessage(key);
	}

	public static String getResourceAsString(String key, Object[] params) {
		// A null params array falls back to the lookup without arguments.
		return params == null ? getResourceAsString(key) : instance.i18n.getMessage(key, params);
	}

	public abstract String getName();

	protected void preInit() {
		instance = this;
	}

	protected abstract void init();

	protected void postInit() {
	}

	protected void start() {
		init();
		postInit();
	}

	protected boolean canExit() {
		return true;
	}

	public void exit() {
		// When canExit returns false, the call just returns and the process keeps running.
		if (!canExit()) {
			return;
		}
		System.exit(0);
	}
}
