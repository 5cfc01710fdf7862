/*
 * Scans the online component packages and chooses the metadata retention worker by server mode:
 * the demo worker in demo mode, the regular online worker otherwise.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.local.components.online.retention.MetadataRetentionWorker;
import co.melnoria.plantview.local.components.online.retention.OnlineDemoRetentionWorker;
import co.melnoria.plantview.local.components.online.retention.OnlineRetentionWorker;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Online context configuration
 */
@Configuration
@ComponentScan(basePackages = "co.melnoria.plantview.local.components.online")
public class OnlineContextConfiguration {
	// Service
	@Autowired ServerModeInfoService modeInfoService;

	/**
	 * Return a <code>MetadataRetentionWorker</code> bean
	 */
	@Bean
	public MetadataRetentionWorker retentionWorker() {
		// The mode is read once, when the singleton is created, so a later change of demo mode
		// does not swap the worker until the context is rebuilt.
		if (modeInfoService.isDemoMode())
			return new OnlineDemoRetentionWorker();
		else
			return new OnlineRetentionWorker();
	}
}
