// Stand-in for AMap's search SDK (com.amap.api.services); reverse geocoding goes to the device's
// android.location.Geocoder instead of AMap's servers. Not the real SDK.
package com.amap.api.services.core;

/** A latitude/longitude pair in degrees. */
public class LatLonPoint {
	private final double latitude;
	private final double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
