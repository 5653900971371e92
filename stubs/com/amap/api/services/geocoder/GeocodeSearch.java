// Stand-in for AMap's search SDK (com.amap.api.services); reverse geocoding goes to the device's
// android.location.Geocoder instead of AMap's servers. Not the real SDK.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {
	/** The code of a search that succeeded. */
	private static final int CODE_OK = 1000;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rcode);

		void onGeocodeSearched(GeocodeResult result, int rcode);
	}

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Names the point off the main thread with the device geocoder (its first address line, ""
	 * when it knows none) and answers the listener on the main thread with code 1000.
	 */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				LatLonPoint point = query.getPoint();
				final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(
						lookUp(context, point.getLatitude(), point.getLongitude())));
				main.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onRegeocodeSearched(result, CODE_OK);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The device geocoder's first address line for the point, "" when it knows none. The location
	 * stand-in (com.amap.api.location) names its fixes with it too.
	 */
	public static String lookUp(Context context, double latitude, double longitude) {
		try {
			List<Address> found = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
				String line = found.get(0).getAddressLine(0);
				return line == null ? "" : line;
			}
		} catch (IOException e) {
			// no geocoder service or no network: no address
		}
		return "";
	}
}
