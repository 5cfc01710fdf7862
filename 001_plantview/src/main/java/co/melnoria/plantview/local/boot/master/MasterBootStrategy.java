package co.melnoria.plantview.local.boot.master;

import java.nio.file.Path;
import java.nio.file.Paths;

public interface MasterBootStrategy {
	/**
	 * The file name comes from the system property viinplan.filepid and defaults to ".pid".
	 */
	public static final String PID_FILE = System.getProperty("viinplan.filepid", ".pid");
	/**
	 * A null or blank viinplan.folderpid falls back to user.home/.viinplan-run. A non-blank value
	 * is used untrimmed. These values are resolved once, when the interface is first loaded.
	 */
	public static final Path PID_FOLDER_PATH = System.getProperty("viinplan.folderpid") == null? 
			Paths.get(System.getProperty("user.home"), ".viinplan-run") :
				System.getProperty("viinplan.folderpid").trim().isEmpty()
				? Paths.get(System.getProperty("user.home"), ".viinplan-run"): 
				Paths.get(System.getProperty("viinplan.folderpid"));
	public static final Path PID_FILE_PATH = PID_FOLDER_PATH.resolve(PID_FILE);
	
	/**
	 * @return the masterBootRecord with boot information.
	 */
	public MasterBootRecord getMasterBootRecord();
	
	/**
	 * @return true If boot is successfully.
	 */
	public boolean isBoot();
	
	/**
	 * @return The boot message.
	 */
	public String bootMessage();
	
	/**
	 * Handles the boot.
	 */
	public void handleBoot();
	
	/**
	 * @return true If is running.
	 */
	public boolean isRunning();
}
