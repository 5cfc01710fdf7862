/*
 * Holds the fields that project hotspots and their element placements share, with no id of its
 * own; subclasses add one. Dates paired with an UpdateType record when and by which path an entry
 * was created and last changed.
 */
package co.melnoria.projects.domain;

import java.util.Date;
import java.util.List;

/**
 * What project hotspots and their placements on elements share: title, notes, dates, tags, links
 * and exclusions.
 */
public class BaseProjectHotspot {

	/**
	 * Set separately for creation and last update, so a hotspot created by IMPORT can later carry
	 * MANUAL as its update type.
	 */
	public enum UpdateType {
		MANUAL, IMPORT
	}

	protected String title;
	protected String notes;
	protected Date creationDate;
	protected UpdateType creationType;
	protected Date updateDate;
	protected UpdateType updateType;
	/**
	 * The three lists start null, not empty, so callers must check for null before iterating.
	 */
	protected List<ProjectHotspotLink> links;
	protected List<ProjectHotspotTag> tags;
	protected List<ProjectCompany> exclusions;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }
	public Date getCreationDate() { return creationDate; }
	public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
	public UpdateType getCreationType() { return creationType; }
	public void setCreationType(UpdateType creationType) { this.creationType = creationType; }
	public Date getUpdateDate() { return updateDate; }
	public void setUpdateDate(Date updateDate) { this.updateDate = updateDate; }
	public UpdateType getUpdateType() { return updateType; }
	public void setUpdateType(UpdateType updateType) { this.updateType = updateType; }
	public List<ProjectHotspotLink> getLinks() { return links; }
	public void setLinks(List<ProjectHotspotLink> links) { this.links = links; }
	public List<ProjectHotspotTag> getTags() { return tags; }
	public void setTags(List<ProjectHotspotTag> tags) { this.tags = tags; }
	public List<ProjectCompany> getExclusions() { return exclusions; }
	public void setExclusions(List<ProjectCompany> exclusions) { this.exclusions = exclusions; }
}
