/*
 * Drives MainActivity under Robolectric and checks its bottom tabs and title bar, the back-key
 * exit, the update check at start and logging out through the header image. Each test opens
 * screens with the shared TestSupport helpers, then reads views, started intents, toasts and
 * Robolectric's record of shown dialogs. Settings are written straight into the "wifi_setting"
 * shared preferences before a screen is opened, because the tests expect MainActivity to read them
 * when it starts. The log-out test creates and logs in a user first, since the header image is
 * only checked for a logged-in user.
 */
package com.peltevan.tswifi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.avos.avoscloud.AVUser;
import com.hyphenate.chat.EMClient;
import com.peltevan.tswifi.fragment.ChatFargment;
import com.peltevan.tswifi.fragment.PersonalFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs and back key, the update check at start, log out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() {
		// Runs before every test; each test then builds its own users, logins and preferences.
		reset();
	}

	private static void back(MainActivity main) {
		// Calls onKeyDown directly with a single key-down event, so the activity's own back
		// handling is exercised without a key-up or the window's dispatch.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	@Config(shadows = WifiTest.Places.class)
	public void tabsSwitchContentAndTitle() {
		// The location is set before the screen opens, so the index tab's left title can show the
		// address this test expects under the WifiTest.Places shadow for this point.
		locate(30.5763, 104.0712);
		MainActivity main = open(MainActivity.class);
		assertEquals("成都市武侯区人民南路", text(main, R.id.title_left_name));
		click(main, R.id.tab_item_chat);
		assertEquals("聊天", text(main, R.id.title_name));
		// Fragments are found by a tag equal to their tab's view id as a string; switching tabs
		// must show the chat fragment and hide the index fragment rather than remove it.
		assertTrue(main.fm.findFragmentByTag(String.valueOf(R.id.tab_item_chat)) instanceof ChatFargment);
		assertTrue(main.fm.findFragmentByTag(String.valueOf(R.id.tab_item_chat)).isVisible());
		assertFalse(main.fm.findFragmentByTag(String.valueOf(R.id.tab_item_index)).isVisible());
		assertEquals(View.GONE, main.findViewById(R.id.title_right).getVisibility());

		// With nobody logged in, the news tab only starts LoginActivity, and the title still
		// reading "聊天" shows that the tab did not switch.
		click(main, R.id.tab_item_news);
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
		assertEquals("聊天", text(main, R.id.title_name));

		click(main, R.id.tab_item_person);
		assertEquals("个人中心", text(main, R.id.title_name));
		assertTrue(main.fm.findFragmentByTag(String.valueOf(R.id.tab_item_person)) instanceof PersonalFragment);
		// On the person tab the right text is visible, and while logged out it also leads to
		// LoginActivity.
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_right_text).getVisibility());
		click(main, R.id.title_right_text);
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());

		click(main, R.id.tab_item_index);
		assertEquals("天神WIFI", text(main, R.id.title_name));
		assertTrue(main.fm.findFragmentByTag(String.valueOf(R.id.tab_item_index)).isVisible());
		assertFalse(main.fm.findFragmentByTag(String.valueOf(R.id.tab_item_person)).isVisible());
	}

	@Test
	public void indexTitleHidesTheAddressUntilAFix() {
		MainActivity main = open(MainActivity.class);
		// No location was set here, so coming back to the index tab must leave the address view
		// gone.
		click(main, R.id.tab_item_chat);
		click(main, R.id.tab_item_index);
		assertEquals(View.GONE, main.findViewById(R.id.title_left_name).getVisibility());
	}

	@Test
	public void backTwiceWithinTwoSecondsClosesAllScreens() {
		MainActivity main = open(MainActivity.class);
		// SettingActivity is opened on top, so the second back press on main must finish it as
		// well.
		SettingActivity setting = open(SettingActivity.class);
		back(main);
		assertEquals("再次点击返回键将退出程序！", toast());
		assertFalse(main.isFinishing());
		// The second press follows right after the first, well inside the two-second window.
		back(main);
		assertTrue(main.isFinishing());
		assertTrue(setting.isFinishing());

		// exit_notify off: one press exits.
		RuntimeEnvironment.getApplication().getSharedPreferences("wifi_setting", Context.MODE_PRIVATE)
				.edit().putBoolean("exit_notify", false).commit();
		// A new MainActivity reads exit_notify as false, so one press is enough to finish it.
		MainActivity again = open(MainActivity.class);
		back(again);
		assertTrue(again.isFinishing());
	}

	private static long progressDialogs() {
		// Counts every ProgressDialog Robolectric recorded as shown during this test, dismissed
		// ones included, so the count only grows.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
	}

	@Test
	public void updateCheckAtStartFollowsTheSettings() {
		open(MainActivity.class);
		// With the default settings the start shows no check dialog.
		assertEquals(0, progressDialogs());

		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("wifi_setting", Context.MODE_PRIVATE);
		sp.edit().putBoolean("wifi_upgrade", false).commit();
		open(MainActivity.class);
		// With wifi_upgrade false the start shows one check dialog, and it is already closed by
		// the time open returns.
		assertEquals(1, progressDialogs());
		Dialog check = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertFalse(check.isShowing());

		sp.edit().putBoolean("launch_upgrade", false).commit();
		open(MainActivity.class);
		// Adding launch_upgrade false leaves the count at one, so this third start shows no new
		// check dialog.
		assertEquals(1, progressDialogs());
	}

	@Test
	public void headerImageLogsOutAfterConfirming() throws Exception {
		user("13800000001", "小明", "secret1");
		login("13800000001");
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tab_item_news);
		// Logged in, the news tab does switch, and its right button opens the news search.
		assertEquals("消息", text(main, R.id.title_name));
		click(main, R.id.title_right);
		assertEquals(SearchNewsActivity.class.getName(), started(main).getComponent().getClassName());
		click(main, R.id.tab_item_person);
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_right_header).getVisibility());

		click(main, R.id.title_right_header);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// The positive button keeps the session: the screen stays open and the current user is
		// still set.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		assertNotNull(AVUser.getCurrentUser());

		// The negative button confirms the log out.
		click(main, R.id.title_right_header);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The log out finishes asynchronously, so this waits until a start is queued; peeking
		// leaves that intent for started() to read below.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(main.isFinishing());
		assertNull(AVUser.getCurrentUser());
		// Both the AVUser and the EMClient sessions must be cleared, and the app returns to the
		// login screen.
		assertNull(EMClient.getInstance().getCurrentUser());
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
	}
}
