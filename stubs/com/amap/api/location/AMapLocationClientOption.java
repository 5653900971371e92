// Stand-in for AMap's location SDK (com.amap.api.location): how AMapLocationClient locates. Not the real SDK.
package com.amap.api.location;

public class AMapLocationClientOption {

	/** Hight_Accuracy: every location provider of the device (GPS and network). */
	public enum AMapLocationMode {
		Hight_Accuracy
	}

	AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
	boolean needAddress;
	boolean onceLocation;
	boolean wifiActiveScan;
	boolean mockEnable = true;
	long interval = 2000;

	public void setLocationMode(AMapLocationMode locationMode) {
		this.locationMode = locationMode;
	}

	/** Whether each fix gets its address from the device geocoder. */
	public void setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/** Whether the client stops itself after the first fix. */
	public void setOnceLocation(boolean onceLocation) {
		this.onceLocation = onceLocation;
	}

	/** Kept for the caller; the device's network provider scans WiFi by itself. */
	public void setWifiActiveScan(boolean wifiActiveScan) {
		this.wifiActiveScan = wifiActiveScan;
	}

	/** Whether fixes from a mock provider are handed on. */
	public void setMockEnable(boolean mockEnable) {
		this.mockEnable = mockEnable;
	}

	/** The shortest time between two fixes, in milliseconds. */
	public void setInterval(long interval) {
		this.interval = interval;
	}
}
