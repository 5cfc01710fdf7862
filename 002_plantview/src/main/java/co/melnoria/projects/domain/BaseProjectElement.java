/*
 * Holds one node of a project's element tree, keyed by project id and uuid. Nodes link to their
 * parent through parentUuid rather than an object reference, and bucketHash with bucketElementHash
 * name the bucket element the node shows. Location and coords start null.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A node of a project tree: its uuid, its parent, its name and the bucket element it shows.
 */
public class BaseProjectElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Equality and hash use project id and uuid together; unlike BucketElementId this id is not
	 * Comparable, so it cannot serve as a sorted key.
	 */
	public static class ProjectElementId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String projectId;
		private String uuid;

		/**
		 * Takes both parts at once; there is no shorter form leaving the uuid null.
		 */
		public static ProjectElementId of(String projectId, String uuid) {
			ProjectElementId id = new ProjectElementId();
			id.projectId = projectId;
			id.uuid = uuid;
			return id;
		}

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getUuid() { return uuid; }
		public void setUuid(String uuid) { this.uuid = uuid; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ProjectElementId)) return false;
			ProjectElementId other = (ProjectElementId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(uuid, other.uuid);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, uuid); }

		@Override
		public String toString() { return "ProjectElementId [projectId=" + projectId + ", uuid=" + uuid + "]"; }
	}

	/**
	 * Starts as an empty id, so getId() is not null before setId is called.
	 */
	protected ProjectElementId id = new ProjectElementId();
	protected String name;
	/**
	 * A uuid, not a reference: the parent node has to be found by looking this value up among the
	 * project's elements; null is not checked here.
	 */
	protected String parentUuid;
	/**
	 * Together with the project id these two hashes give the three parts of a BucketElementId,
	 * e.g. BucketElementId.with(id.getProjectId(), bucketHash, bucketElementHash).
	 */
	protected String bucketHash;
	protected String bucketElementHash;
	protected Location location;
	protected Coords coords;

	public ProjectElementId getId() { return id; }
	public void setId(ProjectElementId id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getParentUuid() { return parentUuid; }
	public void setParentUuid(String parentUuid) { this.parentUuid = parentUuid; }
	public String getBucketHash() { return bucketHash; }
	public void setBucketHash(String bucketHash) { this.bucketHash = bucketHash; }
	public String getBucketElementHash() { return bucketElementHash; }
	public void setBucketElementHash(String bucketElementHash) { this.bucketElementHash = bucketElementHash; }
	public Location getLocation() { return location; }
	public void setLocation(Location location) { this.location = location; }
	public Coords getCoords() { return coords; }
	public void setCoords(Coords coords) { this.coords = coords; }
}
