/*
 * Holds tour-wide defaults: the scene to open first, a fade duration, and viewer flags shared by
 * all scenes. It does not extend BaseConfig, so its cors, autoLoad and fullscreen fields are
 * separate copies that start with the same values.
 */
package co.melnoria.plantview.local.components.pannellum;

public class DefaultTourConfig {
  /**
   * Null until set; nothing here checks it against any scene id.
   */
  protected String firstScene;
  /**
   * Starts at 1000. Setting it to null makes toString leave it out.
   */
  protected Long sceneFadeDuration = 1000L;
  protected Boolean autoLoad = true;
  /**
   * Starts false. As in BaseConfig, autoLoad starts true and showFullscreenCtrl starts false.
   */
  protected Boolean hotSpotDebug = false;
  protected String cors = "use-credentials";
  protected Boolean showFullscreenCtrl = false;
  protected String fullscreenTitle;

  public String getFirstScene() {
    return firstScene;
  }
  public void setFirstScene(String firstScene) {
    this.firstScene = firstScene;
  }
  public Long getSceneFadeDuration() {
    return sceneFadeDuration;
  }
  public void setSceneFadeDuration(Long sceneFadeDuration) {
    this.sceneFadeDuration = sceneFadeDuration;
  }
  public Boolean getAutoLoad() {
    return autoLoad;
  }
  public void setAutoLoad(Boolean autoLoad) {
    this.autoLoad = autoLoad;
  }
  public Boolean getHotSpotDebug() {
    return hotSpotDebug;
  }
  public void setHotSpotDebug(Boolean hotSpotDebug) {
    this.hotSpotDebug = hotSpotDebug;
  }
  public String getCors() {
    return cors;
  }
  public void setCors(String cors) {
    this.cors = cors;
  }
  public Boolean getShowFullscreenCtrl() {
    return showFullscreenCtrl;
  }
  public void setShowFullscreenCtrl(Boolean showFullscreenCtrl) {
    this.showFullscreenCtrl = showFullscreenCtrl;
  }
  public String getFullscreenTitle() {
    return fullscreenTitle;
  }
  public void setFullscreenTitle(String fullscreenTitle) {
    this.fullscreenTitle = fullscreenTitle;
  }
  @Override
  public String toString() {
    // Only non-null fields appear. A new instance therefore prints sceneFadeDuration, autoLoad,
    // hotSpotDebug, cors and showFullscreenCtrl, but not firstScene or fullscreenTitle.
    return "DefaultTourConfig ["
        + (firstScene != null ? "firstScene=" + firstScene + ", " : "")
        + (sceneFadeDuration != null ? "sceneFadeDuration=" + sceneFadeDuration + ", " : "")
        + (autoLoad != null ? "autoLoad=" + autoLoad + ", " : "")
        + (hotSpotDebug != null ? "hotSpotDebug=" + hotSpotDebug + ", " : "")
        + (cors != null ? "cors=" + cors + ", " : "")
        + (showFullscreenCtrl != null ? "showFullscreenCtrl=" + showFullscreenCtrl + ", " : "")
        + (fullscreenTitle != null ? "fullscreenTitle=" + fullscreenTitle : "")
        + "]";
  }
}
