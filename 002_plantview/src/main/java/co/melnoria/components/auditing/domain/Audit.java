/*
 * Common contract of audit records: each one names its account.
 */
package co.melnoria.components.auditing.domain;

/**
 * An audit record sent to the central server. Phased records are posted once at start and once at
 * end.
 */
public interface Audit {

	/**
	 * Constant names are lowercase, so name() gives "start" and "end".
	 */
	enum Phases {
		start, end
	}

	String getAccountId();
}
