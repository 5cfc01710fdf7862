/*
 * Registers the shared project-side components. Services come from the four scanned packages,
 * while the three spatial engines, the tolerance engine and the file explorer are built here as
 * plain objects with no arguments. Anything that injects these types gets the single instance each
 * method returns.
 */
package co.melnoria.plantview.config;

import co.melnoria.components.io.explorer.FileEntryExplorer;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.locations.SpatialLocationsEngine;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.migration.SpatialMigrationEngine;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.positions.SpatialPositionsEngine;
import co.melnoria.plantview.local.components.pointcloud.engines.tolerance.ToleranceEngine;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scanning brings in the service classes, which can then have the engine beans below injected by
 * type.
 */
@Configuration
@ComponentScan(basePackages = {"co.melnoria.projects.data.movement.services",
							   "co.melnoria.plantview.local.components.exchange",
							   "co.melnoria.plantview.local.components.hotspots.service",
							   "co.melnoria.plantview.local.components.pointcloud.service"})
public class ProjectConfiguration {
	
	@Bean
	public FileEntryExplorer fileEntryExplorer() {
		return new FileEntryExplorer();
	}
	
	@Bean
	public SpatialMigrationEngine spatialMigrationEngine() {
		return new SpatialMigrationEngine();
	}
	
	@Bean
	public SpatialLocationsEngine spatialLocationsEngine() {
		return new SpatialLocationsEngine();
	}
	
	@Bean
	public SpatialPositionsEngine spatialPositionsEngine() {
		return new SpatialPositionsEngine();
	}
	
	// The bean name comes from the method, so the ToleranceEngine is registered as
	// spatialToleranceEngine. Any injection by name must use that name.
	@Bean
	public ToleranceEngine spatialToleranceEngine() {
		return new ToleranceEngine();
	}

}
