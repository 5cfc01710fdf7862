/*
 * Single-instance check through a pid file. If the file exists and holds exactly one line with a
 * pid that is still running, the state becomes RUNNING and nothing is written. Otherwise this
 * process writes its own pid, marks the file hidden, schedules it for deletion on exit and sets
 * BOOT. Any IOException on the way sets IO_ERROR with its message.
 */
package co.melnoria.plantview.local.boot.master;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMasterBootStrategy extends AbstractMasterBootStrategy {
	private static final Logger logger = LoggerFactory.getLogger(DefaultMasterBootStrategy.class);
	
	@Override
	public void handleBoot() {
		
		int pid = sysmonitor.currentPid();
		
		try {
			//Allocates pid folder if need it
			allocatPidFolder();
			
			if (Files.exists(PID_FILE_PATH)) {
				logger.debug("File pid already exists");
				//If pid running not continue
				List<String> lines = Files.readAllLines(PID_FILE_PATH);
				// A pid file with zero lines or with two or more lines is rejected as
				// BAD_PID_CONTENT.
				if (lines.isEmpty() || lines.size() > 1){
					masterBootRecord.setState(MasterBootRecord.State.BAD_PID_CONTENT);
					return;
				}
				int storedPid = parsePid(lines.get(0));
				if(storedPid == -1){
					masterBootRecord.setState(MasterBootRecord.State.BAD_PID_NUMBER);
					return;
				} 
				logger.debug("File pid written "+storedPid);
				
				// A pid whose process has stopped falls through, so the stale file is overwritten
				// with this process's pid.
				boolean isRunning = isPidRunning(storedPid);
				if(isRunning){
					masterBootRecord.setState(MasterBootRecord.State.RUNNING);
					logger.debug("viinplan already runnig "+storedPid);
					//NO MORE ACTIONS
					return; 
				} else {
					logger.debug("File pid "+storedPid+" refers to a stopped plantview");
				}
			} 
			
			
			masterBootRecord.setPid(pid);
			logger.debug("Writing current pid "+pid);
			// Files.write with no options truncates the old content before writing.
			Files.write( PID_FILE_PATH, String.valueOf(pid).getBytes() );
			
			if(!Files.isHidden(PID_FILE_PATH)){
				Files.setAttribute(PID_FILE_PATH, "dos:hidden", true);
				logger.debug("File pid hidden");
			}
			
		} catch (IOException x) {
			logger.debug("File pid error "+x.getMessage(), x);
			masterBootRecord.setState(MasterBootRecord.State.IO_ERROR);
			masterBootRecord.setIoErrorMessage(x.getMessage());
			return;
		}
		
		// Remove pid file on exit
		PID_FILE_PATH.toFile().deleteOnExit();

		masterBootRecord.setState(MasterBootRecord.State.BOOT);
	}
}
