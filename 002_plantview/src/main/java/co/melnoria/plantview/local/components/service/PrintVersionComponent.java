/*
 * Logs the application's build name, build version and build number once, when Spring finishes
 * creating this bean. The values come from LocalMessages and are written to a logger with a fixed
 * name rather than the class name.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.i18n.LocalMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PrintVersionComponent implements InitializingBean {

	private static final Logger logger = LoggerFactory
			.getLogger("co.melnoria.plantview.local.Version");

	@Autowired
	private LocalMessages localMessages;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after injecting dependencies, so localMessages is already set here,
		// and the message reads as name, then "v" with the build, then " - " and the build number.
		logger.info("{} v{} - {}", localMessages.plantviewBuildName(),
				localMessages.plantviewBuild(),
				localMessages.plantviewBuildNumber());
	}

}
