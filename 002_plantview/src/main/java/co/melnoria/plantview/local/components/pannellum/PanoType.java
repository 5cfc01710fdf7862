/*
 * Names the three image layouts. Each config subclass constructor stores one of them in type.
 */
package co.melnoria.plantview.local.components.pannellum;

public enum PanoType {
  multires, cubemap, equirectangular;
}
