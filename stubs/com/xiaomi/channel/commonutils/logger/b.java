// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

/** The SDK's logger. */
public class b {
	public static void a(String message) {
		Log.v("xiaomi", message);
	}
}
