package co.melnoria.plantview.local.components.zoomify;

import co.melnoria.projects.domain.ProjectElementNode;

/**
 * The configuration representation of a Zoomify Viewer.
 *
 */
public class ZoomifySceneConfig extends ZoomifyConfig {

    /**
     * The scene id.
     */
    protected String sceneId;

    /**
     * The project node of the scene.
     */
    protected ProjectElementNode node;

    /**
     * The scene id. May be <code>null</code>.
     *
     * @return the sceneId
     */
    public String getSceneId() {
        return sceneId;
    }

    /**
     * Sets the scene id.
     *
     * @param sceneId
     *            the sceneId to set
     */
    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * The project node of the scene.
     *
     * @return the node
     */
    public ProjectElementNode getNode() {
        return node;
    }

    /**
     * Sets The project node of the scene.
     *
     * @param node
     *            the node to set
     */
    public void setNode(ProjectElementNode node) {
        this.node = node;
    }

    /**
     * Leaves sceneId and node null, worldMap false, and tileUrl and options null.
     */
    public ZoomifySceneConfig() {
    }

    /**
     * Copies the raw tileUrl field, not the getter, so no slash is added here. The options object
     * is shared, not copied, so changing it affects both configs. A null config throws
     * NullPointerException.
     */
    public ZoomifySceneConfig(ZoomifyConfig config) {
        this.worldMap = config.worldMap;
        this.tileUrl = config.tileUrl;
        this.options = config.options;
    }

    public static ZoomifySceneConfig from(ZoomifyConfig config) {
        return new ZoomifySceneConfig(config);
    }

    @Override
    public String toString() {
        // Null sceneId, node, tileUrl and options are left out of the text.
        return "ZoomifySceneConfig [" + (sceneId != null ? "sceneId=" + sceneId + ", " : "")
                + (node != null ? "node=" + node + ", " : "") + "worldMap=" + worldMap + ", "
                + (tileUrl != null ? "tileUrl=" + tileUrl + ", " : "") + (options != null ? "options=" + options : "")
                + "]";
    }

}
// END OF co.melnoria.plantview.local.components.zoomify.ZoomifySceneConfig
