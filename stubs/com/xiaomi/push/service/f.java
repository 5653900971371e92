// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.push.service;

import android.content.Context;
import android.telephony.TelephonyManager;

/** Device facts for the stats. */
public class f {
	/** The mobile network operator's name ("" when unknown). */
	public static String d(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}
}
