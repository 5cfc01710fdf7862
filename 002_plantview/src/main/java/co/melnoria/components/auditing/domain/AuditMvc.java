/*
 * Audit of one controller call, timed by start() and stop() on the same record. The class, method
 * and project have getters so code can read them back before the record is sent.
 */
package co.melnoria.components.auditing.domain;

import java.util.Date;

/**
 * One controller call: who, which method, which project, how long and how it failed.
 */
public class AuditMvc extends AuditHttpRequest {

	private String className;
	private String methodName;
	private String projectId;
	private String error;
	private Date startTime;
	private Date endTime;
	private long elapsed;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void start() {
		// Takes the start time on the calling thread; call it just before the audited work.
		startTime = new Date();
	}

	/**
	 * Elapsed milliseconds are measured from start(); without start() only the end time is set.
	 */
	public void stop() {
		endTime = new Date();
		// For example, a start at 1000 ms and a stop at 1250 ms give an elapsed time of 250. A
		// second stop() overwrites both the end time and the elapsed time.
		if (startTime != null) elapsed = endTime.getTime() - startTime.getTime();
	}
}
