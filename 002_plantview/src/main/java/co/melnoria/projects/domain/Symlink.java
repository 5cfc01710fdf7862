/*
 * Points from a scan to a panorama element by bucket hash and element hash and keeps its
 * dimension; Scan.hasSymlink tests only the hash, not the bucket hash.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

/**
 * The panorama element linked to a scan (bucket hash and hash) and its dimension.
 */
public class Symlink implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bucketHash;
	private String hash;
	private Dimension dimension;

	public String getBucketHash() { return bucketHash; }
	public void setBucketHash(String bucketHash) { this.bucketHash = bucketHash; }
	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }
	public Dimension getDimension() { return dimension; }
	public void setDimension(Dimension dimension) { this.dimension = dimension; }
}
