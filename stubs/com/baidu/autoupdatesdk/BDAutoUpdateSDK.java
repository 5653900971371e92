// Stand-in for the Baidu auto-update SDK: there is no update service here, so no check finds an
// update. Not the real SDK.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {
	/** A silent check: no update, so nothing to do. */
	public static void silenceUpdateAction(Context context) {
	}

	/** A visible check: finds no update and calls onCheckComplete() on the main thread. */
	public static void uiUpdateAction(Context context, final UICheckUpdateCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCheckComplete();
			}
		});
	}
}
