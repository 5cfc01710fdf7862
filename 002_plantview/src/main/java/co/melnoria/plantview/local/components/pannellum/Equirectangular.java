/*
 * Standalone holder for a single equirectangular image: its panorama string, the haov, vaov and
 * vOffset values, the ignoreGPanoXMP flag and a backgroundColor array. It has the same fields as
 * EquirectangularConfig but no scene-level settings.
 */
package co.melnoria.plantview.local.components.pannellum;

import java.util.Arrays;

public class Equirectangular {

  private String panorama;
  private Double haov;
  private Double vaov;
  private Double vOffset;
  private Boolean ignoreGPanoXMP;
  /**
   * Kept by reference: the setter stores the caller's array and the getter returns it, so edits
   * made on either side show here.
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

  @Override
  public String toString() {
    // Arrays.toString prints the color values, e.g. backgroundColor=[0, 0, 0], rather than the
    // array's identity hash.
    return "Equirectangular ["
        + (panorama != null ? "panorama=" + panorama + ", " : "")
        + (haov != null ? "haov=" + haov + ", " : "")
        + (vaov != null ? "vaov=" + vaov + ", " : "")
        + (vOffset != null ? "vOffset=" + vOffset + ", " : "")
        + (ignoreGPanoXMP != null ? "ignoreGPanoXMP=" + ignoreGPanoXMP + ", " : "")
        + (backgroundColor != null ? "backgroundColor=" + Arrays.toString(backgroundColor) : "")
        + "]";
  }
  
}
