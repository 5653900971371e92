// Stand-in for AMap's search SDK (com.amap.api.services); reverse geocoding goes to the device's
// android.location.Geocoder instead of AMap's servers. Not the real SDK.
package com.amap.api.services.core;

/** A search error with its message. */
public class AMapException extends Exception {
	public AMapException(String message) {
		super(message);
	}
}
