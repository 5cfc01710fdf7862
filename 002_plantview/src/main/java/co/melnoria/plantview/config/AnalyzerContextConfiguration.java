/*
 * Configures the analyzer side: it scans the IO, update, mime-type and engine packages for
 * components and defines two beans, a CRC32 checksum reader and a face-map service built from the
 * cube face suffix table. The face-map bean relies on the autowired CubeFaceService, which the
 * container injects before any bean method is called.
 */
package co.melnoria.plantview.config;

import co.melnoria.components.structure.Tuple;
import co.melnoria.plantview.local.components.io.cpano.CPanoFace;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMap;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMapService;
import co.melnoria.plantview.local.components.io.service.ChecksumCRC32Reader;
import co.melnoria.plantview.local.components.io.service.ChecksumReader;
import co.melnoria.plantview.local.components.service.CubeFaceService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Analyzer context configuration
 */
@Configuration
@ComponentScan(basePackages = { "co.melnoria.plantview.local.components.io.service",
								"co.melnoria.plantview.local.components.io.update",
								"co.melnoria.plantview.local.components.io.mimetype",
								"co.melnoria.plantview.local.components.io.mimetype.detector",
								"co.melnoria.plantview.local.components.io.mimetype.factory",
								"co.melnoria.plantview.local.components.analyzer.service",
								"co.melnoria.plantview.local.components.analyzer.engine",
								"co.melnoria.plantview.local.components.analyzer.engine.service"
							  })
public class AnalyzerContextConfiguration {
	// Service
	@Autowired CubeFaceService cubeFaseService;

	/**
	 * 	Create a <code>ChecksumReader</code> bean
	 */
	@Bean
	public ChecksumReader checksumReader() {
		return new ChecksumCRC32Reader();
	}

	/**
	 * Returns a <code>CPanoFaceMapService</code> service
	 */
	@Bean
	public CPanoFaceMapService cpanoFaceMapService() {
		CPanoFaceMapService faceMapService = new CPanoFaceMapService();

		// Only the map's values are used and its integer keys are ignored. Each list of key/value
		// tuples becomes one CPanoFaceMap, so a map holding three lists yields three face maps,
		// and an empty map yields a service with none.
		Map<Integer, List<Tuple<String, String>>> suffixMap = cubeFaseService.suffixMap();
		suffixMap.values().forEach(l -> {
			// Collecting into a Set merges faces that are equal under CPanoFace's equals, so a
			// repeated tuple in one list counts once.
			Set<CPanoFace> cpanoFaces = l.stream().map(t -> new CPanoFace(t.getKey(), t.getValue())).collect(Collectors.toSet());
			CPanoFaceMap cpanoFaceMap = new CPanoFaceMap(cpanoFaces);
			faceMapService.addFaceMap(cpanoFaceMap);
		});

		return faceMapService;
	}
}
