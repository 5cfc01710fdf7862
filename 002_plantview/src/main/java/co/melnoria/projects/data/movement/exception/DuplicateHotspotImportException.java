/*
 * An unchecked exception that carries the clashing titles both as a list and as its message. The
 * import throws it before anything is written, and the import's catch-all turns it into a KO
 * result.
 */
package co.melnoria.projects.data.movement.exception;

import java.util.List;

/**
 * An import would give two hotspots of one project the same title (titles compare ignoring
 * case); the message lists the titles.
 */
public class DuplicateHotspotImportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept exactly as given, without a copy.
	 */
	private final List<String> duplicates;

	public DuplicateHotspotImportException(List<String> duplicates) {
		super(duplicates(duplicates));
		this.duplicates = duplicates;
	}

	public List<String> getDuplicates() {
		return duplicates;
	}

	/**
	 * Joins the titles with a comma and a space, for example A and b give A, b. A null list gives
	 * an empty message.
	 */
	public static String duplicates(List<String> duplicates) {
		return duplicates == null ? "" : String.join(", ", duplicates);
	}
}
