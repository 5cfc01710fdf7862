/*
 * Result of placing hotspots: inserted and updated counts plus a placed count, built with ok on
 * success or ko from an error.
 */
package co.melnoria.plantview.local.components.hotspots.csv.import_;

public class PlaceHotspotResult extends BaseImportHotspotResult {

	private long placed;
	
	public long getPlaced() {
		return placed;
	}
	
	public PlaceHotspotResult(long inserted, long updated, long placed) {
		super(inserted, updated);
		this.placed = placed;
	}
	
	public PlaceHotspotResult(Throwable error) {
		super(error);
	}
	
	public static PlaceHotspotResult ok(long inserted, long updated, long placed) {
		return new PlaceHotspotResult(inserted, updated, placed);
	}
	
	public static PlaceHotspotResult ko(Throwable error) {
		return new PlaceHotspotResult(error);
	}
	
	@Override
	public String toString() {
		// The error part appears only when set; a ko result prints code 12, and inserted, updated
		// and placed as 0.
		return "PlaceHotspotResult [code=" + code + ", " + (error != null ? "error=" + error + ", " : "") + "inserted=" + inserted
				+ ", updated=" + updated + ", placed=" + placed + "]";
	}
	
	
}
