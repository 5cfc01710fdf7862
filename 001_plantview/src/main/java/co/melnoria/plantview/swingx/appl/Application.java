package co.melnoria.plantview.swingx.appl;

import co.melnoria.plantview.local.boot.i18n.I18NMessages;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of a desktop application: the life cycle preInit, start (init, then postInit) and exit,
 * which asks canExit and the listeners before the process ends.
 */
public abstract class Application {

	private static Application instance;

	@Autowired
	protected I18NMessages i18n;

	private final List<ApplicationListener> listeners = new CopyOnWriteArrayList<>();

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
		return instance.i18n.getMessage(key);
	}

	public static String getResourceAsString(String key, Object[] params) {
		return params == null ? getResourceAsString(key) : instance.i18n.getMessage(key, params);
	}

	public abstract String getName();

	public void addApplicationListener(ApplicationListener listener) {
		listeners.add(listener);
	}

	protected void preInit() {
		instance = this;
	}

	protected abstract void init();

	protected void postInit() {
		listeners.forEach(ApplicationListener::applicationDidInit);
	}

	protected void start() {
		init();
		postInit();
	}

	protected boolean canExit() {
		return true;
	}

	/**
	 * Ends the process once canExit and every listener agree.
	 */
	public void exit() {
		if (!canExit()) {
			return;
		}
		for (ApplicationListener listener : listeners) {
			if (!listener.canApplicationExit()) {
				return;
			}
		}
		listeners.forEach(ApplicationListener::applicationExiting);
		System.exit(0);
	}
}
