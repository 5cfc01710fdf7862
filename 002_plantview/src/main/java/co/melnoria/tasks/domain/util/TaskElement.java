/*
 * Holds the columns shared by every task element: its key, its state and message, a copy of the
 * source bucket element's name, folder, type, size and checksum, plus grouping fields and start
 * and end dates. State moves from INIT through WORKING to one of the terminated states.
 * isTerminated is the test that TaskEnding and the consoles rely on. elementStateClassMap maps
 * each state name to a style class for display.
 */
package co.melnoria.tasks.domain.util;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One bucket element worked on by a task. Subclasses (storage, analyzer, cleaner, ...) add their
 * own columns; ID is the key type (TaskElementId or a subclass with an extra index).
 */
public abstract class TaskElement<ID extends TaskElementId> {

	public enum State {
		INIT, WORKING, DONE, SKIPPED, ERROR, CANCELLED
	}

	/**
	 * CSS class of each element state, for the task pages.
	 */
	public static final Map<String, String> elementStateClassMap;

	static {
		// LinkedHashMap keeps the enum order, so pages that iterate the map list the states in
		// that order. The map is unmodifiable once published.
		Map<String, String> map = new LinkedHashMap<>();
		map.put(State.INIT.name(), "default");
		map.put(State.WORKING.name(), "info");
		map.put(State.DONE.name(), "success");
		map.put(State.SKIPPED.name(), "warning");
		map.put(State.ERROR.name(), "danger");
		// SKIPPED and CANCELLED share one class and look alike on the pages.
		map.put(State.CANCELLED.name(), "warning");
		elementStateClassMap = Collections.unmodifiableMap(map);
	}

	protected ID id;
	protected State state;
	protected String message;
	protected String bucketElementName;
	protected String bucketFolder;
	protected String mimeType;
	/**
	 * Null when the source's size could not be read, for example when the file is missing.
	 */
	protected Long size;
	protected String checksum;
	protected String groupKey;
	protected int groupPriority;
	protected Date initDate;
	protected Date endDate;

	public boolean isTerminated() {
		// A null state counts as not terminated, just like INIT and WORKING.
		return state != null && state != State.INIT && state != State.WORKING;
	}

	public ID getId() {
		return id;
	}

	public void setId(ID id) {
		this.id = id;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getBucketElementName() {
		return bucketElementName;
	}

	public void setBucketElementName(String bucketElementName) {
		this.bucketElementName = bucketElementName;
	}

	public String getBucketFolder() {
		return bucketFolder;
	}

	public void setBucketFolder(String bucketFolder) {
		this.bucketFolder = bucketFolder;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public int getGroupPriority() {
		return groupPriority;
	}

	public void setGroupPriority(int groupPriority) {
		this.groupPriority = groupPriority;
	}

	public Date getInitDate() {
		return initDate;
	}

	public void setInitDate(Date initDate) {
		this.initDate = initDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
