/*
 * Tests the index tab of MainActivity and WifiScanReceiver under Robolectric by shaping the
 * device's network through shadows: which WiFi it is joined to, what a scan returns and how strong
 * the signal is. Each test seeds tswifi_wifi and related rows, sets the connection and scan
 * results, opens MainActivity and polls until the tab's rows or header reflect them. The last two
 * tests drive the receiver instead, by broadcast or direct call, and read the posted notifications
 * and saved WiFi configurations.
 */
package com.peltevan.tswifi;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.peltevan.tswifi.fragment.IndexFragment;
import com.peltevan.tswifi.untils.WifiScanReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The index tab's nearby WiFi, its header, its taps, the manager takeover, the scan receiver. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	/**
	 * BSSIDs of the scanned networks, stored as wifi_mac in the rows; the tests expect a scan
	 * result to be matched to its row by this value.
	 */
	static final String CAFE = "0a:00:00:00:00:01", HOME = "0a:00:00:00:00:02", OTHER = "0a:00:00:00:00:03";

	@Before
	public void setUp() {
		reset();
		// Each test starts on mobile data with no WiFi joined.
		network(null, null);
	}

	@After
	public void tearDown() {
		// Logging out after each test keeps one test's session out of the next.
		AVUser.logOut();
	}

	static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The device on mobile data (bssid null) or joined to the WiFi of that BSSID. */
	static void network(String bssid, String ssid) {
		// Sets both the TYPE_WIFI entry and the active network: when joined, the WiFi info is
		// active; otherwise a connected mobile network is.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean on = bssid != null;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// When not joined, the connection info stays blank. When joined, network id 1 marks a real
		// connection, and ssid is passed already quoted, the way WifiInfo reports it.
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(info).setBSSID(bssid);
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setNetworkId(1);
		}
		shadowOf(wifiManager()).setConnectionInfo(info);
	}

	/** Scan results: SSID, BSSID pairs. */
	static void scan(String... ssidBssid) {
		// Arguments must come in SSID, BSSID pairs. Every result shares WPA2 security, a -50 dBm
		// level and 2412 MHz.
		List<ScanResult> list = new ArrayList<>();
		for (int i = 0; i < ssidBssid.length; i += 2) {
			list.add(ShadowScanResult.newInstance(ssidBssid[i], ssidBssid[i + 1], "[WPA2-PSK-CCMP]", -50, 2412));
		}
		shadowOf(wifiManager()).setScanResults(list);
	}

	/** A tswifi_wifi row as LockActivity registers it. */
	static AVObject wifi(String mac, String ssid, String name, String share, String pwd, AVUser owner) throws Exception {
		// wifi_state "1" marks the network as on. wifi_share comes from the caller: "0" in most
		// tests, while "1" is the case refused on tap. The owner is left out when null.
		AVObject w = new AVObject("tswifi_wifi");
		w.put("wifi_mac", mac);
		w.put("wifi_ssid", ssid);
		w.put("wifi_name", name);
		w.put("wifi_pwd", pwd);
		w.put("wifi_state", "1");
		w.put("wifi_share", share);
		w.put("wifi_adressobject", new AVGeoPoint(30.5763, 104.0712));
		if (owner != null) {
			w.put("user_id", owner);
		}
		w.save();
		return w;
	}

	/**
	 * Keys and values alternate, each key a String; the object is saved before it is returned, so
	 * its objectId is set.
	 */
	static AVObject row(String cls, Object... keysAndValues) throws Exception {
		AVObject o = new AVObject(cls);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		o.save();
		return o;
	}

	/**
	 * Reads the row back by id, so changes made by the app are seen instead of this test's copy.
	 */
	static AVObject fetch(AVObject o) throws Exception {
		return new AVQuery<AVObject>("tswifi_wifi").get(o.getObjectId());
	}

	/** The nearby rows of the index tab (the first child is the list's title). */
	private static LinearLayout rows(MainActivity main) {
		return (LinearLayout) main.findViewById(R.id.index_auto_bj);
	}

	/**
	 * Starts at index 1 to skip the title, and returns null until a row with that name is shown,
	 * which the waits poll on.
	 */
	private static View rowOf(MainActivity main, String shown) {
		LinearLayout rows = rows(main);
		for (int i = 1; i < rows.getChildCount(); i++) {
			if (shown.equals(((TextView) rows.getChildAt(i).findViewById(R.id.index_list_name)).getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	private static int rightIcon(TextView view) {
		// Index 2 of the compound drawables is the right one; 0 means none, otherwise the resource
		// id it was made from.
		Drawable d = view.getCompoundDrawables()[2];
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void nearbyListShowsRegisteredWifiUnlockedAndFollowedWithTheHeart() throws Exception {
		AVUser me = user("13800000001", "小明", "pw1");
		AVUser owner = user("13800000002", "店主", "pw2");
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", owner);
		wifi(HOME, "HomeNet", "我家", "0", "home1234", null);
		row("tswifi_wifi", "wifi_mac", OTHER, "wifi_ssid", "Stranger", "wifi_name", "陌生"); // no wifi_state: not on
		row("tswifi_followwifi", "user_id", me, "mywifi_id", cafe);
		login("13800000001");
		// Full signal is expected to give the cafe row the index_wifi3 icon.
		ShadowWifiManager.setSignalLevelInPercent(1f);
		scan("CafeNet", CAFE, "HomeNet", HOME, "Stranger", OTHER);
		MainActivity main = open(MainActivity.class);
		// Four children means the title plus three rows. Stranger is shown by its SSID because its
		// row is not on, and it is not marked unlocked.
		waitFor(() -> rows(main).getChildCount() == 4 && rowOf(main, "咖啡店WiFi") != null && rowOf(main, "我家") != null);

		View cafeRow = rowOf(main, "咖啡店WiFi");
		// A follow row alone gives the cafe 已解锁 and the heart; HomeNet is registered but not
		// followed, so it has no heart.
		assertEquals("已解锁", ((TextView) cafeRow.findViewById(R.id.index_list_right)).getText().toString());
		assertEquals(R.mipmap.index_like, rightIcon((TextView) cafeRow.findViewById(R.id.index_list_name)));
		assertEquals(R.mipmap.index_wifi3, rightIcon((TextView) cafeRow.findViewById(R.id.index_list_right)));
		assertEquals(0, rightIcon((TextView) rowOf(main, "我家").findViewById(R.id.index_list_name)));
		View stranger = rowOf(main, "Stranger");
		assertNotEquals("已解锁", ((TextView) stranger.findViewById(R.id.index_list_right)).getText().toString());
		ShadowWifiManager.setSignalLevelInPercent(0.5f);

		// pull to refresh: a network that came into range shows after the new scan
		scan("CafeNet", CAFE, "HomeNet", HOME, "Stranger", OTHER, "Newcomer", "0a:00:00:00:00:04");
		SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.index_refresh_bj);
		// SwipeRefreshLayout keeps its listener private, so it is read by reflection and called as
		// a pull would be. The spinner must stop once the Newcomer row from the new scan shows.
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		pull.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
		waitFor(() -> rowOf(main, "Newcomer") != null);
		assertFalse(pull.isRefreshing());
	}

	@Test
	public void noNearbyWifiClosesTheLoadingDialogAndLeavingBeforeTheScanDoesNotCrash() throws Exception {
		scan();
		MainActivity main = open(MainActivity.class);
		// mDialog is the fragment's loading dialog, found by the tab's tag. An empty scan must
		// still dismiss it and leave only the title row.
		Dialog loading = ((IndexFragment) main.getSupportFragmentManager().findFragmentByTag("" + R.id.tab_item_index)).mDialog;
		waitFor(() -> !loading.isShowing());
		assertEquals(1, rows(main).getChildCount());

		// a screen left within the 3 s before its scan is read
		scan("CafeNet", CAFE);
		// The activity is destroyed right after setup, then the test waits past 3.5 s so the
		// delayed scan read runs against a gone screen; the test passes if nothing throws.
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		left.pause().stop().destroy();
		long gone = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() - gone > 3500);
	}

	@Test
	public void headerOfTheConnectedWifiShowsItsPasswordOnlyToWhoUnlockedIt() throws Exception {
		AVUser me = user("13800000001", "小明", "pw1");
		user("13800000003", "路人", "pw3");
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", null);
		row("tswifi_unlockwifi", "user_id", me, "wifi_id", cafe);
		network(CAFE, "\"CafeNet\"");
		scan("CafeNet", CAFE);
		MainActivity main = open(MainActivity.class);
		// Joined to the cafe's WiFi, the header appears with its registered name.
		waitFor(() -> main.findViewById(R.id.linearLayout1).getVisibility() == View.VISIBLE);
		assertEquals("咖啡店WiFi", text(main, R.id.index_list_wifi_name));

		// Showing the password needs a login and an unlock row: 小明 has one and gets the password
		// as a toast, while 路人 has none and is refused.
		click(main, R.id.index_list_right_txt);
		assertEquals("未登录!", toast());
		login("13800000001");
		click(main, R.id.index_list_right_txt);
		waitFor(() -> "cafe1234".equals(toast()));
		AVUser.logOut();
		login("13800000003");
		click(main, R.id.index_list_right_txt);
		waitFor(() -> "您还没有解锁这个WiFi，不能查看密码".equals(toast()));
	}

	@Test
	public void connectedFollowedWifiSwitchedOffShowsNoHeader() throws Exception {
		AVUser me = user("13800000001", "小明", "pw1");
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", null);
		// wifi_state "0" switches the followed network off, so no header shows even while joined.
		// The HomeNet row appearing marks the list as loaded.
		cafe.put("wifi_state", "0");
		cafe.save();
		row("tswifi_followwifi", "user_id", me, "mywifi_id", cafe);
		login("13800000001");
		network(CAFE, "\"CafeNet\"");
		scan("CafeNet", CAFE, "HomeNet", HOME);
		MainActivity main = open(MainActivity.class);
		waitFor(() -> rowOf(main, "HomeNet") != null);
		assertEquals(View.GONE, main.findViewById(R.id.linearLayout1).getVisibility());
	}

	@Test
	public void tapOpensLockForUnregisteredDetailForOpenAndRefusesForbidden() throws Exception {
		user("13800000001", "小明", "pw1");
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", null);
		wifi(HOME, "HomeNet", "我家", "1", "home1234", null);
		login("13800000001");
		scan("CafeNet", CAFE, "HomeNet", HOME, "Stranger", OTHER);
		MainActivity main = open(MainActivity.class);
		waitFor(() -> rowOf(main, "咖啡店WiFi") != null && rowOf(main, "我家") != null);

		// Tapping an unregistered network opens LockActivity with its SSID, and with its BSSID
		// under the extra WIFI_SSID.
		assertTrue(rowOf(main, "Stranger").performClick());
		Intent lock = started(main);
		assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
		assertEquals("Stranger", lock.getStringExtra("SSID"));
		assertEquals(OTHER, lock.getStringExtra("WIFI_SSID"));

		// Each later tap waits past 3 s, because a tap within 3 s of the previous one is ignored.
		long tapped = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() - tapped > 3000); // taps within 3 s are ignored
		assertTrue(rowOf(main, "咖啡店WiFi").performClick());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent detail = started(main);
		// A registered network with share "0" opens HeartsBeatyActivity with its row and SSID; one
		// with share "1" is refused with a toast and starts nothing.
		assertEquals(HeartsBeatyActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(cafe.getObjectId(), ((AVObject) detail.getParcelableExtra("public")).getObjectId());
		assertEquals("CafeNet", detail.getStringExtra("SSID"));

		long again = System.currentTimeMillis();
		waitFor(() -> System.currentTimeMillis() - again > 3000);
		assertTrue(rowOf(main, "我家").performClick());
		waitFor(() -> "禁止连接！".equals(toast()));
		assertNull(started(main));
	}

	@Test
	public void groupManagerTakesOverTheGroupsWifi() throws Exception {
		AVUser me = user("13800000001", "小明", "pw1");
		AVUser owner = user("13800000002", "店主", "pw2");
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", owner);
		AVObject home = wifi(HOME, "HomeNet", "我家", "0", "home1234", owner);
		AVObject applied = row("tswifi_group", "groupid", "100002", "group_name", "HomeNet群", "wifi_id", home);
		// 小明 has only applied for the HomeNet group (state "0") but is approved for the cafe group
		// (state "1").
		row("tswifi_groupmanager", "user_id", me, "group_id", applied, "state", "0"); // an application, not approved
		AVObject group = row("tswifi_group", "groupid", "100001", "group_name", "CafeNet群", "wifi_id", cafe);
		row("tswifi_groupmanager", "user_id", me, "group_id", group, "state", "1");
		login("13800000001");
		scan("CafeNet", CAFE);
		open(MainActivity.class);
		// Opening the tab makes 小明 the owner of the cafe's wifi row, while HomeNet keeps 店主.
		waitFor(() -> me.getObjectId().equals(fetch(cafe).getAVUser("user_id").getObjectId()));
		assertEquals(owner.getObjectId(), fetch(home).getAVUser("user_id").getObjectId());
	}

	@Test
	public void scanOfAnUnlockedWifiNotifiesOrConnects() throws Exception {
		AVUser me = user("13800000001", "小明", "pw1");
		AVObject cafe = wifi(CAFE, "CafeNet", "咖啡店WiFi", "0", "cafe1234", null);
		wifi(HOME, "HomeNet", "我家", "0", "home1234", null);
		row("tswifi_unlockwifi", "user_id", me, "wifi_id", cafe);
		Context app = RuntimeEnvironment.getApplication();
		// The receiver's behaviour depends on user_id and the found_notify and auto_link switches
		// in wifi_setting.
		app.getSharedPreferences("wifi_setting", Context.MODE_PRIVATE).edit()
				.putString("user_id", me.getObjectId()).putBoolean("found_notify", true).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		scan("CafeNet", CAFE, "HomeNet", HOME);

		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		idle();
		// With only notify on, a scan that sees the unlocked cafe posts one 发现可用WIFI notification
		// and saves no configuration.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("发现可用WIFI", shadowOf(n).getContentText().toString());
		assertTrue(wifiManager().getConfiguredNetworks().isEmpty());

		app.getSharedPreferences("wifi_setting", Context.MODE_PRIVATE).edit().putBoolean("auto_link", true).commit();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		idle();
		n = shadowOf(nm).getAllNotifications().get(0);
		// With auto_link on, the cafe is saved with its quoted SSID and password and enabled, and
		// the notification text names it.
		assertEquals("自动连接WIFI[CafeNet]", shadowOf(n).getContentText().toString());
		List<WifiConfiguration> configs = wifiManager().getConfiguredNetworks();
		assertEquals(1, configs.size());
		assertEquals("\"CafeNet\"", configs.get(0).SSID);
		assertEquals("\"cafe1234\"", configs.get(0).preSharedKey);
		assertEquals(Integer.valueOf(configs.get(0).networkId), shadowOf(wifiManager()).getLastEnabledNetwork().first);
	}

	@Test
	public void scanReceiverConnectsByHardwareAddress() {
		scan("HomeNet", HOME, "CafeNet", CAFE);
		network(HOME, "\"HomeNet\"");
		WifiScanReceiver receiver = new WifiScanReceiver();
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// connectBssid picks the scanned network by BSSID even while another is joined. A second
		// call with the same BSSID reuses the saved configuration, so exactly one exists, holding
		// the BSSID, and it is the last one enabled.
		receiver.connectBssid(CAFE, "cafe1234");
		receiver.connectBssid(CAFE, "cafe1234"); // the saved one again
		List<WifiConfiguration> configs = wifiManager().getConfiguredNetworks();
		assertEquals(1, configs.size());
		assertEquals("\"CafeNet\"", configs.get(0).SSID);
		assertEquals(CAFE, configs.get(0).BSSID);
		assertEquals(Integer.valueOf(configs.get(0).networkId), shadowOf(wifiManager()).getLastEnabledNetwork().first);
	}
}
