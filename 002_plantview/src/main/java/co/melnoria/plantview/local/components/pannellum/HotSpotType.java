/*
 * Lists the two kinds of hot spot: scene and info.
 */
package co.melnoria.plantview.local.components.pannellum;

public enum HotSpotType {
  scene, info;
}
