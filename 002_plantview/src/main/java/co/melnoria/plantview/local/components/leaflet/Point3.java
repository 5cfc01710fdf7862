/*
 * The three-dimensional counterpart of Point, following the same clone-then-mutate pattern: public
 * methods copy this point and call a private underscore method that changes and returns the copy,
 * so the receiver stays as it was. toPoint drops z to get back to the two-dimensional class.
 */
package co.melnoria.plantview.local.components.leaflet;

import co.melnoria.projects.domain.Coords;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Point3 {

    protected double x;
    protected double y;
    protected double z;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Point toPoint() {
        return new Point(x, y);
    }

    public Point3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Point3 width(double x, double y, double z) {
        return new Point3(x, y, z);
    }

    /**
     * Copies the x, y and z of the given Coords.
     */
    public static Point3 width(Coords coords) {
        return new Point3(coords.getX(), coords.getY(), coords.getZ());
    }

    public Point3 clone() {
        return new Point3(this.x, this.y, this.z);
    }

    public Point3 add(Point3 point) {
        return this.clone()._add(point);
    }

    private Point3 _add(Point3 point3) {
        x += point3.x;
        y += point3.y;
        z += point3.z;
        return this;
    }

    public Point3 subtract(Point3 point) {
        return this.clone()._subtract(point);
    }

    private Point3 _subtract(Point3 point3) {
        x -= point3.x;
        y -= point3.y;
        z -= point3.z;
        return this;
    }


    /**
     * Applies the single divisor to all three axes; zero gives infinite or NaN components.
     */
    public Point3 divideBy(double num) {
        return clone()._divideBy(Point3.width(num, num, num));
    }

    public Point3 divideBy(Point3 point3) {
        return clone()._divideBy(point3);
    }

    private Point3 _divideBy(Point3 point3) {
        x /= point3.x;
        y /= point3.y;
        z /= point3.z;
        return this;
    }


    public Point3 multiplyBy(double num) {
        return clone()._multiplyBy(num);
    }

    private Point3 _multiplyBy(double num) {
        x *= num;
        y *= num;
        z *= num;
        return this;
    }

    public Point3 round() {
        return clone()._round();
    }

    /**
     * Math.round sends halves toward positive infinity, so -0.5 becomes 0 on every axis.
     */
    private Point3 _round() {
        x = Math.round(x);
        y = Math.round(y);
        z = Math.round(z);
        return this;
    }

    public Point3 round(int scale) {
        return clone()._round(scale);
    }

    /**
     * Applies HALF_UP to each double's decimal text, so 1.005 at scale 2 gives 1.01.
     */
    private Point3 _round(int scale) {
        x = BigDecimal.valueOf(x).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        y = BigDecimal.valueOf(y).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        z = BigDecimal.valueOf(z).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        return this;
    }

    public Point3 floor(){
        return clone()._floor();
    }

    private Point3 _floor(){
        x = Math.floor(x);
        y = Math.floor(y);
        z = Math.floor(z);
        return this;
    }

    public Point3 trunc(){
        return clone()._trunc();
    }

    /**
     * Truncates toward zero on each axis; values past the int range clamp to its bounds.
     */
    private Point3 _trunc(){
        x = (int) x;
        y = (int) y;
        z = (int) z;
        return this;
    }


    /**
     * Straight-line Euclidean distance across all three axes.
     */
    public double distanceTo(Point3 point3) {
        double x = point3.x - this.x;
        double y = point3.y - this.y;
        double z = point3.z - this.z;
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Exact double comparison; the argument must not be null, since its fields are read directly.
     */
    public boolean equals(Point3 point3) {
        return point3.x == x && point3.y == y && point3.z == z;
    }

    /**
     * Each axis of the argument, by absolute value, must not exceed this point's: (2,2,2) contains
     * (-1,2,0) but not (0,0,3).
     */
    public boolean contains(Point3 point3) {

        return Math.abs(point3.x) <= Math.abs(x) &&
                Math.abs(point3.y) <= Math.abs(y) &&
                Math.abs(point3.z) <= Math.abs(z);
    }

    public String toString() {
        return toString(6);
    }

    /**
     * The text keeps the same "Point(" prefix as the two-dimensional class, followed by three
     * values.
     */
    public String toString(int precision) {
        return String.format("Point(%1$." + precision + "f, %2$." + precision + "f, %3$." + precision + "f)", x, y, z);
    }


}
