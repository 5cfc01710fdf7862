package co.melnoria.plantview.local.boot.master;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Boot strategy that detects a running instance through a lock on the pid file.
 */
public class LockingMasterBootStrategy extends AbstractMasterBootStrategy {
	private static final Logger logger = LoggerFactory.getLogger(LockingMasterBootStrategy.class);
	
	private RandomAccessFile randomAccessFile = null;
	private FileChannel fileChannel = null;
	private FileLock lock = null;
	/**
	 * This is the same path as the pid file used by the default strategy.
	 */
	private File lockfile = PID_FILE_PATH.toFile();
	
	@Override
	public void handleBoot() {
		// Int current pid
		int pid = sysmonitor.currentPid();
		
		IOException error = null;
		try {
			//Allocates pid folder if need it
			allocatPidFolder();
			
			// Open file access
			randomAccessFile = new RandomAccessFile(lockfile, "rw");
			fileChannel = randomAccessFile.getChannel();
			// If not locked is running
			lock = fileChannel.tryLock();
			// tryLock does not block. It returns null when another process holds an overlapping
			// lock.
			if (lock == null) {
				// Not success, close resources
				closeResources();

				// No pid is recorded in this case.
				masterBootRecord.setState(MasterBootRecord.State.RUNNING);
				return;
			} else {
				// Success, remove the lock file on exit
				lockfile.deleteOnExit();
				// Write current pid
				randomAccessFile.write(String.valueOf(pid).getBytes());				
			}
		} catch (IOException x) {
			logger.debug("io error: "+x.getMessage());
			masterBootRecord.setState( MasterBootRecord.State.IO_ERROR );
			masterBootRecord.setIoErrorMessage( x.getMessage() );
			// The error is kept so finally closes resources only on failure. On success the file
			// stays open for the process's lifetime, because closing it would release the lock.
			error = x;
		} finally {
			if(error!=null){
				closeResources();
				return;
			}
		}
		

		// The current pid is read again here rather than reusing pid.
		masterBootRecord.setPid( sysmonitor.currentPid() );
		masterBootRecord.setState( MasterBootRecord.State.BOOT );
		
		// Add hook to release the lock on exit
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				closeResources();
			}
		});
	}
	
	
	
	void closeResourcesAndOpenRead() throws FileNotFoundException{
		closeResources();
		randomAccessFile = new RandomAccessFile(lockfile, "r");
	}
	
	// Close locks and resources
	private void closeResources() {
		try {
			// Only a still-valid lock is released. Closing the file also closes its channel.
			if (lock != null && lock.isValid()) {
				lock.release();
			}
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		} catch (IOException x) {
			// Errors are logged, not thrown, so the failure path and the shutdown hook never abort
			// here.
			logger.error(x.getMessage());
		}
	}
	

}
