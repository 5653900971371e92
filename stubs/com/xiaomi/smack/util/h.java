// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.smack.util;

import android.content.Context;

/** Holds the app context, made known by XMPushService when it is created. */
public class h {
	private static Context a;

	public static void a(Context context) {
		a = context;
	}

	/** The app context, or null before XMPushService was created. */
	public static Context a() {
		return a;
	}
}
