/*
 * Scans the storage service and engine packages and supplies them with a temporary-folder strategy
 * and a storage API client. Each is created once, and services inject them through the interfaces.
 */
package co.melnoria.plantview.config;

import co.melnoria.plantview.api.client.storage.StorageApiClientImpl;
import co.melnoria.plantview.local.components.storage.StorageApiClient;
import co.melnoria.plantview.local.components.storage.temp.DefaultTempFolderStrategy;
import co.melnoria.plantview.local.components.storage.temp.TempFolderStrategy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"co.melnoria.plantview.local.components.storage.service",
							   "co.melnoria.plantview.local.components.storage.engine",
							   "co.melnoria.plantview.local.components.storage.engine.service"})
public class StorageContextConfiguration {
	
	@Bean
	public TempFolderStrategy tempFolderStrategy() {
		DefaultTempFolderStrategy tempFolderStrategy = new DefaultTempFolderStrategy();
		// The folder path is resolved while the bean is created, so it is fixed before any scanned
		// service receives the strategy.
		tempFolderStrategy.resolveFolderPath();
		return tempFolderStrategy;
	}
	
	@Bean
	public StorageApiClient storageApiClient() {
		// Callers depend on the StorageApiClient interface, and this bean supplies the
		// implementation behind it.
		StorageApiClientImpl storageApiClient = new StorageApiClientImpl();
		return storageApiClient;
	}

}
