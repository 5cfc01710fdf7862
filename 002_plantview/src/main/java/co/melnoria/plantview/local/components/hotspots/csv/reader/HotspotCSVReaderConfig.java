/*
 * Holds the settings for reading a hotspot CSV: column indexes for title, notes and x/y/z, how
 * many rows to skip and read, an optional bounding box and the field delimiter. The constructor
 * fills in defaults, while the setters store values as given. The nullable column and box fields
 * are read through the process* checks and getters. A null bound means no limit on that side, as
 * the bound checker in PlaceHotspotPreviewHandler treats it.
 */
package co.melnoria.plantview.local.components.hotspots.csv.reader;

/**
 * Classe per la definizione della configurazione della lettura di un csv di hotspot,
 * nella quale si indicano le chiavi per il recupero della posizione e del titolo,
 * oltre che ad individuare una calibrazione del limite dei punti da importare.
 */
public class HotspotCSVReaderConfig {

	/**
	 * Primitive int, so setTitleCol needs a non-null argument; only the constructor turns null
	 * into the default 1.
	 */
	protected int titleCol;
	protected Integer notesCol;
	protected String elementUuid;
	protected Integer xCol;
	protected Integer yCol;
	protected Integer zCol;
	protected Boolean replaceCoords;
	/**
	 * rowSkip and rowLimit are primitives too, so their setters need non-null values, and
	 * setRowSkip stores negatives unchanged, unlike the constructor.
	 */
	protected int rowSkip;
	protected int rowLimit;

	// Bounding box
	protected Double xMin;
	protected Double xMax;
	protected Double yMin;
	protected Double yMax;

	protected char delimiter;

	public boolean isExtended() {
		// importazione avanzata è caratterizzata dalla presenza di elementUuid
		return elementUuid != null;
	}

	public String getElementUuid() {
		return elementUuid;
	}

	public void setElementUuid(String elementUuid) {
		this.elementUuid = elementUuid;
	}

	public Integer getTitleCol() {
		return titleCol;
	}
	
	public void setTitleCol(Integer titleCol) {
		this.titleCol = titleCol;
	}

	public Integer getNotesCol() {
		return notesCol;
	}
	
	public void setNotesCol(Integer notesCol) {
		this.notesCol = notesCol;
	}

	public boolean processNotes() {
		return notesCol != null;
	}

	public Integer getRowSkip() {
		return rowSkip;
	}

	public Integer getxCol() {
		return xCol;
	}
	
	public void setxCol(Integer xCol) {
		this.xCol = xCol;
	}
	
	public boolean processXCol() {
		return xCol != null;
	}
	
	public Integer getyCol() {
		return yCol;
	}
	
	public void setyCol(Integer yCol) {
		this.yCol = yCol;
	}
	
	public boolean processYCol() {
		return yCol != null;
	}
	
	public Integer getzCol() {
		return zCol;
	}
	
	public void setzCol(Integer zCol) {
		this.zCol = zCol;
	}
	
	public boolean processZCol() {
		return zCol != null;
	}
	
	/**
	 * True only when no element UUID is set and all three coordinate columns are given; for
	 * example xCol=2, yCol=3, zCol=null gives false.
	 */
	public boolean existSpatialCoords() {
		return !isExtended() && processXCol() && processYCol() && processZCol();
	}

	public Boolean getReplaceCoords() {
		return replaceCoords;
	}

	public void setReplaceCoords(Boolean replaceCoords) {
		this.replaceCoords = replaceCoords;
	}

	public void setRowSkip(Integer rowSkip) {
		this.rowSkip = rowSkip;
	}

	public Integer getRowLimit() {
		return rowLimit;
	}
	
	public void setRowLimit(Integer rowLimit) {
		this.rowLimit = rowLimit;
	}

	public Double getxMin() {
		return xMin;
	}

	public void setxMin(Double xMin) {
		this.xMin = xMin;
	}

	public Double getxMax() {
		return xMax;
	}

	public void setxMax(Double xMax) {
		this.xMax = xMax;
	}

	public Double getyMin() {
		return yMin;
	}

	public void setyMin(Double yMin) {
		this.yMin = yMin;
	}

	public Double getyMax() {
		return yMax;
	}

	public void setyMax(Double yMax) {
		this.yMax = yMax;
	}

	public char getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}

	public HotspotCSVReaderConfig(Integer titleCol, Integer notesCol, String elementUuid, Integer xCol, Integer yCol,
			Integer zCol, Boolean replaceCoords, Integer rowSkip, Integer rowLimit, Double xMin, Double xMax, Double yMin, Double yMax,
			char delimiter) {
		this.titleCol = titleCol == null ? 1 : titleCol;
		this.notesCol = notesCol;
		// Null or negative input becomes 0, so rowSkip -3 is stored as 0, while 5 stays 5.
		this.rowSkip = rowSkip != null && rowSkip >= 0 ? rowSkip : 0;
		// Null means no practical cap, Integer.MAX_VALUE rows; an explicit 0 is kept as is.
		this.rowLimit = rowLimit == null ? Integer.MAX_VALUE : rowLimit;
		this.delimiter = delimiter;
		this.elementUuid = elementUuid;
		// se c'è l'esplicita richiesta di importazione avanzata, i default delle
		// colonne (anche se non indicate) saranno a partire dalla quarta
		if (elementUuid == null) {
			this.xCol = xCol;
			this.yCol = yCol;
		} else {
			// With an element UUID, a missing column falls back to 4 for x and 5 for y, so
			// xCol=null, yCol=7 gives columns 4 and 7.
			this.xCol = xCol == null ? 4 : xCol;
			this.yCol = yCol == null ? 5 : yCol;
		}
		// zCol gets no default in either mode, so a null z column stays null even for extended
		// imports.
		this.zCol = zCol;
		this.replaceCoords = replaceCoords;
		this.xMin = xMin;
		this.yMin = yMin;
		this.xMax = xMax;
		this.yMax = yMax;
	}

	public static HotspotCSVReaderConfig with(Integer titleCol, Integer notesCol, String elementUuid, Integer xCol, Integer yCol,
			Integer zCol, Boolean replaceCoords, Integer rowSkip, Integer rowLimit, Double xMin, Double xMax, Double yMin, Double yMax, char delimiter) {
		return new HotspotCSVReaderConfig(titleCol, notesCol, elementUuid, xCol, yCol, zCol, replaceCoords, rowSkip, rowLimit, xMin, xMax, yMin, yMax, delimiter);
	}

	@Override
	public String toString() {
		// Optional fields that are null are left out, but xCol and yCol are always printed,
		// showing null when unset.
		return "HotspotImportCSVConfig [titleCol=" + titleCol + ", " + (notesCol != null ? "notesCol=" + notesCol + ", " : "") 
				+ (elementUuid != null ? "elementUuid=" + elementUuid + ", " : "") 
				+ "xCol=" + xCol + ", yCol=" + yCol + ", " + (zCol != null ? "zCol=" + zCol + ", " : "") 
				+ (replaceCoords != null ? "replaceCoords=" + replaceCoords + ", " : "") + "rowSkip=" + rowSkip 
				+ ", rowLimit=" + rowLimit + ", " + (xMin != null ? "xMin=" + xMin + ", " : "") 
				+ (xMax != null ? "xMax=" + xMax + ", " : "") + (yMin != null ? "yMin=" + yMin + ", " : "") 
				+ (yMax != null ? "yMax=" + yMax + ", " : "") + "delimiter=" + delimiter + "]";
	}

}
