/*
 * Holds the input of one hotspot import: the project, the parsed hotspot list and a single update
 * timestamp, with project id and partition key read through from the project.
 */
package co.melnoria.plantview.local.components.hotspots.csv.import_;

import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.session.Functions;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class BaseImportHotspotContext {

	protected ProjectMerged projectMerged;
	protected List<ImportedHotspot> hotspots;
	protected Date updateDate;
	
	public String getPartitionKey() {
		return projectMerged.getPartitionKey();
	}
	
	public String getProjectId() {
		return projectMerged.getId();
	}
	
	public ProjectMerged getProjectMerged() {
		return projectMerged;
	}

	public List<ImportedHotspot> getHotspots() {
		return hotspots;
	}
	
	/**
	 * Streams the list through the filter that Functions.distinctBy builds from each hotspot's id
	 * and keeps the source order; the stored list itself is not changed.
	 */
	public List<ImportedHotspot> getReducedHotspots(){
		return hotspots.stream()
				.filter(Functions.distinctBy(h -> h.getHotspotId()))
				.collect(Collectors.toList());
	}
	
	public Date getUpdateDate() {
		return updateDate;
	}
	
	public BaseImportHotspotContext(ProjectMerged projectMerged, List<ImportedHotspot> hotspots) {
		// The timestamp is taken once here, so every call to getUpdateDate on this context returns
		// the same Date.
		this.updateDate = TimeUtils.now();
		this.projectMerged = projectMerged;
		this.hotspots = hotspots;
	}
}
