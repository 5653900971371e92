// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

public class AVGeoPoint {
    private double latitude, longitude;

    public AVGeoPoint() {
    }

    public AVGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    AVGeoPoint copy() {
        return new AVGeoPoint(latitude, longitude);
    }

    /** Great-circle distance (haversine, mean earth radius). */
    double kilometersTo(AVGeoPoint p) {
        double dLat = Math.toRadians(p.latitude - latitude), dLon = Math.toRadians(p.longitude - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(p.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AVGeoPoint && ((AVGeoPoint) o).latitude == latitude && ((AVGeoPoint) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }
}
