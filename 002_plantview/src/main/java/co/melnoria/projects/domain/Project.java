/*
 * Holds a project's identity, ownership, check-in details, location and backup and scan flags as a
 * serializable bean. The fields are protected so subclasses can reach them directly, and toString
 * prints the runtime class name.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * The class has no logic beyond accessors, so every rule about these values lives in the code that
 * fills them.
 */
public class Project implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String description;
	protected boolean descriptionAutoOpen;
	protected String folder;
	protected String folderPath;
	/**
	 * Owner and creator are kept in separate fields, so they can differ.
	 */
	protected String ownerId;
	protected String creatorId;
	protected Date createDate;
	/**
	 * The check-in date, account and message are three separate nullable fields. Nothing here
	 * keeps them set or cleared together.
	 */
	protected Date checkinDate;
	protected String checkinAccountId;
	protected String checkinMessage;
	protected String originId;
	/**
	 * The location starts as an empty Location, so getLocation() is non-null on a new object.
	 * setLocation accepts null and undoes this.
	 */
	protected Location location = new Location();
	/**
	 * The three flags are primitive booleans, so a new project reads them all as false.
	 */
	protected boolean backupAuto;
	protected boolean backupAutoKeepData;
	protected boolean scanLink;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public boolean isDescriptionAutoOpen() { return descriptionAutoOpen; }
	public void setDescriptionAutoOpen(boolean descriptionAutoOpen) { this.descriptionAutoOpen = descriptionAutoOpen; }
	public String getFolder() { return folder; }
	public void setFolder(String folder) { this.folder = folder; }
	public String getFolderPath() { return folderPath; }
	public void setFolderPath(String folderPath) { this.folderPath = folderPath; }
	public String getOwnerId() { return ownerId; }
	public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
	public String getCreatorId() { return creatorId; }
	public void setCreatorId(String creatorId) { this.creatorId = creatorId; }
	public Date getCreateDate() { return createDate; }
	public void setCreateDate(Date createDate) { this.createDate = createDate; }
	public Date getCheckinDate() { return checkinDate; }
	public void setCheckinDate(Date checkinDate) { this.checkinDate = checkinDate; }
	public String getCheckinAccountId() { return checkinAccountId; }
	public void setCheckinAccountId(String checkinAccountId) { this.checkinAccountId = checkinAccountId; }
	public String getCheckinMessage() { return checkinMessage; }
	public void setCheckinMessage(String checkinMessage) { this.checkinMessage = checkinMessage; }
	public String getOriginId() { return originId; }
	public void setOriginId(String originId) { this.originId = originId; }
	public Location getLocation() { return location; }
	public void setLocation(Location location) { this.location = location; }
	public boolean isBackupAuto() { return backupAuto; }
	public void setBackupAuto(boolean backupAuto) { this.backupAuto = backupAuto; }
	public boolean isBackupAutoKeepData() { return backupAutoKeepData; }
	public void setBackupAutoKeepData(boolean backupAutoKeepData) { this.backupAutoKeepData = backupAutoKeepData; }
	public boolean isScanLink() { return scanLink; }
	public void setScanLink(boolean scanLink) { this.scanLink = scanLink; }

	@Override
	public String toString() {
		// getClass().getSimpleName() names the subclass when one is printed. Description, location
		// and the flags are left out of the text.
		return getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", folder=" + folder + ", ownerId=" + ownerId
				+ ", checkinDate=" + checkinDate + "]";
	}
}
