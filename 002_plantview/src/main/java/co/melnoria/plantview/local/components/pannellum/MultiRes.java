/*
 * Holds tile settings for a multi-resolution panorama and keeps maxLevel derived from
 * cubeResolution and tileResolution. Each of those two setters recomputes it, so an explicit
 * setMaxLevel value lasts only until either one is set again.
 */
package co.melnoria.plantview.local.components.pannellum;

import java.util.Objects;

public class MultiRes {
  private String basePath;
  private String path;
  private String extension;
  private Integer tileResolution;
  private Integer maxLevel;
  private Integer cubeResolution;

  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public Integer getTileResolution() {
    return tileResolution;
  }

  public void setTileResolution(Integer tileResolution) {
    this.tileResolution = tileResolution;
    buildMaxLevel();
  }

  public Integer getMaxLevel() {
    return maxLevel;
  }

  public void setMaxLevel(Integer maxLevel) {
    this.maxLevel = maxLevel;
  }

  public Integer getCubeResolution() {
    return cubeResolution;
  }

  public void setCubeResolution(Integer cubeResolution) {
    this.cubeResolution = cubeResolution;
    buildMaxLevel();
  }

  // Number of levels needed to halve the cube size down to the tile size
  protected void buildMaxLevel() {
    // Runs only once both values are set; otherwise maxLevel keeps its old value. Example: cube
    // 4096 with tile 512 halves to 2048, 1024 and 512, giving 4. Cube 1000 with tile 300 uses
    // integer division to reach 500 and 250, giving 3.
    if (Objects.nonNull(cubeResolution) && Objects.nonNull(tileResolution)) {
      // Starts at 1, so a cube no larger than the tile gives a single level.
      this.maxLevel = 1;
      int cubeSize = cubeResolution;
      while (cubeSize > tileResolution) {
        cubeSize /= 2;
        this.maxLevel++;
      }
    }
  }
  
  @Override
  public String toString() {
    return "MultiRes ["
        + (basePath != null ? "basePath=" + basePath + ", " : "")
        + (path != null ? "path=" + path + ", " : "")
        + (extension != null ? "extension=" + extension + ", " : "")
        + (tileResolution != null ? "tileResolution=" + tileResolution + ", " : "")
        + (maxLevel != null ? "maxLevel=" + maxLevel + ", " : "")
        + (cubeResolution != null ? "cubeResolution=" + cubeResolution : "")
        + "]";
  }
  
}
