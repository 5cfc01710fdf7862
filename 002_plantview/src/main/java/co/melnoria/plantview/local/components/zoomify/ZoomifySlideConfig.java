package co.melnoria.plantview.local.components.zoomify;

import co.melnoria.projects.domain.BaseBucketElement;

/**
 * The configuration representation of a Zoomify Viewer in slide show context.
 *
 */
public class ZoomifySlideConfig extends ZoomifyConfig {

    /**
     * The slide bucket index associated to the given element.
     */
    protected int index;

    /**
     * The bucket element id of the slide.
     */
    protected BaseBucketElement.BucketElementId id;

    /**
     * The checksum of the current element.
     */
    protected String checksum;

    /**
     * The slide bucket index associated to the given element.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets the slide bucket index associated to the given element.
     *
     * @param index
     *            the index to set
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The bucket element id of the slide.
     *
     * @return the id
     */
    public BaseBucketElement.BucketElementId getId() {
        return id;
    }

    /**
     * Sets the bucket element id of the slide.
     *
     * @param id
     *            the id to set
     */
    public void setId(BaseBucketElement.BucketElementId id) {
        this.id = id;
    }

    /**
     * The checksum of the current slide.
     *
     * @return the checksum
     */
    public String getChecksum() {
        // This checksum is held apart from the one in the options. ZoomifyService sets both from
        // the same bucket element.
        return checksum;
    }

    /**
     * Sets the checksum of the current slide.
     *
     * @param checksum
     *            the checksum to set
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Leaves index at 0, and id and checksum null.
     */
    public ZoomifySlideConfig() {
    }

    /**
     * Copies the raw tileUrl and shares the same options object with the source config. A null
     * config throws NullPointerException.
     */
    public ZoomifySlideConfig(ZoomifyConfig config) {
        this.worldMap = config.worldMap;
        this.tileUrl = config.tileUrl;
        this.options = config.options;
    }

    /**
     * The slide fields must be set afterwards; this copies only the base config fields.
     */
    public static ZoomifySlideConfig from(ZoomifyConfig config) {
        return new ZoomifySlideConfig(config);
    }

    @Override
    public String toString() {
        // The index is always printed, even when left at its default of 0.
        return "ZoomifySlideConfig [index=" + index + ", " + (id != null ? "id=" + id + ", " : "")
                + (checksum != null ? "checksum=" + checksum + ", " : "") + "worldMap=" + worldMap + ", "
                + (tileUrl != null ? "tileUrl=" + tileUrl + ", " : "") + (options != null ? "options=" + options : "")
                + "]";
    }

}
// END OF co.melnoria.plantview.local.components.zoomify.ZoomifySlideConfig
