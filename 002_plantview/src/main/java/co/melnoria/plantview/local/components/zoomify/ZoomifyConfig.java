package co.melnoria.plantview.local.components.zoomify;

/**
 * The configuration representation of Zoomify viewer.
 *
 */
public class ZoomifyConfig {

    /**
     * Flag telling if the configuration is for a world map or a standard image.
     */
    protected boolean worldMap;

    /**
     * The tile folder base URL. May be <code>null</code>.
     */
    protected String tileUrl;

    /**
     * The Zoomify options. May be <code>null</code>.
     */
    protected ZoomifyOptions options;

    /**
     * Returns if the configuration is for a world map or a standard image.
     *
     * @return {@code true} if world map, {@code false} otherwise.
     */
    public boolean isWorldMap() {
        return worldMap;
    }

    /**
     * Sets the flag telling if the configuration is for a world map or a standard image.
     *
     * @param worldMap
     *            is {@code true} if world map, {@code false} otherwise
     */
    public void setWorldMap(boolean worldMap) {
        this.worldMap = worldMap;
    }

    /**
     * Returns the tile folder base URL. May be <code>null</code>.
     *
     * @return the url
     */
    public String getTileUrl() {
        return tileUrl == null ? null : tileUrl.endsWith("/") ? tileUrl : tileUrl.concat("/");
    }

    /**
     * Sets the tile folder base URL.
     *
     * @param tileUrl
     *            the tile base url to set.
     */
    public void setTileUrl(String tileUrl) {
        this.tileUrl = tileUrl;
    }

    /**
     * Returns zoomify options.
     *
     * @return the options
     */
    public ZoomifyOptions getOptions() {
        return options;
    }

    /**
     * Sets zoomify options
     *
     * @param options
     *            the options to set.
     */
    public void setOptions(ZoomifyOptions options) {
        this.options = options;
    }

    @Override
    public String toString() {
        // Null tileUrl and options are left out of the text. This reads the raw field, so the
        // printed URL may lack the trailing slash that getTileUrl adds.
        return "ZoomifyConfig [worldMap=" + worldMap + ", " + (tileUrl != null ? "tileUrl=" + tileUrl + ", " : "")
                + (options != null ? "options=" + options : "") + "]";
    }

}
// END OF co.melnoria.plantview.local.components.zoomify.ZoomifyConfig
