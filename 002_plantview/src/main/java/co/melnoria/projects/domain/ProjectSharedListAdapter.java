/*
 * Answers share questions for one company from a project's list of shares; every check goes
 * through shareTo, so all of them agree on which share counts.
 */
package co.melnoria.projects.domain;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Rules over the shares of one project; a share belongs to the company named by its id's ownerId.
 */
public class ProjectSharedListAdapter {

	private final List<ProjectShared> projectsShared;

	public ProjectSharedListAdapter(List<ProjectShared> projectsShared) {
		// A null list becomes an empty list, so every check returns false instead of throwing.
		this.projectsShared = projectsShared != null ? projectsShared : Collections.emptyList();
	}

	public List<ProjectShared> getProjectsShared() {
		return projectsShared;
	}

	public boolean isShared() {
		return !projectsShared.isEmpty();
	}

	/**
	 * Returns the first share whose key ownerId equals companyId. A null companyId, or a share
	 * with a null id, never matches, and when duplicates exist only the first is read.
	 */
	public Optional<ProjectShared> shareTo(String companyId) {
		return projectsShared.stream()
				.filter(s -> s.getId() != null && companyId != null && companyId.equals(s.getId().getOwnerId()))
				.findFirst();
	}

	public boolean isSharedTo(String companyId) {
		return shareTo(companyId).isPresent();
	}

	public boolean isShareActive(String companyId) {
		return shareTo(companyId).map(ProjectShared::isActive).orElse(false);
	}

	public boolean isDownloadAvailable(String companyId) {
		return shareTo(companyId).map(s -> s.isActive() && s.isDownloadAvailable()).orElse(false);
	}
}
