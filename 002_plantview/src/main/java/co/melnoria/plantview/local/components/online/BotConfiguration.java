/*
 * Mutable holder for the bot's settings: credentials, cron schedules, the working path, and
 * download and event options. isValid requires only username, password and path. Every other field
 * keeps its default unless set.
 */
package co.melnoria.plantview.local.components.online;

import java.nio.file.Path;

public final class BotConfiguration {

    private String username;
    private String password;
    private String cron;
    private String metadataRetentionCron;
    /**
     * Defaults to 0, since no initializer is given.
     */
    private int metadataRetentionDays;
    private Path path;
    /**
     * Download defaults are smart download off, two threads and no storage file check.
     */
    private boolean smartDownload = false;
    private int downloadThreads = 2;
    private boolean downloadStorageFileCheck = false;
    private String eventsAppKey;
    /**
     * Event defaults are a lock timeout of 0 and eight executors.
     */
    private int eventsLockTimeout = 0;
    private int eventsExecutors = 8;

    /**
     * Setters store values as given with no checks, so zero or negative thread and executor counts
     * pass through.
     */
    public void setUsername(String username) {
		this.username = username;
	}

    public String getUsername() {
		return username;
	}

    /**
     * Held as plain text in the object; only toString masks it.
     */
    public void setPassword(String password) {
		this.password = password;
	}

    public String getPassword() {
		return password;
	}

    public void setCron(String cron) {
		this.cron = cron;
	}

    public String getCron() {
		return cron;
	}
    
    public String getMetadataRetentionCron() {
		return metadataRetentionCron;
	}

	public void setMetadataRetentionCron(String metadataRetentionCron) {
		this.metadataRetentionCron = metadataRetentionCron;
	}

	public int getMetadataRetentionDays() {
		return metadataRetentionDays;
	}

	public void setMetadataRetentionDays(int metadataRetentionDays) {
		this.metadataRetentionDays = metadataRetentionDays;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}
	
	public void setSmartDownload(boolean smartDownload) {
		this.smartDownload = smartDownload;
	}
	
	public boolean isSmartDownload() {
		return smartDownload;
	}
	
	public int getDownloadThreads() {
		return downloadThreads;
	}
	
	public void setDownloadThreads(int downloadThreads) {
		this.downloadThreads = downloadThreads;
	}
	
	public boolean isDownloadStorageFileCheck() {
		return downloadStorageFileCheck;
	}
	
	public void setDownloadStorageFileCheck(boolean downloadStorageFileCheck) {
		this.downloadStorageFileCheck = downloadStorageFileCheck;
	}
	
	public String getEventsAppKey() {
		return eventsAppKey;
	}
	
	public void setEventsAppKey(String eventsAppKey) {
		this.eventsAppKey = eventsAppKey;
	}
	
	public int getEventsLockTimeout() {
		return eventsLockTimeout;
	}
	
	public void setEventsLockTimeout(int eventsLockTimeout) {
		this.eventsLockTimeout = eventsLockTimeout;
	}
	
	public int getEventsExecutors() {
		return eventsExecutors;
	}
	
	public void setEventsExecutors(int eventsExecutors) {
		this.eventsExecutors = eventsExecutors;
	}

	/**
	 * Cron strings, the events key and the numeric settings are not checked here.
	 */
	public boolean isValid() {
		return username != null && password != null && path != null;
	}

	/**
	 * The password appears as **** when set. Null string fields and a null path are left out,
	 * while numbers and booleans always appear.
	 */
	@Override
	public String toString() {
		return "BotConfiguration ["
				+ (username != null ? "username=" + username + ", " : "")
				+ (password != null ? "password=****, " : "")
				+ (cron != null ? "cron=" + cron + ", " : "")
				+ (metadataRetentionCron != null ? "metadataRetentionCron=" + metadataRetentionCron + ", " : "")
				+ "metadataRetentionDays=" + metadataRetentionDays + ", "
				+ (path != null ? "path=" + path + ", " : "")
				+ "smartDownload=" + smartDownload + ", downloadThreads=" + downloadThreads
				+ ", downloadStorageFileCheck=" + downloadStorageFileCheck + ", "
				+ (eventsAppKey != null ? "eventsAppKey=" + eventsAppKey + ", " : "")
				+ "eventsLockTimeout=" + eventsLockTimeout + ", eventsExecutors=" + eventsExecutors + "]";
	}

}
