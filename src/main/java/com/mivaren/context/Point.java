/*
 * Holds an immutable latitude and longitude pair with value equality.
 */
package com.mivaren.context;

/**
 * One map point of an activity's route.
 */
public class Point {

    private final double lat;
    private final double lng;

    public Point(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double Latitude() {
        return lat;
    }

    public double Longitude() {
        return lng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Point)) return false;
        Point p = (Point) o;
        // Double.compare makes NaN equal NaN and makes 0.0 differ from -0.0, which matches the
        // Double hash codes below, so equal points hash alike.
        return Double.compare(lat, p.lat) == 0 && Double.compare(lng, p.lng) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(lat).hashCode() + Double.valueOf(lng).hashCode();
    }

    @Override
    public String toString() {
        return "[" + lat + ", " + lng + "]";
    }
}
