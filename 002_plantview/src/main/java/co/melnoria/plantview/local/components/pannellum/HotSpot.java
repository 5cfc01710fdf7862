/*
 * Plain mutable bean for one hotspot. All fields are object types, so pitch and yaw stay null
 * until they are set rather than defaulting to zero. The accessors only store and return values,
 * with no checks or defaults.
 */
package co.melnoria.plantview.local.components.pannellum;

/**
 * A Pannellum scene hotspot: a marker at pitch/yaw that shows text or links to another scene.
 */
public class HotSpot {

  private Double pitch;
  private Double yaw;
  private HotSpotType type;
  private String text;
  private String sceneId;

  public Double getPitch() {
    return pitch;
  }
  public void setPitch(Double pitch) {
    this.pitch = pitch;
  }
  public Double getYaw() {
    return yaw;
  }
  public void setYaw(Double yaw) {
    this.yaw = yaw;
  }
  public HotSpotType getType() {
    return type;
  }
  public void setType(HotSpotType type) {
    this.type = type;
  }
  public String getText() {
    return text;
  }
  public void setText(String text) {
    this.text = text;
  }
  public String getSceneId() {
    return sceneId;
  }
  public void setSceneId(String sceneId) {
    this.sceneId = sceneId;
  }
}
