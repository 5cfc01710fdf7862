package co.melnoria.plantview.local.components.zoomify;

import java.math.BigDecimal;

/**
 * Holder class for Zoomify options.
 *
 */
public class ZoomifyOptions {

    /**
     * The width of the current image. OBS this value depend by the image orientation.
     */
    private int width;

    /**
     * The height of the current image. OBS this value depend by the image orientation.
     */
    private int height;

    /**
     * The tile size used in all the Zoomify tiles.
     */
    private int tileSize;

    /**
     * The optional tolerance used in studio mode.
     */
    private BigDecimal tolerance;

    /**
     * The optional checksum to determine if use server side cached tiles or not.
     */
    private String checksum;

    /**
     * The optional token to impersonate the current user in the image request phase.
     *
     * @see ImageTokenService
     */
    private String token;

    /**
     * If {@code true} an hidden tab close event will be setted to unload zoomify tiles and save memory.
     */
    private boolean unloadInvisibleTiles;

    /**
     * Returns the width of the current image. OBS this value depend by the image orientation.
     *
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the width of the current image. OBS this value depend by the image orientation.
     *
     * @param width
     *            the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns the height of the current image. OBS this value depend by the image orientation.
     *
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the height of the current image. OBS this value depend by the image orientation.
     *
     * @param height
     *            the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the tile size used in all the Zoomify tiles.
     *
     * @return the tileSize
     */
    public int getTileSize() {
        return tileSize;
    }

    /**
     * Sets the tile size used in all the Zoomify tiles.
     *
     * @param tileSize
     *            the tileSize to set
     */
    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    /**
     * Returns the optional tolerance used in studio mode.
     *
     * @return the tolerance
     */
    public BigDecimal getTolerance() {
        return tolerance;
    }

    /**
     * Sets the optional tolerance used in studio mode.
     *
     * @param tolerance
     *            the tolerance to set
     */
    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Returns the optional checksum to determine if use server side cached tiles or not.
     *
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * Sets the optional checksum to determine if use server side cached tiles or not.
     *
     * @param checksum
     *            the checksum to set
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Returns the optional token to impersonate the current user in the image request phase.
     *
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * Sets the optional token to impersonate the current user in the image request phase.
     *
     * @param token
     *            the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns if an hidden tab close event will be setted to unload zoomify tiles and save memory.
     *
     * @return true if an hidden tab close event will be setted, false otherwise.
     */
    public boolean isUnloadInvisibleTiles() {
        return unloadInvisibleTiles;
    }

    /**
     * Sets if an hidden tab close event will be setted to unload zoomify tiles and save memory.
     *
     * @param unloadInvisibleTiles
     *            is true if an hidden tab close event will be setted, false otherwise.
     */
    public void setUnloadInvisibleTiles(boolean unloadInvisibleTiles) {
        this.unloadInvisibleTiles = unloadInvisibleTiles;
    }

    /**
     * Flips the image dimensions in width and height
     */
    public void flipDimension() {
        // Swaps width and height, so calling it twice restores the originals: 4000x3000 becomes
        // 3000x4000. The tile size is not touched.
        int h = height;
        this.height = this.width;
        this.width = h;
    }

    public ZoomifyOptions(int width, int height, int tileSize, String token) {
        // The tolerance and checksum both stay null here, so toString leaves them out.
        this(width, height, tileSize, null, null, token);
    }

    public ZoomifyOptions(int width, int height, int tileSize, String checksum, String token) {
        // The tolerance defaults to 0.8. 8 at scale 1 is 8.0, and dividing by 10 keeps scale 1,
        // giving 0.8, which prints as "0.8".
        this(width, height, tileSize, BigDecimal.valueOf(8).setScale(1).divide(BigDecimal.valueOf(10)), checksum,
                token);
    }

    /**
     * No value is checked, so a zero or negative size or tile size is stored as given. In every
     * constructor unloadInvisibleTiles starts false, and only the setter turns it on.
     */
    public ZoomifyOptions(int width, int height, int tileSize, BigDecimal tolerance, String checksum, String token) {
        this.width = width;
        this.height = height;
        this.tileSize = tileSize;
        this.tolerance = tolerance;
        this.checksum = checksum;
        this.token = token;
    }

    @Override
    public String toString() {
        // Optional fields that are null are left out. Width, height, tileSize and
        // unloadInvisibleTiles are always printed.
        return "ZoomifyOptions [width=" + width + ", height=" + height + ", tileSize=" + tileSize + ", "
                + (tolerance != null ? "tolerance=" + tolerance + ", " : "")
                + (checksum != null ? "checksum=" + checksum + ", " : "")
                + (token != null ? "token=" + token + ", " : "") + "unloadInvisibleTiles=" + unloadInvisibleTiles + "]";
    }

}
// END OF co.melnoria.plantview.local.components.zoomify.ZoomifyOptions
