/*
 * Carries a project file's full record: the inherited identity plus its bucket, size and
 * checksums, thumbnail and tile data, page count, nested metadata objects, tags and exclusions.
 * Identity rests only on the inherited BucketElementId, so two instances with the same project,
 * bucket hash and element hash are equal whatever their other fields hold. That makes the class
 * usable as a set element or map key by file identity, as long as the id is not changed while it
 * is stored.
 */
package co.melnoria.projects.domain;

import java.util.List;
import java.util.Objects;

/**
 * A file of a project with its metadata, bucket, tags and exclusions. Equality is by id.
 */
public class BucketElement extends BaseBucketElement {

	private static final long serialVersionUID = 1L;

	protected Bucket bucket;
	protected String ext;
	protected Long size;
	protected String checksum;
	protected String thumbnail;
	protected String thumbnailChecksum;
	protected String tiles;
	protected String tilesChecksum;
	protected Integer pages;
	protected String target;
	protected Boolean merge;
	protected Custom custom;
	protected Dimension dimension;
	/**
	 * cubic and exif start as empty objects and so are not null by default, while dimension,
	 * custom, truview and the two lists start null.
	 */
	protected Cubic cubic = new Cubic();
	protected Exif exif = new Exif();
	protected Scan truview;
	protected List<ProjectTag> tags;
	protected List<ProjectCompany> exclusions;

	public Bucket getBucket() { return bucket; }
	public void setBucket(Bucket bucket) { this.bucket = bucket; }
	public String getExt() { return ext; }
	public void setExt(String ext) { this.ext = ext; }
	public Long getSize() { return size; }
	public void setSize(Long size) { this.size = size; }
	public String getChecksum() { return checksum; }
	public void setChecksum(String checksum) { this.checksum = checksum; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public String getThumbnailChecksum() { return thumbnailChecksum; }
	public void setThumbnailChecksum(String thumbnailChecksum) { this.thumbnailChecksum = thumbnailChecksum; }
	public String getTiles() { return tiles; }
	public void setTiles(String tiles) { this.tiles = tiles; }
	public String getTilesChecksum() { return tilesChecksum; }
	public void setTilesChecksum(String tilesChecksum) { this.tilesChecksum = tilesChecksum; }
	public Integer getPages() { return pages; }
	public void setPages(Integer pages) { this.pages = pages; }
	public String getTarget() { return target; }
	public void setTarget(String target) { this.target = target; }
	public Boolean getMerge() { return merge; }
	public void setMerge(Boolean merge) { this.merge = merge; }
	public Custom getCustom() { return custom; }
	public void setCustom(Custom custom) { this.custom = custom; }
	public Dimension getDimension() { return dimension; }
	public void setDimension(Dimension dimension) { this.dimension = dimension; }
	public Cubic getCubic() { return cubic; }
	public void setCubic(Cubic cubic) { this.cubic = cubic; }
	public Exif getExif() { return exif; }
	public void setExif(Exif exif) { this.exif = exif; }
	public Scan getTruview() { return truview; }
	public void setTruview(Scan truview) { this.truview = truview; }
	public List<ProjectTag> getTags() { return tags; }
	public void setTags(List<ProjectTag> tags) { this.tags = tags; }
	public List<ProjectCompany> getExclusions() { return exclusions; }
	public void setExclusions(List<ProjectCompany> exclusions) { this.exclusions = exclusions; }

	public boolean hasDimension() {
		// Needs both a non-null dimension and its own isValid check; a null dimension gives false
		// rather than an exception.
		return getDimension() != null && getDimension().isValid();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BucketElement)) return false;
		// instanceof lets a subclass instance equal a BucketElement with the same id; the check
		// delegates to BucketElementId.equals, which compares all three parts.
		return Objects.equals(getId(), ((BucketElement) o).getId());
	}

	@Override
	public int hashCode() { return Objects.hashCode(getId()); }

	@Override
	public String toString() {
		// Prints only id, name and MIME type, not the bucket or file metadata.
		return "BucketElement [id=" + getId() + ", name=" + getName() + ", mimeType=" + getMimeType() + "]";
	}
}
