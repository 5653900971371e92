package com.peltevan.tswifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMClient;
import com.peltevan.tswifi.untils.MD5Tool;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.MyKeys;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: fresh stand-in stores, accounts made as the app makes them, and waiting for callbacks. */
public class TestSupport {

	/** Empties the LeanCloud and chat stand-ins and starts the backend stand-in. */
	public static void reset() {
		AVOSCloud.clearStore();
		EMChatServer.reset();
		backend.BackendServer.start();
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds (HTTP answers and chat callbacks come from other threads). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** An account as SetPasswordActivity makes it: the _User row, its beans row and its chat account. */
	public static AVUser user(String phone, String name, String password) throws AVException {
		AVUser user = new AVUser();
		user.setMobilePhoneNumber(phone);
		user.setPassword(MyKeys.PSD);
		user.setUsername(phone);
		user.put("user_pwd", MD5Tool.getMd5(password));
		user.put("user_sex", "0");
		user.put("user_age", "20");
		user.put("user_level", "0");
		user.put("user_name", name);
		user.put("user_school", "");
		user.put("user_address", "");
		user.put("user_sign", "");
		user.put("user_img", new ArrayList<>());
		user.save();
		AVObject beans = new AVObject("tswifi_beans");
		beans.put("user_id", user);
		beans.put("beans_count", 10);
		beans.save();
		EMChatServer.registerAccount(phone);
		return user;
	}

	/** Logs the account in to both services, as LoginActivity does. */
	public static AVUser login(String phone) {
		final AVUser[] current = new AVUser[1];
		AVUser.loginByMobilePhoneNumberInBackground(phone, MyKeys.PSD, new LogInCallback<AVUser>() {
			public void done(AVUser user, AVException e) {
				current[0] = user;
			}
		});
		final boolean[] chat = new boolean[1];
		EMClient.getInstance().login(phone, "", new EMCallBack() {
			public void onSuccess() { chat[0] = true; }
			public void onError(int code, String error) { }
			public void onProgress(int progress, String status) { }
		});
		waitFor(() -> current[0] != null && chat[0]);
		return current[0];
	}

	/**
	 * Some seconds on (more than the location clients' interval), the device's GPS reports that place, and the
	 * app has it (with its address, when a geocoder knows one).
	 */
	public static void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(fix);
		waitFor(() -> MyApplication.getInstance().getLat() == latitude && MyApplication.getInstance().getLon() == longitude);
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	public static void click(Activity screen, int id) {
		assertTrue(screen.findViewById(id).performClick());
		idle();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The screen that the given one started last, as an intent (null when none). */
	public static Intent started(Activity screen) {
		return shadowOf(screen).getNextStartedActivity();
	}
}
