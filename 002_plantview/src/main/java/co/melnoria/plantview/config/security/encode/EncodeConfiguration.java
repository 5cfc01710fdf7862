/*
 * Contract for the profile-specific configurations that each expose one SecurityEncoder bean.
 */
package co.melnoria.plantview.config.security.encode;

import co.melnoria.plantview.local.security.SecurityEncoder;

public interface EncodeConfiguration {
	
	SecurityEncoder securityEncoder();
	
}
