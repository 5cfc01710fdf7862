/*
 * Wraps a string-keyed parameter map and exposes fixed keys as getters; each getter returns the
 * map's value for its key, or null when the key is absent.
 */
package co.melnoria.plantview.local.components.system.service;

import java.util.Collections;
import java.util.Map;

public class SystemConfig {
	
	private Map<String, String> parameters;
	
	

	public String getRegistrationUrl() {
		return parameters.get("registrationUrl");
	}

	public String getRegistrationWebUrl() {
		return parameters.get("registrationWebUrl");
	}

	public String getForgotPasswordUrl() {
		return parameters.get("forgotPasswordUrl");
	}

	public String getDefaultMask() {
		return parameters.get("defaultMask");
	}

	public String getTermsUrl() {
		return parameters.get("termsUrl");
	}

	public String getImpressumUrl() {
		return parameters.get("impressumUrl");
	}

	public String getDownloadUrl() {
		return parameters.get("downloadUrl");
	}

	public String getResourcesUrl() {
		return parameters.get("resourcesUrl");
	}
	
	public String getSupportLink() {
		return parameters.get("supportLink");
	}
	
	public String getSupportPhone() {
		return parameters.get("supportPhone");
	}


	/**
	 * A null map is replaced with an empty one, so the getters return null instead of throwing;
	 * SystemConfigService passes null here until its first successful fetch.
	 */
	public SystemConfig(Map<String, String> parameters) {
		if (parameters != null) {
			this.parameters = parameters;
		} else {
			this.parameters = Collections.emptyMap();
		}
	}

	
	

}
