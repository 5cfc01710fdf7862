/*
 * Applies a per-axis affine map, x to scale*(a*x+b) and y to scale*(c*y+d), and its inverse; a
 * null scale counts as 1.
 */
package co.melnoria.plantview.local.components.leaflet;

import java.util.Optional;

public class Transformation {

    protected double a;
    protected double b;
    protected double c;
    protected double d;

    public Transformation(double a, double b, double c, double d) {

        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /**
     * Works on a clone, so the argument is unchanged. With a=1, b=2, c=-1, d=3 and scale 2, (4,5)
     * maps to (12,-4).
     */
    public Point transform (Point point, Integer scale) {
        return _transform(point.clone(), scale);
    }

    private Point _transform(Point point, Integer scale) {
        scale = resolveScale(scale);
        point.x = scale * (this.a * point.x + this.b);
        point.y = scale * (this.c * point.y + this.d);
        return point;
    }

    /**
     * Reverses transform, so (12,-4) maps back to (4,5) with the same values; an a or c of zero
     * gives infinite or NaN results.
     */
    public Point untransform(Point point, Integer scale) {
        scale = resolveScale(scale);
        return new Point(
                (point.x / scale - this.b) / this.a,
                (point.y / scale - this.d) / this.c
        );
    }

    private int resolveScale(Integer scale){
        return Optional.ofNullable(scale).orElse(1);
    }
}
