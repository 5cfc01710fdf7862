/*
 * Binds the upload of a CSV file for hotspot preview together with its reading options: which
 * columns hold the title, notes and x/y/z values, rows to skip and the row limit, coordinate
 * bounds, and the delimiter. getImportConfig turns every option except the file into a
 * HotspotCSVReaderConfig. The file itself is kept apart and read by the caller through getData.
 * Numeric and flag options are wrapper types, so an option the form did not send stays null and
 * reaches the config as null.
 */
package co.melnoria.plantview.local.web.controller.hotspots;

import co.melnoria.plantview.local.components.hotspots.csv.reader.HotspotCSVReaderConfig;

import org.springframework.web.multipart.MultipartFile;

/**
 * Preview Hotspot(s) in CSV format form
 */
public class HotspotPreviewCSVForm implements HotspotExchangeCSVForm {

	/**
	 * The uploaded file; it is not part of the reader config and is printed only as its name and
	 * size.
	 */
	protected MultipartFile data;
	protected Integer titleCol;
	protected Integer notesCol;

	/**
	 * When set, the preview counts as extended (see isExtended) and the UUID also goes into the
	 * reader config.
	 */
	protected String elementUuid;
	protected Integer xCol;
	protected Integer yCol;
	protected Integer zCol;
	protected Boolean replaceCoords;
	protected Integer rowSkip;
	protected Integer rowLimit;
	protected Double xMin;
	protected Double xMax;
	protected Double yMin;
	protected Double yMax;
	
	protected Delimiters delimiter;
	
	public MultipartFile getData() {
		return data;
	}
	public void setData(MultipartFile data) {
		this.data = data;
	}
	
	/**
	 * Checks only for null: an upload with zero bytes still counts as present.
	 */
	public boolean isDataEmpty() {
		return data == null;
	}
	
	public boolean isDataFull() {
		return ! isDataEmpty();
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
	/**
	 * The lower-case x in getxCol/setxCol matches the property name xCol as bean binding derives
	 * it; the y, z and min/max accessors follow the same pattern.
	 */
	public Integer getxCol() {
		return xCol;
	}
	public void setxCol(Integer xCol) {
		this.xCol = xCol;
	}
	public Integer getyCol() {
		return yCol;
	}
	public void setyCol(Integer yCol) {
		this.yCol = yCol;
	}
	public Integer getzCol() {
		return zCol;
	}
	public void setzCol(Integer zCol) {
		this.zCol = zCol;
	}
	public Boolean getReplaceCoords() {
		return replaceCoords;
	}
	public void setReplaceCoords(Boolean replaceCoords) {
		this.replaceCoords = replaceCoords;
	}
	public Integer getRowSkip() {
		return rowSkip;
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
	public Delimiters getDelimiter() {
		return delimiter;
	}
	public void setDelimiter(Delimiters delimiter) {
		this.delimiter = delimiter;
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
	/**
	 * True only when elementUuid is non-null; same rule as in the export form.
	 */
	public boolean isExtended() {
		return elementUuid != null;
	}
	public String getElementUuid() {
		return elementUuid;
	}
	public void setElementUuid(String elementUuid) {
		this.elementUuid = elementUuid;
	}
	
	/**
	 * The bounds go in as xMin, xMax, yMin, yMax. Keep this order matched to
	 * HotspotCSVReaderConfig.with. The delimiter must be set, or
	 * this throws NullPointerException.
	 */
	public HotspotCSVReaderConfig getImportConfig() {
		return HotspotCSVReaderConfig.with(
				titleCol,
				notesCol,
				elementUuid,
				xCol,
				yCol, 
				zCol, 
				replaceCoords, 
				rowSkip, 
				rowLimit,
				xMin,
				xMax,
				yMin,
				yMax,
				delimiter.delimiter());
	}
	
	@Override
	public String toString() {
		// Shows the upload by its original file name and size, never its content, and leaves out
		// every null option.
		return "HotspotPreviewCSVForm ["
				+ (data != null ? "data={name=" + data.getOriginalFilename() + 
						", size=" + data.getSize() + "}, " : "")
				+ (titleCol != null ? "titleCol=" + titleCol + ", " : "") + (notesCol != null ? "notesCol=" + notesCol + ", " : "")
				+ (elementUuid != null ? "elementUuid=" + elementUuid + ", " : "")
				+ (xCol != null ? "xCol=" + xCol + ", " : "") 
				+ (yCol != null ? "yCol=" + yCol + ", " : "")
				+ (zCol != null ? "zCol=" + zCol + ", " : "") 
				+ (replaceCoords != null ? "replaceCoords=" + replaceCoords + ", " : "")
				+ (rowSkip != null ? "rowSkip=" + rowSkip + ", " : "") + (rowLimit != null ? "rowLimit=" + rowLimit + ", " : "")
				+ (xMin != null ? "xMin=" + xMin + ", " : "")
				+ (xMax != null ? "xMax=" + xMax + ", " : "")
				+ (yMin != null ? "yMin=" + yMin + ", " : "")
				+ (yMax != null ? "yMax=" + yMax + ", " : "")
				+ (delimiter != null ? "delimiter=" + delimiter : "") + "]";
	}

}
