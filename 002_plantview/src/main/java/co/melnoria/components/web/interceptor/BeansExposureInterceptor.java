/*
 * Registers named objects once, through exposeBean and exposeDynamicBean, and copies them into
 * each request's attributes in preHandle, before the handler and view run. Both maps keep
 * insertion order, and registering a name again replaces the earlier entry.
 */
package co.melnoria.components.web.interceptor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Exposes objects to views as request attributes: fixed objects, and suppliers asked again on
 * every request (a null value leaves the attribute absent).
 */
public class BeansExposureInterceptor extends HandlerInterceptorAdapter {

	private final Map<String, Object> beans = new LinkedHashMap<>();
	private final Map<String, Supplier<?>> dynamicBeans = new LinkedHashMap<>();

	public void exposeBean(String name, Object bean) {
		beans.put(name, bean);
	}

	public void exposeDynamicBean(String name, Supplier<?> supplier) {
		dynamicBeans.put(name, supplier);
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Fixed beans are set first, so a dynamic bean with the same name overwrites the fixed one
		// on every request.
		beans.forEach(request::setAttribute);
		// Suppliers run on the request thread, once per request.
		dynamicBeans.forEach((name, supplier) -> request.setAttribute(name, supplier.get()));
		// Always returns true, so this interceptor never stops the handler chain.
		return true;
	}

}
