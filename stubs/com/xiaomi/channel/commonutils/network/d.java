// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.channel.commonutils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks. */
public class d {
	/** Whether the active network is a connected WiFi; false without a context. */
	public static boolean e(Context context) {
		if (context == null) {
			return false;
		}
		NetworkInfo info = active(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The type name of the active network (e.g. "WIFI", "MOBILE"), "" when there is none. */
	public static String f(Context context) {
		NetworkInfo info = active(context);
		return info == null ? "" : info.getTypeName();
	}

	private static NetworkInfo active(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
