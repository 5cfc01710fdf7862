/*
 * Swing action that, when fired, calls a method of a target object by name, looking the method up
 * again at each firing.
 */
package co.melnoria.plantview.swingx;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;

/**
 * An action that calls a public no-argument method of a target object by name.
 */
@SuppressWarnings("serial")
public class DynamicAction extends AbstractAction {

	private final Object target;
	private final String methodName;

	public DynamicAction(Object target, String methodName) {
		this.target = target;
		this.methodName = methodName;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// getMethod searches only public no-argument methods, inherited ones included, on the
			// target's runtime class.
			Method method = target.getClass().getMethod(methodName);
			method.invoke(target);
		} catch (ReflectiveOperationException x) {
			// A missing or inaccessible method, and any exception the method itself throws, all
			// surface here as one unchecked exception.
			throw new IllegalStateException("Action " + methodName + " failed", x);
		}
	}
}
