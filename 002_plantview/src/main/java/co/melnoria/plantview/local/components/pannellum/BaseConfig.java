/*
 * Holds the settings shared by every panorama scene config as plain get/set properties, plus a hot
 * spot list that is created lazily. Subclasses fix the type in their constructors and add their
 * own image source fields. Boxed types let null mean unset, and toString relies on that to leave
 * those fields out.
 */
package co.melnoria.plantview.local.components.pannellum;

import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BaseConfig {
  
  /**
   * Fields are protected so subclass toString methods can read them directly. hotSpots is private
   * and is reached only through its accessors.
   */
  protected String sceneId;
  protected ProjectElementNode node;
  protected PanoType type;
  /**
   * A fresh instance starts with autoLoad true, cors "use-credentials" and showFullscreenCtrl
   * false. Every other field starts null.
   */
  protected Boolean autoLoad = true;
  protected Boolean compass;
  protected String compassClass;
  protected Boolean compassReverse;
  protected Boolean symlink;
  protected BucketElement symlinkElement;
  protected Double northOffset;
  protected Double yaw;
  protected String cors = "use-credentials";
  protected Boolean showFullscreenCtrl = false;
  protected String fullscreenTitle;
  protected Integer imageWidth;
  protected Integer imageHeight;

  protected String checksum;
  protected String token;

  /**
   * Stays null until setHotSpots or the first addHotSpot call.
   */
  private List<HotSpot> hotSpots;
  
  public String getSceneId() {
    return sceneId;
  }
  public void setSceneId(String sceneId) {
    this.sceneId = sceneId;
  }
  public ProjectElementNode getNode() {
    return node;
  }
  public void setNode(ProjectElementNode node) {
    this.node = node;
  }
  public PanoType getType() {
    return type;
  }
  public void setType(PanoType type) {
    this.type = type;
  }
  public Boolean getAutoLoad() {
    return autoLoad;
  }
  public void setAutoLoad(Boolean autoLoad) {
    this.autoLoad = autoLoad;
  }
  public Boolean getCompass() {
    return compass;
  }
  public void setCompass(Boolean compass) {
    this.compass = compass;
  }
  public String getCompassClass() {
    return compassClass;
  }
  public void setCompassClass(String compassClass) {
    this.compassClass = compassClass;
  }
  public Boolean getCompassReverse() {
    return compassReverse;
  }
  public void setCompassReverse(Boolean compassReverse) {
    this.compassReverse = compassReverse;
  }
  public Boolean getSymlink() {
    return symlink;
  }
  public void setSymlink(Boolean symlink) {
    this.symlink = symlink;
  }
  public BucketElement getSymlinkElement() {
    return symlinkElement;
  }
  public void setSymlinkElement(BucketElement symlinkElement) {
    this.symlinkElement = symlinkElement;
  }
  public Double getNorthOffset() {
    return northOffset;
  }
  public void setNorthOffset(Double northOffset) {
    this.northOffset = northOffset;
  }
  public Double getYaw() {
    return yaw;
  }
  public void setYaw(Double yaw) {
    this.yaw = yaw;
  }
  public String getCors() {
    return cors;
  }
  public void setCors(String cors) {
    this.cors = cors;
  }
  public String getFullscreenTitle() {
    return fullscreenTitle;
  }
  public Boolean getShowFullscreenCtrl() {
    return showFullscreenCtrl;
  }
  public void setShowFullscreenCtrl(Boolean showFullscreenCtrl) {
    this.showFullscreenCtrl = showFullscreenCtrl;
  }
  public void setFullscreenTitle(String fullscreenTitle) {
    this.fullscreenTitle = fullscreenTitle;
  }
  public Integer getImageWidth() {
    return imageWidth;
  }
  public void setImageWidth(Integer imageWidth) {
    this.imageWidth = imageWidth;
  }
  public Integer getImageHeight() {
    return imageHeight;
  }
  public void setImageHeight(Integer imageHeight) {
    this.imageHeight = imageHeight;
  }
  public String getChecksum() {
    return checksum;
  }
  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }
  public String getToken() {
    return token;
  }
  public void setToken(String token) {
    this.token = token;
  }
  public List<HotSpot> getHotSpots() {
    return hotSpots;
  }
  /**
   * Stores the given list itself rather than a copy, so later addHotSpot calls add to the caller's
   * list.
   */
  public void setHotSpots(List<HotSpot> hotSpots) {
    this.hotSpots = hotSpots;
  }
  /**
   * Creates an ArrayList on first use, so callers never need to set a list beforehand. Duplicate
   * and null entries are appended as given.
   */
  public void addHotSpot(HotSpot hotspot) {
    if (Objects.isNull(hotSpots)) hotSpots = new ArrayList<>();
    hotSpots.add(hotspot);
  }
  @Override
  public String toString() {
    // Only non-null fields are written. For example, a new instance with only sceneId "s1" set
    // reads BaseConfig [sceneId=s1, autoLoad=true, cors=use-credentials, showFullscreenCtrl=false,
    // ].
    return "BaseConfig ["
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
        + (token != null ? "token=" + token + ", " : "")
        + (hotSpots != null ? "hotSpots=" + hotSpots : "")
        + "]";
  }
}
