/*
 * Wraps a project, the reader config and a CSV reader for one preview run, and turns config values
 * into the yes/no questions the preview handler asks for each row. newContext binds the reader to
 * the given input stream at once, so a context serves a single pass over that stream.
 */
package co.melnoria.plantview.local.components.hotspots.csv.preview;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.reader.HotspotCSVReader;
import co.melnoria.plantview.local.components.hotspots.csv.reader.HotspotCSVReaderConfig;
import co.melnoria.plantview.local.components.hotspots.csv.reader.OpenCsvHotspotReader;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.projects.domain.BaseProjectElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public class HotspotPreviewContext {
	
	protected ProjectMerged projectMerged;
	protected HotspotCSVReaderConfig config;
	protected HotspotCSVReader<ImportedHotspot> reader;
	
	public ProjectMerged getProjectMerged() {
		return projectMerged;
	}
	
	public String getPartitionKey() {
		return projectMerged.getPartitionKey();
	}
	
	public String getProjectId() {
		return projectMerged.getId();
	}
	
	public String getExclusionId() {
		return projectMerged.getExclusionId();
	}

	public HotspotCSVReader<ImportedHotspot> getReader() {
		return reader;
	}

	public boolean isExtended() {
		return config.isExtended();
	}
	
	public boolean notExtended() {
		return !isExtended();
	}
	
	public String getElementUuid() {
		return config.getElementUuid();
	}
	
	public boolean existSpatialCoords() {
		return config.existSpatialCoords();
	}

	public boolean isReplaceSpatialCoords() {
		// A null replace-coords setting counts as false, so notReplaceSpatialCoords is then true.
		return Optional.ofNullable(config.getReplaceCoords()).orElse(false);
	}

	public boolean notReplaceSpatialCoords() {
		return !isReplaceSpatialCoords();
	}
	
	public BaseProjectElement.ProjectElementId getProjectElementId() {
		// Only an extended config names an element; otherwise callers get null instead of an id.
		if (isExtended())
			return BaseProjectElement.ProjectElementId.of(projectMerged.getId(), config.getElementUuid());
		return null;
	}
	
	public boolean skipNotesCol() {
		return !config.processNotes();
	}
	
	public boolean skipZCol() {
		return !config.processZCol();
	}
	
	public boolean uniqueTitle() {
		// Titles must be unique within the file only for a plain import, meaning the config is
		// neither extended nor carrying spatial coordinates.
		return !config.isExtended() && !config.existSpatialCoords();
	}
	
	public static HotspotPreviewContext newContext(
			ProjectMerged projectMerged, 
			InputStream inputStream, 
			HotspotCSVReaderConfig config
	) throws IOException {
		HotspotPreviewContext context = new HotspotPreviewContext();
		context.projectMerged = projectMerged;
		context.config = config;
		context.reader = new OpenCsvHotspotReader(inputStream, config);
		return context;
	}
}
