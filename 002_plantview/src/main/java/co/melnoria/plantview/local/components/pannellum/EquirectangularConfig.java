/*
 * Extends BaseConfig with the single-image fields of Equirectangular and sets the type to
 * equirectangular on construction.
 */
package co.melnoria.plantview.local.components.pannellum;

/**
 * There is no toString of its own, so an instance prints as BaseConfig [...] and its own fields
 * never appear in that text.
 */
public class EquirectangularConfig extends BaseConfig {
  
  private String panorama;
  private Double haov;
  private Double vaov;
  private Double vOffset;
  private Boolean ignoreGPanoXMP;
  /**
   * Stored and returned by reference, as in Equirectangular.
   */
  private int[] backgroundColor;
  
  public String getPanorama() {
    return panorama;
  }
  public void setPanorama(String panorama) {
    this.panorama = panorama;
  }
  public Double getHaov() {
    return haov;
  }
  public void setHaov(Double haov) {
    this.haov = haov;
  }
  public Double getVaov() {
    return vaov;
  }
  public void setVaov(Double vaov) {
    this.vaov = vaov;
  }
  public Double getvOffset() {
    return vOffset;
  }
  public void setvOffset(Double vOffset) {
    this.vOffset = vOffset;
  }
  public Boolean getIgnoreGPanoXMP() {
    return ignoreGPanoXMP;
  }
  public void setIgnoreGPanoXMP(Boolean ignoreGPanoXMP) {
    this.ignoreGPanoXMP = ignoreGPanoXMP;
  }
  public int[] getBackgroundColor() {
    return backgroundColor;
  }
  public void setBackgroundColor(int[] backgroundColor) {
    this.backgroundColor = backgroundColor;
  }
  public EquirectangularConfig() {
    this.setType(PanoType.equirectangular);
  }
  
}
