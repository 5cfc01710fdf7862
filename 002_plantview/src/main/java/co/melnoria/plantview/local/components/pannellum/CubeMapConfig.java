/*
 * Builds a cube map scene config on top of the BaseConfig settings. The constructor sets the type
 * to cubemap, and the six face strings are stored at fixed indexes through chained add methods.
 */
package co.melnoria.plantview.local.components.pannellum;

import java.util.Arrays;

public class CubeMapConfig extends BaseConfig {

  /**
   * Slots 0 to 5 hold front, right, back, left, up and down, in that order. Any face that is not
   * set stays null.
   */
  private String[] cubeMap = new String[6];
  
  public String[] getCubeMap() {
    return cubeMap;
  }

  /**
   * Replaces the whole array. An array shorter than six, or null, makes the later add methods
   * throw.
   */
  public void setCubeMap(String[] cubeMap) {
    this.cubeMap = cubeMap;
  }

  public CubeMapConfig() {
    this.setType(PanoType.cubemap);
  }

  /**
   * Each add method returns this, so faces can be chained, as in new
   * CubeMapConfig().addFront(a).addRight(b).
   */
  public CubeMapConfig addFront(String url) {
    this.cubeMap[0] = url;
    return this;
  }

  public CubeMapConfig addRight(String url) {
    this.cubeMap[1] = url;
    return this;
  }

  public CubeMapConfig addBack(String url) {
    this.cubeMap[2] = url;
    return this;
  }

  public CubeMapConfig addLeft(String url) {
    this.cubeMap[3] = url;
    return this;
  }

  public CubeMapConfig addUp(String url) {
    this.cubeMap[4] = url;
    return this;
  }

  public CubeMapConfig addDown(String url) {
    this.cubeMap[5] = url;
    return this;
  }

  @Override
  public String toString() {
    // Arrays.toString prints each face and shows null for unset ones, e.g. cubeMap=[f, null, null,
    // null, null, null] after only addFront(f).
    return "CubeMapConfig ["
        + (sceneId != null ? "sceneId=" + sceneId + ", " : "")
        + (node != null ? "node=" + node + ", " : "")
        + (type != null ? "type=" + type + ", " : "")
        + (autoLoad != null ? "autoLoad=" + autoLoad + ", " : "")
        + (compass != null ? "compass=" + compass + ", " : "")
        + (compassClass != null ? "compassClass=" + compassClass + ", " : "")
        + (compassReverse != null ? "compassReverse=" + compassReverse + ", " : "")
        + (northOffset != null ? "northOffset=" + northOffset + ", " : "")
        + (yaw != null ? "yaw=" + yaw + ", " : "")
        + (cors != null ? "cors=" + cors + ", " : "")
        + (showFullscreenCtrl != null ? "showFullscreenCtrl=" + showFullscreenCtrl + ", " : "")
        + (fullscreenTitle != null ? "fullscreenTitle=" + fullscreenTitle + ", " : "")
        + (imageWidth != null ? "imageWidth=" + imageWidth + ", " : "")
        + (imageHeight != null ? "imageHeight=" + imageHeight + ", " : "")
        + (checksum != null ? "checksum=" + checksum + ", " : "")
        + (cubeMap != null ? "cubeMap=" + Arrays.toString(cubeMap) : "")
        + "]";
  }
}
