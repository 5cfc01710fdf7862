/*
 * Copies the request's User-Agent header and client address onto any object that implements the
 * nested receiver interface. A null target or a null request makes the call do nothing.
 */
package co.melnoria.components.system.service;

import javax.servlet.http.HttpServletRequest;

/**
 * Copies what the request tells about the device the user signs in from.
 */
public final class WorkspaceDeviceInfoUtil {

	/**
	 * Receives the device description.
	 */
	public interface DeviceInfoAware {
		void setUserAgent(String userAgent);
		void setRemoteAddress(String remoteAddress);
	}

	private WorkspaceDeviceInfoUtil() {
	}

	public static void addDeviceInfo(DeviceInfoAware target, HttpServletRequest request) {
		if (target == null || request == null) {
			return;
		}
		// getHeader gives null when the header is absent, so the target may receive null.
		target.setUserAgent(request.getHeader("User-Agent"));
		target.setRemoteAddress(request.getRemoteAddr());
	}
}
