/*
 * Exercises the WiFi flows against the stores and the Robolectric WiFi and location shadows. The
 * Places shadow replaces the device geocoder, and setUp gives each test fresh stores,
 * network(null, null) and one registered, logged-in account kept in `me`. The helpers open the
 * lock screen for CafeNet, fetch the first row matching key/value pairs, peek at started intents
 * without consuming them, wait for a list to hold a row count, find a laid-out row by name, press
 * Enter and write small JPEG files. waitFor is used wherever the app answers through callbacks
 * from other threads.
 */
package com.peltevan.tswifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.Marker;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.hyphenate.chat.EMChatServer;
import com.peltevan.tswifi.untils.WifiAdmin;
import com.peltevan.tswifi.views.ShareDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.peltevan.tswifi.IndexTest.*;
import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Unlock, the WiFi detail, sharing, the notice screens, my WiFi and its edit, the WiFi map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTest.Places.class)
public class WifiTest {

	/** The device's geocoder: it knows one street. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Answers every lookup with one address: the street line within 0.0001° latitude of
		 * 30.5763 and an empty line anywhere else; longitude and maxResults are ignored.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, Math.abs(latitude - 30.5763) < 0.0001 ? "成都市武侯区人民南路" : "");
			return Collections.singletonList(a);
		}
	}

	/**
	 * The account made and logged in by setUp, used to check rows written on its behalf.
	 */
	private AVUser me;

	@Before
	public void setUp() throws Exception {
		reset();
		// Every test starts from network(null, null), the same call later tests make before a
		// retry in which no network joins.
		network(null, null);
		me = user("13800000001", "小明", "pw1");
		login("13800000001");
	}

	@After
	public void tearDown() {
		// Logs out so the next test's login starts with no current user.
		AVUser.logOut();
	}

	private static Intent lockOf(String ssid, String bssid) {
		// The "WIFI_SSID" extra carries the value the store keeps as wifi_mac (CAFE in these
		// tests), not the network name.
		return new Intent().putExtra("SSID", ssid).putExtra("WIFI_SSID", bssid);
	}

	/** LockActivity for CafeNet: the password typed, connect tapped. */
	private static LockActivity unlock(String password) {
		// Opens the lock screen for CafeNet, types the password and taps connect; the connect
		// attempt continues after this returns.
		LockActivity lock = open(LockActivity.class, lockOf("CafeNet", CAFE));
		type(lock, R.id.edit_lock_code, password);
		click(lock, R.id.lock_hearts_next);
		return lock;
	}

	/**
	 * Takes alternating key and value arguments and applies each pair as an equality filter;
	 * returns null when no row matches, which several assertions depend on.
	 */
	private static AVObject first(String cls, Object... keysAndValues) throws Exception {
		AVQuery<AVObject> q = new AVQuery<>(cls);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			q.whereEqualTo((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return q.getFirst();
	}

	private static String startedClass(Activity screen) {
		// peek leaves the intent queued, so it can be polled inside waitFor and still read
		// afterwards by started().
		Intent next = shadowOf(screen).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void opened(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** The list once its adapter holds that many rows. */
	private static ListView listOf(Activity screen, int id, int rows) {
		ListView list = (ListView) screen.findViewById(id);
		// Waits until the adapter exists and holds exactly that many rows, since rows arrive from
		// query callbacks.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static View rowShowing(ListView list, int nameId, String name) {
		// populateItems lays out the children; only those laid-out rows are searched, and null
		// means none shows the name.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Types the text and presses Enter. */
	private static void enter(Activity screen, int id, String text) {
		type(screen, id, text);
		// Only an ACTION_UP Enter event is sent; idle() then runs the search it starts.
		screen.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	private static File image(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 8×8 JPEG is written so that code decoding or uploading the file gets valid
			// image data.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void unlockRegistersTheWifiWithItsGroupRecordsItAndPaysABean() throws Exception {
		LockActivity lock = unlock("cafe1234");
		// The unlock added a configuration with the SSID and key in quotes, as WifiConfiguration
		// expects.
		WifiConfiguration config = wifiManager().getConfiguredNetworks().get(0);
		assertEquals("\"CafeNet\"", config.SSID);
		assertEquals("\"cafe1234\"", config.preSharedKey);
		network(CAFE, "\"CafeNet\""); // the device joins it
		// Once the device has joined CafeNet, the lock screen opens the main screen with extra
		// "lock" set to "ok".
		waitFor(() -> MainActivity.class.getName().equals(startedClass(lock)));
		Intent main = started(lock);
		assertEquals("ok", main.getStringExtra("lock"));
		assertTrue(lock.isFinishing());

		AVObject wifi = first("tswifi_wifi", "wifi_mac", CAFE);
		assertEquals("CafeNet", wifi.getString("wifi_ssid"));
		assertEquals("cafe1234", wifi.getString("wifi_pwd"));
		// A newly unlocked WiFi is stored with the typed password and wifi_state "1".
		assertEquals("1", wifi.getString("wifi_state"));
		AVObject group = first("tswifi_group", "wifi_id", wifi);
		// The group is named after the SSID plus "群", and its chat group exists on the chat
		// server.
		assertEquals("CafeNet群", group.getString("group_name"));
		assertNotNull(EMChatServer.getMembers(group.getString("groupid")));
		assertNotNull(first("tswifi_unlockwifi", "user_id", me, "wifi_id", wifi));
		// The unlock is recorded for this user, and the beans count rises from the 10 that user()
		// gives to 11.
		assertEquals(11, first("tswifi_beans", "user_id", me).getInt("beans_count"));
	}

	@Test
	public void unlockOfAWifiWithAGroupRecordsTheWifi() throws Exception {
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "2", "old", null);
		row("tswifi_group", "groupid", EMChatServer.createGroup("CafeNet群", "admin"), "group_name", "CafeNet群", "wifi_id", cafe);
		// A configuration for CafeNet with an old password was already saved on the device.
		wifiManager().addNetwork(new WifiAdmin(RuntimeEnvironment.getApplication()).CreateWifiInfo("CafeNet", "old", 3)); // saved before
		LockActivity lock = unlock("cafe1234");
		List<WifiConfiguration> configs = wifiManager().getConfiguredNetworks();
		// Unlocking leaves one configuration, now with the new key and enabled, rather than adding
		// a second one.
		assertEquals(1, configs.size());
		assertEquals("\"cafe1234\"", configs.get(0).preSharedKey);
		assertTrue(shadowOf(wifiManager()).isNetworkEnabled(configs.get(0).networkId));
		network(CAFE, "\"CafeNet\"");
		waitFor(() -> startedClass(lock) != null);
		assertNotNull(first("tswifi_unlockwifi", "user_id", me, "wifi_id", cafe));
		// The stored row's password is replaced with the one that worked.
		assertEquals("cafe1234", fetch(cafe).getString("wifi_pwd"));
	}

	@Test
	public void unlockOnAnotherNetworkOrWithAWrongPasswordLeadsToTheMap() throws Exception {
		LockActivity lock = unlock("cafe1234");
		// Joining a different network counts as failure and leads to the map notice screen.
		network(HOME, "\"HomeNet\""); // the device joined another network
		waitFor(() -> startedClass(lock) != null);
		opened(LockWifiMapActivity.class, started(lock));

		network(null, null);
		LockActivity wrong = unlock("wrong");
		// With no network joining, a wrong password ends at the map screen with a "密码错误" toast,
		// and no WiFi row is written.
		waitFor(() -> startedClass(wrong) != null); // no network joins: tried twice
		opened(LockWifiMapActivity.class, started(wrong));
		assertEquals("密码错误", toast());
		assertNull(first("tswifi_wifi", "wifi_mac", CAFE));
	}

	@Test
	public void detailConnectsWithTheStoredPasswordThenOpensGroupChatAndShare() throws Exception {
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", null);
		// The detail screen gets the stored row under "public" and "NoTs" set to "1"; its lock_bj
		// view stays hidden until a connection succeeds.
		Intent intent = lockOf("CafeNet", CAFE).putExtra("public", cafe).putExtra("NoTs", "1");
		HeartsBeatyActivity detail = open(HeartsBeatyActivity.class, intent);
		assertEquals(View.GONE, detail.findViewById(R.id.lock_bj).getVisibility());
		click(detail, R.id.hearts_next);
		// Connecting uses the password stored in the row; no password is typed.
		WifiConfiguration config = wifiManager().getConfiguredNetworks().get(0);
		assertEquals("\"cafe1234\"", config.preSharedKey);
		network(CAFE, "\"CafeNet\"");
		waitFor(() -> "已连上WIFI网络".equals(toast()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lock_bj).getVisibility());
		// This WiFi had no group, so one is created for it and the user is added to it.
		waitFor(() -> first("tswifi_group", "wifi_id", cafe) != null); // the missing group is made and joined
		String chatId = first("tswifi_group", "wifi_id", cafe).getString("groupid");
		waitFor(() -> EMChatServer.getMembers(chatId).contains("13800000001"));

		click(detail, R.id.hearts_chat);
		waitFor(() -> startedClass(detail) != null);
		Intent chat = started(detail);
		opened(ChatActivity.class, chat);
		// The chat screen opens with chatType 2 and the group's chat id as "userId".
		assertEquals(2, chat.getIntExtra("chatType", 0));
		assertEquals(chatId, chat.getStringExtra("userId"));

		assertTrue(detail.findViewById(R.id.hearts_share).isEnabled());
		click(detail, R.id.hearts_share);
		ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's around-friends entry opens AroundFriendsActivity with the WiFi row as a
		// parcel and dismisses the dialog.
		assertTrue(dialog.findViewById(R.id.hearts_to_friend_around).performClick());
		Intent around = started(detail);
		opened(AroundFriendsActivity.class, around);
		assertEquals(cafe.getObjectId(), ((AVObject) around.getParcelableExtra("wifi")).getObjectId());
		assertFalse(dialog.isShowing());

		AVObject library = ChatTest.group("图书馆"); // its group exists, and I am not in it yet
		// Opened with "lock" set to "1" and the WiFi object; tapping chat joins the existing group
		// before opening it.
		HeartsBeatyActivity other = open(HeartsBeatyActivity.class, new Intent().putExtra("lock", "1").putExtra("wifi", library.getAVObject("wifi_id")));
		click(other, R.id.hearts_chat);
		waitFor(() -> startedClass(other) != null);
		assertEquals(library.getString("groupid"), started(other).getStringExtra("userId"));
		assertTrue(EMChatServer.getMembers(library.getString("groupid")).contains("13800000001"));
	}

	@Test
	public void shareToSearchedFriendToAFanAndToSomeoneNearby() throws Exception {
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", null);
		AVUser friend = user("13800000002", "小红", "pw2");
		AVUser fan = user("13800000003", "小刚", "pw3");
		row("tswifi_fans", "user_id", friend, "fans_user", me);
		row("tswifi_fans", "user_id", me, "fans_user", fan);
		Intent intent = new Intent().putExtra("wifi", cafe);

		ShareFriendsActivity share = open(ShareFriendsActivity.class, intent);
		ListView list = listOf(share, R.id.share_list, 2);
		View row = GroupTest.recycled(list, 1); // 小刚's row in 小红's view, as a scrolled list reuses it
		// Checking the recycled view of position 1 and then rebinding that view to position 0 must
		// show it unchecked, so the selection belongs to the row's data, not to the reused view.
		row.findViewById(R.id.share_to_select_all).performClick();
		assertFalse(((CheckBox) list.getAdapter().getView(0, row, list).findViewById(R.id.share_to_select_all)).isChecked());
		// With no active network, tapping share shares to no one.
		shadowOf((ConnectivityManager) share.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(share, R.id.share_sure); // offline: 小刚 is not shared to
		network(null, null);
		// Searching filters the list: "刚" leaves only the follower, "红" only the followed friend.
		enter(share, R.id.search_edit, "刚"); // 小刚 only follows me
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertNotNull(rowShowing(list, R.id.share_to_list_name, "小刚"));
		enter(share, R.id.search_edit, "红");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertNull(rowShowing(list, R.id.share_to_list_name, "小刚"));
		rowShowing(list, R.id.share_to_list_name, "小红").findViewById(R.id.share_to_select_all).performClick();
		// Only the friend selected after the search gets an unlock row; the follower's earlier
		// selection did not survive, and the sharer gets none.
		click(share, R.id.share_sure);
		waitFor(() -> "分享成功！".equals(toast()));
		assertTrue(share.isFinishing());
		assertNotNull(first("tswifi_unlockwifi", "user_id", friend, "wifi_id", cafe));
		assertNull(first("tswifi_unlockwifi", "user_id", fan));

		// A second share screen lists both again, and selecting the follower now shares to them.
		ShareFriendsActivity again = open(ShareFriendsActivity.class, intent);
		ListView list2 = listOf(again, R.id.share_list, 2);
		rowShowing(list2, R.id.share_to_list_name, "小刚").findViewById(R.id.share_to_select_all).performClick();
		click(again, R.id.share_sure);
		waitFor(() -> again.isFinishing());
		assertNotNull(first("tswifi_unlockwifi", "user_id", fan, "wifi_id", cafe));
		assertNull(first("tswifi_unlockwifi", "user_id", me));

		// After a fix at the cafe's point, two users 0.01° away and one a whole degree of latitude
		// away (about 111 km) are saved; the nearby list shows only the first two.
		locate(30.5763, 104.0712);
		AVUser near = user("13800000004", "邻居", "pw4");
		near.put("user_adressobject", new AVGeoPoint(30.5863, 104.0812));
		near.save();
		AVUser next = user("13800000006", "邻居二", "pw6");
		next.put("user_adressobject", new AVGeoPoint(30.5663, 104.0612));
		next.save();
		AVUser far = user("13800000005", "远方", "pw5");
		far.put("user_adressobject", new AVGeoPoint(31.5763, 104.0712));
		far.save();
		AroundFriendsActivity around = open(AroundFriendsActivity.class, intent);
		ListView people = listOf(around, R.id.around_listview, 2);
		View reused = GroupTest.recycled(people, 1); // a scrolled list's row
		String shown = ((TextView) reused.findViewById(R.id.around_to_list_name)).getText().toString();
		// Whichever neighbour the recycled row shows is the one who gets the unlock row, and the
		// other gets none.
		reused.findViewById(R.id.around_share).performClick();
		waitFor(() -> "分享成功!".equals(toast()));
		assertNotNull(first("tswifi_unlockwifi", "user_id", shown.equals("邻居") ? near : next, "wifi_id", cafe));
		assertNull(first("tswifi_unlockwifi", "user_id", shown.equals("邻居") ? next : near));

		// An account that follows nobody sees its follower listed instead.
		login("13800000002"); // 小红 follows nobody: her follower is listed
		assertNotNull(rowShowing(listOf(open(ShareFriendsActivity.class, intent), R.id.share_list, 1), R.id.share_to_list_name, "小明"));
	}

	@Test
	public void noticeScreensAndTheirButtons() {
		LockHeartsBeatyActivity lock = open(LockHeartsBeatyActivity.class);
		// On the lock notice, next opens the unlocked notice and the left button finishes the
		// screen.
		click(lock, R.id.lock_hearts_next);
		opened(UnLockHeartsBeatyActivity.class, started(lock));
		click(lock, R.id.lock_hearts_left);
		assertTrue(lock.isFinishing());
		UnLockHeartsBeatyActivity unlocked = open(UnLockHeartsBeatyActivity.class);
		click(unlocked, R.id.hearts_left);
		assertTrue(unlocked.isFinishing());

		// A failure notice opened with "isError" lets the title tap retry the lock screen with the
		// same SSID and mac.
		LockWifiMapActivity failed = open(LockWifiMapActivity.class, lockOf("CafeNet", CAFE).putExtra("isError", true));
		click(failed, R.id.lock_hearts_title);
		Intent retry = started(failed);
		opened(LockActivity.class, retry);
		assertEquals("CafeNet", retry.getStringExtra("SSID"));
		assertEquals(CAFE, retry.getStringExtra("WIFI_SSID"));
		click(failed, R.id.wifi_hearts_left);
		assertTrue(failed.isFinishing());
		// Without extras, the title tap starts nothing and finishes the screen.
		LockWifiMapActivity notice = open(LockWifiMapActivity.class);
		click(notice, R.id.lock_hearts_title);
		assertNull(started(notice));
		assertTrue(notice.isFinishing());
	}

	@Test
	public void myWifiDetailsAndItsEdit() throws Exception {
		MyWifiActivity none = open(MyWifiActivity.class);
		idle();
		// With no WiFi owned, tapping the personal row only toasts; the map row still opens the
		// map.
		click(none, R.id.wifi_person_bj);
		assertEquals("对不起，您还没没有自己的WIFI！", toast());
		click(none, R.id.wifi_map_bj);
		opened(WifiMapActivity.class, started(none));

		AVObject mine = wifi(CAFE, "CafeNet", "咖啡店WiFi", "2", "cafe1234", me);
		MyWifiActivity my = open(MyWifiActivity.class);
		idle();
		click(my, R.id.wifi_person_bj);
		Intent details = started(my);
		// The details screen receives the row's objectId as a string in "wifi".
		assertEquals(mine.getObjectId(), details.getStringExtra("wifi"));
		ActivityController<PersonWifiActivity> person = Robolectric.buildActivity(PersonWifiActivity.class, details).setup();
		idle();
		assertEquals("咖啡店WiFi", text(person.get(), R.id.person_wifi_info_editName));
		// wifi_share "2" shows as "密码" along with the password.
		assertEquals("密码", text(person.get(), R.id.person_wifi_edit_fs_text));
		assertEquals("cafe1234", text(person.get(), R.id.person_wifi_edit_psd_text));
		click(person.get(), R.id.person_wifi_right);

		EditPersonWifiActivity edit = open(EditPersonWifiActivity.class, started(person.get()));
		assertEquals("咖啡店WiFi", text(edit, R.id.person_wifi_editName));
		type(edit, R.id.person_wifi_editName, "我的小店");
		((Spinner) edit.findViewById(R.id.spinner_info_fs_tex)).setSelection(1);
		((ToggleButton) edit.findViewById(R.id.person_wifi_toggle_bt2)).performClick();
		idle();
		// Toggling the state writes wifi_state "0" to the store immediately, before the edit is
		// saved.
		assertEquals("0", fetch(mine).getString("wifi_state")); // switched off at once
		assertEquals("关闭", text(edit, R.id.person_wifi_state_text));

		edit.findViewById(R.id.person_wifi_chose_bg).performClick();
		// Picking a background runs two activities in turn: the picker returns a file URI, then
		// the crop request names an "output" file, which must exist before its result arrives.
		edit.popWindow.getContentView().findViewById(R.id.chose_pic).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		Uri picked = Uri.fromFile(image(new File(edit.getCacheDir(), "picked.jpg")));
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		image(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The cropped image is uploaded to wifi_background, and wifi_img stays unset.
		waitFor(() -> fetch(mine).getAVFile("wifi_background") != null);
		assertNull(fetch(mine).getAVFile("wifi_img"));

		// The router button opens an http page in a viewer.
		click(edit, R.id.psd_bj_bt);
		Intent router = started(edit);
		assertEquals(Intent.ACTION_VIEW, router.getAction());
		assertEquals("http", router.getData().getScheme());

		click(edit, R.id.person_wifi_attent);
		waitFor(() -> "信息更新成功！".equals(toast()));
		assertTrue(edit.isFinishing());
		AVObject saved = fetch(mine);
		assertEquals("我的小店", saved.getString("wifi_name"));
		// Saving stores the new name, spinner position 1 as wifi_share "1", and keeps state "0".
		assertEquals("1", saved.getString("wifi_share"));
		assertEquals("0", saved.getString("wifi_state"));
		// Pausing and resuming the details screen reloads it: the new name, "禁止" for share "1",
		// and the switch off.
		person.pause().resume();
		idle();
		assertEquals("我的小店", text(person.get(), R.id.person_wifi_info_editName));
		assertEquals("禁止", text(person.get(), R.id.person_wifi_edit_fs_text));
		assertFalse(((ToggleButton) person.get().findViewById(R.id.person_wifi_toggle_bt2)).isChecked());
	}

	@Test
	public void myWifiWithNoStateCountsAsOn() throws Exception {
		// A row with no wifi_state shows the switch on and "开启" on the edit screen.
		AVObject mine = row("tswifi_wifi", "wifi_mac", CAFE, "wifi_name", "咖啡店WiFi", "wifi_share", "0", "user_id", me);
		PersonWifiActivity person = open(PersonWifiActivity.class, new Intent().putExtra("wifi", mine.getObjectId()));
		idle();
		assertTrue(((ToggleButton) person.findViewById(R.id.person_wifi_toggle_bt2)).isChecked());
		click(person, R.id.person_wifi_right);
		EditPersonWifiActivity edit = open(EditPersonWifiActivity.class, started(person));
		assertEquals("开启", text(edit, R.id.person_wifi_state_text));
	}

	@Test
	public void mapMarksEveryWifiFindsByNameLocatesMeAndOpensTheDetail() throws Exception {
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", null);
		AVObject home = wifi(HOME, "HomeNet", "我家", "0", "home1234", me);
		// The home WiFi belongs to `me` and is given its own point, which the name search later
		// centres on.
		home.put("wifi_adressobject", new AVGeoPoint(30.5770, 104.0720));
		home.save();
		MapsInitializer.setNetworkEnable(false); // the map's SDK would reach AMap's servers
		locate(30.5763, 104.0712);
		WifiMapActivity map = open(WifiMapActivity.class);
		// The first fix shows the geocoded street followed by "位置".
		waitFor(() -> "成都市武侯区人民南路位置".equals(toast())); // the first fix
		AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
		List<Marker> markers = aMap.getMapScreenMarkers();
		assertEquals(3, markers.size()); // the two WiFi and my position
		Marker cafeMarker = null;
		for (Marker m : markers) {
			// The marker tagged "11" must sit at the fix; the others are tagged with the WiFi
			// objectIds.
			if ("11".equals(m.getObject())) {
				assertEquals(30.5763, m.getPosition().latitude, 1e-4);
			} else if (cafe.getObjectId().equals(m.getObject())) {
				cafeMarker = m;
				assertEquals("咖啡店WiFi", m.getTitle());
			} else {
				assertEquals(home.getObjectId(), m.getObject());
				// An owned WiFi's marker is titled with its owner's user name; the unowned cafe is
				// titled with its wifi_name.
				assertEquals("小明", m.getTitle()); // its owner's name
			}
		}

		// An unknown name only toasts, while a known name moves the camera to that WiFi's point.
		enter(map, R.id.map_search_edit, "不存在");
		assertEquals("不存在此WIFI信息", toast());
		enter(map, R.id.map_search_edit, "我家");
		assertEquals(30.5770, aMap.getCameraPosition().target.latitude, 1e-4);
		assertEquals(104.0720, aMap.getCameraPosition().target.longitude, 1e-4);

		locate(30.58, 104.08); // the device moved
		// A new fix does not move the camera; the back-now button recentres on the latest fix at
		// zoom 14.
		assertEquals(30.5770, aMap.getCameraPosition().target.latitude, 1e-4);
		click(map, R.id.map_back_now);
		waitFor(() -> Math.abs(aMap.getCameraPosition().target.latitude - 30.58) < 1e-4);
		assertEquals(104.08, aMap.getCameraPosition().target.longitude, 1e-4);
		assertEquals(14, aMap.getCameraPosition().zoom, 0.01);
		boolean located = false;
		for (Marker m : aMap.getMapScreenMarkers()) {
			// The marker tagged "11" must now be titled "我的位置" and sit at the new fix.
			located |= "11".equals(m.getObject()) && "我的位置".equals(m.getTitle()) && Math.abs(m.getPosition().latitude - 30.58) < 1e-4;
		}
		assertTrue(located);

		// Called directly, as the info-window tap would call it; the detail screen gets the
		// objectId as "wifiId".
		map.onInfoWindowClick(cafeMarker);
		Intent detail = started(map);
		assertEquals(cafe.getObjectId(), detail.getStringExtra("wifiId"));
		WifiMapInfoActivity info = open(WifiMapInfoActivity.class, detail);
		idle();
		assertEquals("咖啡店WiFi", text(info, R.id.wifi_name));
		// The address line arrives from the geocoder through a callback, so the test waits for it.
		waitFor(() -> "成都市武侯区人民南路".equals(text(info, R.id.wifi_address_log)));
		// Sharing is refused, and nothing starts, until an unlock row exists for this user and
		// WiFi.
		click(info, R.id.all_people_chat_invate);
		assertEquals("您未解锁此WIFI，不能分享给好友!", toast());
		assertNull(started(info));
		row("tswifi_unlockwifi", "user_id", me, "wifi_id", cafe);
		click(info, R.id.all_people_chat_invate);
		Intent share = started(info);
		opened(ShareFriendsActivity.class, share);
		assertEquals(cafe.getObjectId(), ((AVObject) share.getParcelableExtra("wifi")).getObjectId());
		// The unlock button opens LockActivity with the WiFi's SSID and its mac as "WIFI_SSID".
		click(info, R.id.all_people_chat_del);
		Intent lock = started(info);
		opened(LockActivity.class, lock);
		assertEquals("CafeNet", lock.getStringExtra("SSID"));
		assertEquals(CAFE, lock.getStringExtra("WIFI_SSID"));

		// With an id matching no row, the unlock button starts nothing.
		WifiMapInfoActivity none = open(WifiMapInfoActivity.class, new Intent().putExtra("wifiId", "gone")); // no such row
		idle();
		click(none, R.id.all_people_chat_del);
		assertNull(started(none));
	}

	@Test
	public void mapStopsLocatingWhenClosedBeforeAFix() {
		MapsInitializer.setNetworkEnable(false);
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// The GPS request count is taken first so that only the requests the map leaves behind are
		// compared.
		int before = gps.getLocationRequests(LocationManager.GPS_PROVIDER).size();
		Robolectric.buildActivity(WifiMapActivity.class).setup().pause().stop().destroy();
		// Closing the map before any fix leaves the count as it was, so its location requests are
		// removed on close.
		assertEquals(before, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void wifiAdminConfiguresOpenWepAndWpaNetworks() {
		WifiAdmin admin = new WifiAdmin(RuntimeEnvironment.getApplication());
		// Type 1 gives an open network with no key, 2 gives WEP with the key quoted in wepKeys[0]
		// and shared authentication, and 3 gives WPA-PSK with a quoted preSharedKey.
		WifiConfiguration open = admin.CreateWifiInfo("Open", "", 1);
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertNull(open.preSharedKey);
		WifiConfiguration wep = admin.CreateWifiInfo("Wep", "abcde", 2);
		assertEquals("\"abcde\"", wep.wepKeys[0]);
		assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
		WifiConfiguration wpa = admin.CreateWifiInfo("Wpa", "secret12", 3);
		assertEquals("\"secret12\"", wpa.preSharedKey);
		assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		// IsExsits finds a saved configuration by exact SSID only: null before adding, the stored
		// one afterwards, and null for the prefix "Wp".
		assertNull(admin.IsExsits("Wpa"));
		assertTrue(admin.addNetwork(wpa));
		WifiConfiguration stored = admin.IsExsits("Wpa");
		assertEquals("\"Wpa\"", stored.SSID);
		assertTrue(shadowOf(wifiManager()).isNetworkEnabled(stored.networkId));
		assertNull(admin.IsExsits("Wp"));
	}
}
