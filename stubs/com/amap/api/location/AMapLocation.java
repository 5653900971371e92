// Stand-in for AMap's location SDK (com.amap.api.location): a fix of the device's own location
// providers, with the address that the device geocoder gives it. Not the real SDK.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {
	private int errorCode;
	private String errorInfo = "";
	private String address = "";

	/** A fix taken from one of the device's providers. */
	AMapLocation(Location fix, String address) {
		super(fix);
		this.address = address;
	}

	/** A failed attempt: no fix, the code and why. */
	AMapLocation(int errorCode, String errorInfo) {
		super("");
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	/** 0 for a fix, else why there is none (AMapLocationClient's codes). */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	/** 1 for a fix of the GPS provider, 2 for one of the device's other providers (network). */
	public int getLocationType() {
		return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 2;
	}

	/** The device geocoder's first address line, "" when it was not asked for or is not known. */
	public String getAddress() {
		return address;
	}
}
