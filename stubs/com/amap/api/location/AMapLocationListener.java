// Stand-in for AMap's location SDK (com.amap.api.location): the callback of AMapLocationClient. Not the real SDK.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
