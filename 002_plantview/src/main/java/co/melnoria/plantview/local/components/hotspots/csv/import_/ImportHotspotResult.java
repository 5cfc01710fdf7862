/*
 * Import result that also reports a coordinates count; ok builds a success result and ko builds
 * one from a thrown error.
 */
package co.melnoria.plantview.local.components.hotspots.csv.import_;

public class ImportHotspotResult extends BaseImportHotspotResult {

	private long coordsSize;

	public long getCoordsSize() {
		return coordsSize;
	}

	public ImportHotspotResult(long inserted, long updated, long coordsSize) {
		super(inserted, updated);
		this.coordsSize = coordsSize;
	}

	public ImportHotspotResult(Throwable error) {
		super(error);
	}

	public static ImportHotspotResult ok(long inserted, long updated, long coordsSize) {
		return new ImportHotspotResult(inserted, updated, coordsSize);
	}

	public static ImportHotspotResult ko(Throwable error) {
		return new ImportHotspotResult(error);
	}

	@Override
	public String toString() {
		// The error part is printed only when an error is set; after ko, inserted, updated and
		// coordsSize all print as 0.
		return "ImportHotspotResult [code=" + code + ", " + (error != null ? "error=" + error + ", " : "") + "inserted=" + inserted
				+ ", updated=" + updated + ", coordsSize=" + coordsSize + "]";
	}
}
