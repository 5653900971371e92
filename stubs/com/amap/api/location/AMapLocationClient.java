// Stand-in for AMap's location SDK (com.amap.api.location): takes its fixes from Android's
// LocationManager (the device's own providers) instead of AMap's servers, and names them with the
// device's android.location.Geocoder. Not the real SDK.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AMapLocationClient {
	/** No provider of the device is on. */
	private static final int NO_PROVIDER = 1;
	/** The app may not read the device's location. */
	private static final int NO_PERMISSION = 2;

	private final Context context;
	private final LocationManager manager;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** Names the fixes one after the other, so they reach the listener in the order they came. */
	private final ExecutorService geocoding = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "AMapLocationClient");
			thread.setDaemon(true);
			return thread;
		}
	});
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			deliver(fix);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext();
		this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	/**
	 * Listens to every provider of the device but the passive one, a fix at most every interval of
	 * the option; the newest fix that the device already has comes first. With no provider on, the
	 * listener is told so, and fixes come once one is turned on.
	 */
	public void startLocation() {
		stopLocation();
		started = true;
		List<String> providers = new ArrayList<String>(manager.getAllProviders());
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		try {
			Location newest = null;
			boolean on = false;
			for (String provider : providers) {
				manager.requestLocationUpdates(provider, option.interval, 0, updates, Looper.getMainLooper());
				if (manager.isProviderEnabled(provider)) {
					on = true;
					Location last = manager.getLastKnownLocation(provider);
					if (last != null && (newest == null || last.getTime() > newest.getTime())) {
						newest = last;
					}
				}
			}
			if (newest != null) {
				deliver(newest);
			} else if (!on) {
				fail(NO_PROVIDER, "no location provider is on");
			}
		} catch (SecurityException e) {
			fail(NO_PERMISSION, "no permission to read the location: " + e.getMessage());
		}
	}

	public void stopLocation() {
		started = false;
		manager.removeUpdates(updates);
	}

	/** Stops and lets the client go; it is not started again. */
	public void onDestroy() {
		stopLocation();
		geocoding.shutdown();
	}

	private void deliver(final Location fix) {
		if (!option.mockEnable && fix.isMock()) {
			return;
		}
		geocoding.execute(new Runnable() {
			@Override
			public void run() {
				hand(new AMapLocation(fix, option.needAddress
						? GeocodeSearch.lookUp(context, fix.getLatitude(), fix.getLongitude()) : ""));
			}
		});
	}

	private void fail(int code, String info) {
		hand(new AMapLocation(code, info));
	}

	/**
	 * Hands the result to the listener on the main thread, unless the client was stopped since; a
	 * client that locates once stops at its first fix.
	 */
	private void hand(final AMapLocation location) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				if (option.onceLocation && location.getErrorCode() == 0) {
					stopLocation();
				}
				if (listener != null) {
					listener.onLocationChanged(location);
				}
			}
		});
	}
}
