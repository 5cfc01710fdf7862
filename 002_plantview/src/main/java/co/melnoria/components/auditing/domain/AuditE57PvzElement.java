/*
 * Element-level task audit that adds the scan's index and name.
 */
package co.melnoria.components.auditing.domain;

public class AuditE57PvzElement extends AuditTaskElement {

	/**
	 * An Integer, so an unset index stays null rather than 0.
	 */
	private Integer scanIndex;
	private String scanName;

	public void setScanIndex(Integer scanIndex) {
		this.scanIndex = scanIndex;
	}

	public void setScanName(String scanName) {
		this.scanName = scanName;
	}
}
