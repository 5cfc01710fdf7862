/*
 * Base for boot strategies that decide whether this process may start, recording the outcome in a
 * MasterBootRecord. When the bean is initialised, afterPropertiesSet runs the subclass's
 * handleBoot, which sets the record's state and pid. The query methods then read that record. The
 * helpers give subclasses pid-folder creation, a process-table lookup and pid parsing that returns
 * -1 when the text is not a number.
 */
package co.melnoria.plantview.local.boot.master;

import co.melnoria.plantview.local.boot.i18n.I18NMessages;

import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.ProcessInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

	/**
	 * An abstract boot strategy implementation that also has convenience helper
	 * methods.
	 */
	public abstract class AbstractMasterBootStrategy 
		implements MasterBootStrategy, InitializingBean {
		private static final Logger logger = LoggerFactory.getLogger(AbstractMasterBootStrategy.class);
		/* Internationalization support */
		@Autowired
		I18NMessages i18n;
		
		@Autowired
		JavaSysMon sysmonitor;
		/**
		 * The boot status record.
		 */
		protected MasterBootRecord masterBootRecord = new MasterBootRecord();

		@Override
		public void afterPropertiesSet() throws Exception {
			// Runs after the autowired fields are injected, so handleBoot can use sysmonitor.
			handleBoot();
		}

		@Override
		public MasterBootRecord getMasterBootRecord() {
			return masterBootRecord;
		}

		@Override
		public boolean isBoot() {
			return masterBootRecord.getState().equals(MasterBootRecord.State.BOOT);
		}		
		
		@Override
		public boolean isRunning() {
			return masterBootRecord.getState().equals(MasterBootRecord.State.RUNNING);
		}

		@Override
		public String bootMessage() {
			// The message key is built from the state name, so IO_ERROR reads key
			// "boot.message.IO_ERROR"; the IO error text is passed as the argument and stays null
			// unless an IO error was recorded.
			return i18n.getMessage("boot.message."+masterBootRecord.getState(),
					masterBootRecord.getIoErrorMessage());
		}
		
		
		//Helper methods
		
		/**
		 * Allocates pid folder in case non exit.
		 * @return false if exists true if created
		 * @throws IOException on IO error
		 */
		protected boolean allocatPidFolder() throws IOException {
			boolean created = false;
			// Returns true only when the folder was missing and was then created.
			if(Files.notExists(PID_FOLDER_PATH)){
				logger.debug("Folder pid not found, creating it ...");
				createDirectories(PID_FOLDER_PATH);
				created = true;
			} else {
				logger.debug("Folder pid found");
			}
			
			return created;
		}
		
		protected void createDirectories(Path path) throws IOException{
			Path createdPath = Files.createDirectories(path);
			// Files.createDirectories does not fail when the folder already exists, so the result
			// is checked again here.
			if (Files.notExists(createdPath)){
				throw new IOException("Folder pid not created");
			}
		}
		
		protected boolean isPidRunning(int pid){
			// Scans the full process table on every call.
			ProcessInfo[] processes = sysmonitor.processTable();
			for (int i = 0; i < processes.length; i++) {
				ProcessInfo process = processes[i];
				if( process.getPid()==pid ){
					return true;
				}
			}
			return false;
		}
		
		protected int parsePid(String p){
			// -1 means the text was not a number: "123" gives 123, while "abc" or " 123" give -1,
			// since parseInt does not trim spaces.
			int pid = -1;
			try {
				pid = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				//Continue
			}
			return pid;
		}
		
	}
