/*
 * Extends a RootSpaceInfo snapshot: the constructor copies its fields, and the project map and the
 * quota are set separately afterwards.
 */
package co.melnoria.components.online;

import java.util.Map;

/**
 * Partition space plus the space used by each project (bytes by project id) and the company quota.
 */
public class DiskSpaceInfo extends RootSpaceInfo {

	/**
	 * Null until setProjectsSpace is called.
	 */
	private Map<String, Long> projectsSpace;
	/**
	 * Stays 0 when it is never set.
	 */
	private long quota;

	public DiskSpaceInfo(RootSpaceInfo root) {
		super(root);
	}

	public Map<String, Long> getProjectsSpace() {
		return projectsSpace;
	}

	public void setProjectsSpace(Map<String, Long> projectsSpace) {
		this.projectsSpace = projectsSpace;
	}

	public long getQuota() {
		return quota;
	}

	public void setQuota(long quota) {
		this.quota = quota;
	}
}
