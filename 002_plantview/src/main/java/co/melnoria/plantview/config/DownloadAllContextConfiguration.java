/*
 * Scans the download-all service packages and builds the download-all engine from two autowired
 * services, one for moving project data and one for resolving project paths. Field injection on
 * this configuration finishes before the bean method runs, so both services are set when the
 * engine is built.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.local.components.downloadall.engine.DefaultDownloadAllEngine;
import co.melnoria.plantview.local.components.downloadall.engine.DownloadAllEngine;
import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.components.service.ProjectPathService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * DownloadAll context configuration
 */
@Configuration
@ComponentScan(basePackages = {	"co.melnoria.plantview.local.components.downloadall.async.service",
								"co.melnoria.plantview.local.components.downloadall.service"
							  })
public class DownloadAllContextConfiguration {
	// Moving service
	@Autowired ProjectDataMoveService projectDataMoveService;
	// Paths service
	@Autowired ProjectPathService   projectPathService;

	/**
	 * Returns a <code>DownloadAllEngine</code> bean
	 */
	@Bean
	public DownloadAllEngine downloadAllEngine() {
		// Both services are passed through the constructor, so the engine holds the context's
		// singleton instances.
		DownloadAllEngine downloadAllEngine = new DefaultDownloadAllEngine(projectDataMoveService, projectPathService);

		return downloadAllEngine;
	}
}
