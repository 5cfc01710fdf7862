package co.melnoria.plantview.local.boot.master;

/**
 * A main boot status record.
 */
public class MasterBootRecord {
	
	/**
	 * UNKNOWN lasts until handleBoot runs. BOOT means this process took the pid file. RUNNING
	 * means another instance was found.
	 */
	public static enum State{UNKNOWN, BAD_PID_CONTENT, BAD_PID_NUMBER, LOCKED, IO_ERROR, RUNNING, BOOT}
	
	private MasterBootRecord.State state = State.UNKNOWN;
	/**
	 * Set together with IO_ERROR by the strategies.
	 */
	private String ioErrorMessage;
	/**
	 * -1 means no pid has been recorded. A pid is set only when this process takes over the pid
	 * file.
	 */
	private int pid = -1;
	
	/**
	 * @return the state
	 */
	public MasterBootRecord.State getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(MasterBootRecord.State state) {
		this.state = state;
	}
	/**
	 * @return the ioErrorMessage
	 */
	public String getIoErrorMessage() {
		return ioErrorMessage;
	}
	/**
	 * @param ioErrorMessage the ioErrorMessage to set
	 */
	public void setIoErrorMessage(String ioErrorMessage) {
		this.ioErrorMessage = ioErrorMessage;
	}
	
	/**
	 * @return the pid
	 */
	public int getPid() {
		return pid;
	}
	
	/**
	 * @param pid the pid to set
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}
	
	@Override
	public String toString() {
		return "MasterBootRecord [pid=" + pid + ", state=" + state
				+ ", ioErrorMessage=" + ioErrorMessage + "]";
	}
	
}
