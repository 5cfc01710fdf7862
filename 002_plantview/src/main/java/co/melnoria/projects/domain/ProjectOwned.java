/*
 * Extends Project with its owning company, its share and writer lists, and two storage flags, and
 * builds the rule adapters over those lists. The lists are held as given, and the adapters keep
 * the same list, so changes made later to that list show in an adapter built earlier.
 */
package co.melnoria.projects.domain;

import java.util.List;

public class ProjectOwned extends Project {

	private static final long serialVersionUID = 1L;

	protected ProjectCompany owner;
	protected List<ProjectShared> shares;
	protected List<ProjectWriter> writers;
	protected boolean storageActive;
	protected boolean storageLoaded;

	public ProjectCompany getOwner() { return owner; }
	public void setOwner(ProjectCompany owner) { this.owner = owner; }
	public List<ProjectShared> getShares() { return shares; }
	public void setShares(List<ProjectShared> shares) { this.shares = shares; }
	public List<ProjectWriter> getWriters() { return writers; }
	public void setWriters(List<ProjectWriter> writers) { this.writers = writers; }
	public boolean isStorageActive() { return storageActive; }
	public void setStorageActive(boolean storageActive) { this.storageActive = storageActive; }
	public boolean isStorageLoaded() { return storageLoaded; }
	public void setStorageLoaded(boolean storageLoaded) { this.storageLoaded = storageLoaded; }

	/**
	 * Builds a new adapter on each call; when shares is null it acts as an empty share list, so
	 * isShared() is false.
	 */
	public ProjectSharedListAdapter shareAdapter() {
		return new ProjectSharedListAdapter(shares);
	}

	public ProjectWriterListAdapter writerAdapter() {
		return new ProjectWriterListAdapter(writers);
	}
}
