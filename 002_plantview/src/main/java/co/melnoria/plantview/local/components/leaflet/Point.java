/*
 * A two-dimensional double vector with arithmetic, rounding, distance, slope and formatting. Each
 * public operation clones this point and runs a private underscore method on the copy, which
 * changes the copy and returns it, so the receiver is never altered. Transformation also writes a
 * copy's fields directly.
 */
package co.melnoria.plantview.local.components.leaflet;

import co.melnoria.projects.domain.Coords;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Point implements Cloneable{

    protected double x;
    protected double y;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Point reverse() {
        return new Point(y, x);
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Factory equivalent to the constructor; the Coords overload reads its getX and getY.
     */
    public static Point width(double x, double y) {
        return new Point(x, y);
    }

    public static Point width(Coords coords) {
        return new Point(coords.getX(), coords.getY());
    }

    public Point clone() {
        return new Point(this.x, this.y);
    }

    public Point add(Point point) {
        return this.clone()._add(point);
    }

    private Point _add(Point point) {
        x += point.x;
        y += point.y;
        return this;
    }

    public Point subtract(Point point) {
        return this.clone()._subtract(point);
    }

    private Point _subtract(Point point) {
        x -= point.x;
        y -= point.y;
        return this;
    }

    /**
     * Divides both coordinates by the same value; a zero divisor yields infinite or NaN
     * components, as double division does.
     */
    public Point divideBy(int divisor) {
        return divideBy(new Point(divisor, divisor));
    }

    public Point divideBy(Point point) {
        return clone()._divideBy(point);
    }

    private Point _divideBy(Point point) {
        x /= point.x;
        y /= point.y;
        return this;
    }

    public Point multiplyBy(double num) {
        return clone()._multiplyBy(num);
    }

    private Point _multiplyBy(double num) {
        x *= num;
        y *= num;
        return this;
    }

    /**
     * Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
     */
    public Point round() {
        return clone()._round();
    }

    private Point _round() {
        x = Math.round(x);
        y = Math.round(y);
        return this;
    }

    public Point round(int scale) {
        return clone()._round(scale);
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal text, and HALF_UP rounds halves away
     * from zero, so 2.345 at scale 2 gives 2.35 and -2.345 gives -2.35.
     */
    private Point _round(int scale) {
        x = BigDecimal.valueOf(x).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        y = BigDecimal.valueOf(y).setScale(scale, RoundingMode.HALF_UP).doubleValue();
        return this;
    }

    public Point floor(){
        return clone()._floor();
    }

    private Point _floor(){
        x = Math.floor(x);
        y = Math.floor(y);
        return this;
    }

    public Point trunc(){
        return clone()._trunc();
    }

    /**
     * The int cast drops the fraction toward zero, so -1.5 becomes -1 where floor gives -2; values
     * beyond the int range clamp to its limits.
     */
    private Point _trunc(){
        x = (int) x;
        y = (int) y;
        return this;
    }


    public double distanceTo(Point point) {
        double x = point.x - this.x;
        double y = point.y - this.y;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Equal x values give an infinite or NaN slope.
     */
    public double slope(Point point) {
        return (point.y - this.y) / (point.x - this.x);
    }

    /**
     * Angle from the positive x axis, in degrees from -180 to 180.
     */
    public double slopeDegrees(Point point) {
        return (Math.atan2(point.y - this.y, point.x - this.x) * 180) / Math.PI;
    }

    /**
     * Exact double comparison with no tolerance; null yields false.
     */
    public boolean equals(Point point) {
        return point != null && point.x == x && point.y == y;
    }

    /**
     * Treats this point as half-extents around the origin: (10,5) contains (-3,4) but not (0,6).
     */
    public boolean contains(Point point) {

        return Math.abs(point.x) <= Math.abs(x) &&
                Math.abs(point.y) <= Math.abs(y);
    }

    public String toString() {
        return toString(6);
    }

    public String toString(int precision) {
        return String.format("Point(%1$." + precision + "f, %2$." + precision + "f)", x, y);
    }


}
