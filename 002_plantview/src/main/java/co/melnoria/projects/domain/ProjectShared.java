/*
 * Records one project shared with one company: the key of project and receiving company, the
 * sharing company, the account, the share date and three flags. ProjectSharedListAdapter finds a
 * share through the key's ownerId and reads active and downloadAvailable from it.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ProjectShared implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key has value equality over projectId and ownerId through Objects.equals, so null fields
	 * equal null fields, and a subclass instance with the same values is also equal.
	 */
	public static class ProjectSharedId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String projectId;
		private String ownerId;

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getOwnerId() { return ownerId; }
		public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ProjectSharedId)) return false;
			ProjectSharedId other = (ProjectSharedId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(ownerId, other.ownerId);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, ownerId); }

		@Override
		public String toString() { return "ProjectSharedId [projectId=" + projectId + ", ownerId=" + ownerId + "]"; }
	}

	/**
	 * Pre-created so getId().setOwnerId(...) works on a new share; ProjectSharedListAdapter skips
	 * any share whose id has been set to null.
	 */
	protected ProjectSharedId id = new ProjectSharedId();
	/** company the project is shared to (id.ownerId) */
	protected ProjectCompany owner;
	/** company that shared the project */
	protected ProjectCompany parent;
	/**
	 * Held separately from account, and nothing here keeps the two in step, unlike
	 * ProjectWriter.getAccountId, which falls back to its account.
	 */
	protected String shareAccountId;
	protected ProjectAccount account;
	protected Date shareDate;
	protected boolean active;
	protected boolean changeOwner;
	/**
	 * Counts only together with active: ProjectSharedListAdapter.isDownloadAvailable returns false
	 * for an inactive share even when this flag is true.
	 */
	protected boolean downloadAvailable;

	public ProjectSharedId getId() { return id; }
	public void setId(ProjectSharedId id) { this.id = id; }
	public ProjectCompany getOwner() { return owner; }
	public void setOwner(ProjectCompany owner) { this.owner = owner; }
	public ProjectCompany getParent() { return parent; }
	public void setParent(ProjectCompany parent) { this.parent = parent; }
	public String getShareAccountId() { return shareAccountId; }
	public void setShareAccountId(String shareAccountId) { this.shareAccountId = shareAccountId; }
	public ProjectAccount getAccount() { return account; }
	public void setAccount(ProjectAccount account) { this.account = account; }
	public Date getShareDate() { return shareDate; }
	public void setShareDate(Date shareDate) { this.shareDate = shareDate; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isChangeOwner() { return changeOwner; }
	public void setChangeOwner(boolean changeOwner) { this.changeOwner = changeOwner; }
	public boolean isDownloadAvailable() { return downloadAvailable; }
	public void setDownloadAvailable(boolean downloadAvailable) { this.downloadAvailable = downloadAvailable; }
}
