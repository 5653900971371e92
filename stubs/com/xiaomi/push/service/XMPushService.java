// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.smack.util.h;

/** The push service. Here it only makes the app context known; it binds to nothing. */
public class XMPushService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		h.a(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
