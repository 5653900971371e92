/*
 * Checks the settings screen and the feedback screen under Robolectric. Each of seven switches
 * starts at its default, and one tap stores the opposite boolean under its key in the
 * "wifi_setting" preferences; a reopened screen then shows the stored values. The three arrays are
 * read in step, so index i in each describes one switch. The feedback row leads to login or to the
 * feedback form depending on whether an account is logged in. The feedback form refuses empty text
 * and saves one row pointing at the user.
 */
package com.peltevan.tswifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings (switches, notification icon, default WiFi, feedback, about) and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Switch view ids, in the same order as KEYS and DEFAULTS; a switch added here needs its key
	 * and default at the same index.
	 */
	private static final int[] SWITCHES = {R.id.toggle_bt1, R.id.toggle_bt2, R.id.toggle_bt3, R.id.toggle_bt4,
			R.id.toggle_bt5, R.id.toggle_bt6, R.id.toggle_bt7};
	/**
	 * Preference keys that the screen writes, so KEYS[i] belongs to SWITCHES[i].
	 */
	private static final String[] KEYS = {"auto_link", "show_icon", "launch_upgrade", "wifi_upgrade",
			"wifi_default", "found_notify", "exit_notify"};
	/**
	 * The value each key reads as before any write; for example, index 2 ("launch_upgrade") starts
	 * checked, so its first tap must store false.
	 */
	private static final boolean[] DEFAULTS = {false, false, true, true, false, false, true};

	@Before
	public void setUp() {
		// Empties the stores and starts the backend before each test, so that counts such as
		// exactly one feedback row hold.
		reset();
	}

	/**
	 * Reads switch i's checked state straight from its ToggleButton.
	 */
	private static boolean checked(SettingActivity screen, int i) {
		return ((ToggleButton) screen.findViewById(SWITCHES[i])).isChecked();
	}

	/** A switch has no click listener, so performClick answers false; it toggles all the same. */
	private static void flip(SettingActivity screen, int id) {
		// TestSupport.click is not used here because it asserts that performClick returns true,
		// which a listener-less switch does not do; idle() then runs what the toggle posted.
		screen.findViewById(id).performClick();
		idle();
	}

	@Test
	public void eachSwitchIsKeptInWifiSetting() {
		// The same preferences file the screen writes, read directly so the test sees what was
		// stored.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("wifi_setting", Context.MODE_PRIVATE);
		NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		SettingActivity set = open(SettingActivity.class);
		for (int i = 0; i < SWITCHES.length; i++) {
			// KEYS[i] is the assertion message, so a failure names the switch.
			assertEquals(KEYS[i], DEFAULTS[i], checked(set, i));
			flip(set, SWITCHES[i]);
			// getBoolean falls back to DEFAULTS[i] when nothing was written, so this passes only
			// if the tap really stored the negation.
			assertEquals(KEYS[i], !DEFAULTS[i], sp.getBoolean(KEYS[i], DEFAULTS[i]));
		}
		// After the loop "show_icon" is on (false flipped to true), and the icon notification
		// under id 9 must be posted with that text.
		Notification icon = shadowOf(notes).getNotification(9);
		assertEquals("正在运行", shadowOf(icon).getContentText());
		// Flipping "wifi_default" (index 4) had the screen start the system WiFi settings;
		// started() returns the first intent the screen started.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, started(set).getAction());

		// A fresh screen must show the values read back from the preferences, all opposite to the
		// defaults.
		SettingActivity again = open(SettingActivity.class);
		for (int i = 0; i < SWITCHES.length; i++) {
			assertEquals(KEYS[i], !DEFAULTS[i], checked(again, i));
		}
		// Turning "show_icon" back off must both store false and cancel notification 9.
		flip(again, R.id.toggle_bt2);
		assertFalse(sp.getBoolean("show_icon", true));
		assertNull(shadowOf(notes).getNotification(9));
	}

	@Test
	public void feedbackRowNeedsLoginAndAboutShowsTheApp() throws Exception {
		SettingActivity set = open(SettingActivity.class);
		// With no one logged in, the feedback row sends the user to login.
		click(set, R.id.set_bj9);
		assertEquals(LoginActivity.class.getName(), started(set).getComponent().getClassName());
		click(set, R.id.set_bj8);
		assertEquals(AboutActivity.class.getName(), started(set).getComponent().getClassName());

		AboutActivity about = open(AboutActivity.class);
		assertEquals("天神WIFI", text(about, R.id.about_name));
		assertTrue(text(about, R.id.about_version).startsWith("版本"));
		click(about, R.id.about_left);
		// The about screen's back button finishes it.
		assertTrue(about.isFinishing());

		// After an account is made and logged in, the same row on the same screen opens the
		// feedback form.
		user("13800000001", "小明", "secret1");
		login("13800000001");
		click(set, R.id.set_bj9);
		assertEquals(FeelBackActivity.class.getName(), started(set).getComponent().getClassName());
	}

	@Test
	public void feedbackIsSavedAndEmptyRefused() throws Exception {
		AVUser me = user("13800000001", "小明", "secret1");
		login("13800000001");
		FeelBackActivity back = open(FeelBackActivity.class);
		// Committing with nothing typed shows the empty-content toast and leaves the form open.
		click(back, R.id.back_commit);
		assertEquals("反馈内容不能为空！", toast());
		assertFalse(back.isFinishing());

		type(back, R.id.back_edit, "地图上找不到我家的WiFi");
		click(back, R.id.back_commit);
		// Saving happens through a callback, so the main looper is run until the form finishes.
		waitFor(back::isFinishing);
		assertEquals("反馈成功！", toast());
		// Exactly one feedback row exists, holding the typed text and a pointer to the logged-in
		// user's object.
		List<AVObject> rows = new AVQuery<>("tswifi_feedback").find();
		assertEquals(1, rows.size());
		assertEquals("地图上找不到我家的WiFi", rows.get(0).getString("feedback_content"));
		assertEquals(me.getObjectId(), rows.get(0).getAVObject("user_id").getObjectId());
	}
}
