// Stand-in for AMap's search SDK (com.amap.api.services); reverse geocoding goes to the device's
// android.location.Geocoder instead of AMap's servers. Not the real SDK.
package com.amap.api.services.geocoder;

/** The address found for a point. */
public class RegeocodeAddress {
	private final String formatAddress;

	public RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
