/*
 * Scene config for multi-resolution tiles. The constructor sets the type to multires and creates a
 * MultiRes. The fluent setters forward each value to that object and return this for chaining.
 */
package co.melnoria.plantview.local.components.pannellum;

public class MultiResConfig extends BaseConfig {

  private MultiRes multiRes;

  public MultiRes getMultiRes() {
    return multiRes;
  }

  /**
   * Keeps the given object itself, so later fluent calls change the caller's MultiRes.
   */
  public void setMultiRes(MultiRes multiRes) {
    this.multiRes = multiRes;
  }

  public MultiResConfig() {
    this.setType(PanoType.multires);
    // Created here so the fluent setters can call into it right away. setMultiRes(null) would make
    // them throw NullPointerException.
    this.multiRes = new MultiRes();
  }

  public MultiResConfig setBasePath(String basePath) {
    this.multiRes.setBasePath(basePath);
    return this;
  }

  public MultiResConfig setPath(String path) {
    this.multiRes.setPath(path);
    return this;
  }

  public MultiResConfig setExtension(String extension) {
    this.multiRes.setExtension(extension);
    return this;
  }

  /**
   * Like setCubeResolution, this also recomputes maxLevel inside MultiRes. Call setMaxLevel after
   * both if an explicit value is wanted.
   */
  public MultiResConfig setTileResolution(Integer tileResolution) {
    this.multiRes.setTileResolution(tileResolution);
    return this;
  }

  public MultiResConfig setMaxLevel(Integer maxLevel) {
    this.multiRes.setMaxLevel(maxLevel);
    return this;
  }

  public MultiResConfig setCubeResolution(Integer cubeResolution) {
    this.multiRes.setCubeResolution(cubeResolution);
    return this;
  }

  @Override
  public String toString() {
    // Prints the MultiRes through its own toString, e.g. multiRes=MultiRes [tileResolution=512,
    // maxLevel=4, cubeResolution=4096] when only those two resolutions are set.
    return "MultiResConfig ["
        + (sceneId != null ? "sceneId=" + sceneId + ", " : "")
        + (node != null ? "node=" + node + ", " : "")
        + (type != null ? "type=" + type + ", " : "")
        + (autoLoad != null ? "autoLoad=" + autoLoad + ", " : "")
        + (compass != null ? "compass=" + compass + ", " : "")
        + (compassClass != null ? "compassClass=" + compassClass + ", " : "")
        + (compassReverse != null ? "compassReverse=" + compassReverse + ", " : "")
        + (symlink != null ? "symlink=" + symlink + ", " : "")
        + (symlinkElement != null ? "symlinkElement=" + symlinkElement + ", " : "")
        + (northOffset != null ? "northOffset=" + northOffset + ", " : "")
        + (yaw != null ? "yaw=" + yaw + ", " : "")
        + (cors != null ? "cors=" + cors + ", " : "")
        + (showFullscreenCtrl != null ? "showFullscreenCtrl=" + showFullscreenCtrl + ", " : "")
        + (fullscreenTitle != null ? "fullscreenTitle=" + fullscreenTitle + ", " : "")
        + (imageWidth != null ? "imageWidth=" + imageWidth + ", " : "")
        + (imageHeight != null ? "imageHeight=" + imageHeight + ", " : "")
        + (checksum != null ? "checksum=" + checksum + ", " : "")
        + (multiRes != null ? "multiRes=" + multiRes : "")
        + "]";
  }
}
