/*
 * Holds a face name and its suffixes as plain strings; toString leaves out any field that is null.
 */
package co.melnoria.plantview.local.components.domain;

public class CubeFace {

    private String face;
    private String suffixes;

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getSuffixes() {
        return suffixes;
    }

    public void setSuffixes(String suffixes) {
        this.suffixes = suffixes;
    }

    @Override
    public String toString() {
        return "CubeFace [" + (face != null ? "face=" + face + ", " : "") + (suffixes != null ? "suffixes=" + suffixes : "") + "]";
    }

}
