/*
 * Mutable bean filled through setters, with a copy constructor that lets DiskSpaceInfo start from
 * an existing reading.
 */
package co.melnoria.components.online;

/**
 * Name, size and free space of the partition that holds a data path.
 */
public class RootSpaceInfo {

	private String rootName;
	private long totalSpace;
	private long freeSpace;

	public RootSpaceInfo() {
	}

	/**
	 * Copies the three fields; the other object must not be null.
	 */
	protected RootSpaceInfo(RootSpaceInfo other) {
		this.rootName = other.rootName;
		this.totalSpace = other.totalSpace;
		this.freeSpace = other.freeSpace;
	}

	/**
	 * Set from a real partition: the root is named and reports a size.
	 */
	public boolean isValid() {
		// A default-constructed instance is invalid, because its name is null and its size is 0.
		return rootName != null && totalSpace > 0;
	}

	public String getRootName() {
		return rootName;
	}

	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public void setTotalSpace(long totalSpace) {
		this.totalSpace = totalSpace;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(long freeSpace) {
		this.freeSpace = freeSpace;
	}
}
