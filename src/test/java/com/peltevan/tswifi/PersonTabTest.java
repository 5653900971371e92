/*
 * Checks MainActivity's person tab and the screens it leads to: the ten rows, the QR scanner
 * MipcaActivityCapture, MoneyActivity, ShopActivity and ShareActivity. Rows are tapped by the ids
 * in ROWS and the class of the next started intent is compared, first logged out, then after a
 * user is created and logged in. The scan helper simulates scanning: it opens the scanner from the
 * intent MainActivity started for a result, feeds a bitmap to decodeFrame, and hands the scanner's
 * result code and intent back to MainActivity, whose reaction is read from the next started
 * intent. The camera permission has to be granted before the scan row starts the scanner.
 */
package com.peltevan.tswifi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The person tab's rows, the scan screen, my beans, the shop, sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class PersonTabTest {

	/**
	 * The person tab's rows in order; index i lines up with the expected screen arrays in
	 * rowsOpenTheirScreensOrLogin.
	 */
	private static final int[] ROWS = {R.id.person_bj1, R.id.person_bj2, R.id.person_bj3, R.id.person_bj4,
			R.id.person_bj5, R.id.person_bj6, R.id.person_bj7, R.id.person_bj8, R.id.person_bj9, R.id.person_bj10};

	@Before
	public void setUp() {
		reset();
	}

	private static MainActivity personTab() {
		// A fresh MainActivity is opened each time, so its login state is read again when it
		// starts.
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tab_item_person);
		return main;
	}

	private static String next(Activity screen) {
		return started(screen).getComponent().getClassName();
	}

	private static Bitmap bitmap(Activity screen, int id) {
		// Assumes the view is an ImageView holding a BitmapDrawable; any other drawable fails with
		// a ClassCastException.
		return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void rowsOpenTheirScreensOrLogin() throws Exception {
		MainActivity main = personTab();
		Class<?>[] out = {LoginActivity.class, LoginActivity.class, LoginActivity.class, LoginActivity.class,
				LoginActivity.class, LoginActivity.class, LoginActivity.class, ShareActivity.class,
				SettingActivity.class, ShopActivity.class};
		// Logged out, the first seven rows lead to login, while share, settings and shop open
		// without an account.
		for (int i = 0; i < ROWS.length; i++) {
			click(main, ROWS[i]);
			assertEquals(out[i].getName(), next(main));
		}

		user("13800000001", "小明", "secret1");
		login("13800000001");
		main = personTab();
		Class<?>[] in = {MyInfoActivity.class, MoneyActivity.class, MyWifiActivity.class, MyFensiActivity.class,
				WifiMapActivity.class, AccoutSafeActivity.class};
		// Only the first six rows are checked when logged in; the seventh, the scan row, also
		// needs the camera permission and is tested on its own.
		for (int i = 0; i < in.length; i++) {
			click(main, ROWS[i]);
			assertEquals(in[i].getName(), next(main));
		}
	}

	@Test
	public void scanRowOpensTheScannerOnlyWithTheCamera() throws Exception {
		user("13800000001", "小明", "secret1");
		login("13800000001");
		MainActivity main = personTab();
		click(main, R.id.person_bj7);
		// Without the camera permission, tapping the scan row starts nothing.
		assertNull(started(main));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		click(main, R.id.person_bj7);
		assertEquals(MipcaActivityCapture.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Taps the scan row, shows the scanner the frame and hands its answer back; the scanner is returned. */
	private static MipcaActivityCapture scan(MainActivity main, Bitmap frame) {
		click(main, R.id.person_bj7);
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		MipcaActivityCapture capture = open(MipcaActivityCapture.class, scan);
		// With a null frame the scanner is only opened, so the caller can read its code images;
		// with a frame, decoding must finish the scanner before its answer is passed back.
		if (frame != null) {
			capture.decodeFrame(frame);
			assertTrue(capture.isFinishing());
			// Stands in for the system returning the scanner's result code and data to
			// MainActivity's onActivityResult.
			shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		}
		return capture;
	}

	@Test
	public void scanScreenShowsCodesAndReadsAUserCodeAndALink() throws Exception {
		user("13800000001", "小明", "secret1");
		login("13800000001");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = personTab();
		MipcaActivityCapture capture = scan(main, null);
		ImageView android = capture.findViewById(R.id.android_code), ios = capture.findViewById(R.id.ios_code);
		// The scanner draws its download codes asynchronously, so this waits until both images
		// have drawables.
		waitFor(() -> android.getDrawable() != null && ios.getDrawable() != null);

		// Decoding the scanner's own my_code leads to the logged-in user's page, with that phone
		// number as the username extra.
		scan(main, bitmap(capture, R.id.my_code));
		Intent other = started(main);
		assertEquals(OtherInfoActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("13800000001", other.getStringExtra("username"));

		// The iOS and Android codes each open the browser at their download link.
		scan(main, bitmap(capture, R.id.ios_code));
		Intent browser = started(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.tswifi-server.example/download/ios", browser.getDataString());
		scan(main, bitmap(capture, R.id.android_code));
		assertEquals("http://www.tswifi-server.example/download/tswifi.apk", started(main).getDataString());
		// A code holding any other link is opened in the browser unchanged.
		scan(main, EncodingUtils.createQRCode("https://www.tswifi-server.example/", 300, 300, null));
		assertEquals("https://www.tswifi-server.example/", started(main).getDataString());
	}

	@Test
	public void scannedGroupCodeFollowsTheWifiAndOpensTheGroup() throws Exception {
		AVUser me = user("13800000001", "小明", "secret1");
		login("13800000001");
		AVObject wifi = new AVObject("tswifi_wifi");
		wifi.put("wifi_name", "咖啡馆");
		wifi.save();
		AVObject group = new AVObject("tswifi_group");
		group.put("groupid", "g100");
		group.put("wifi_id", wifi);
		group.save();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = personTab();
		// A group code is JSON with a groupId and a type of "0"; the test expects it to make the
		// user follow the group's WiFi and then open that group's chat.
		Bitmap code = EncodingUtils.createQRCode("{\"groupId\":\"g100\",\"type\":\"0\"}", 300, 300, null);
		scan(main, code);
		waitFor(() -> shadowOf(main).peekNextStartedActivity().getComponent().getClassName().endsWith("ChatGroupActivity"));
		assertEquals("g100", started(main).getStringExtra("groupId"));
		// Exactly one follow row, pointing at the WiFi the group belongs to, so the scan records a
		// single follow.
		List<AVObject> follows = new AVQuery<>("tswifi_followwifi").whereEqualTo("user_id", me).find();
		assertEquals(1, follows.size());
		assertEquals(wifi.getObjectId(), follows.get(0).getAVObject("mywifi_id").getObjectId());

		// the screen is left before the group lookups answer
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		click(left.get(), R.id.tab_item_person);
		scan(left.get(), code);
		left.pause().stop().destroy();
		// idle lets the pending group lookups answer after the screen is destroyed; the test
		// passes as long as nothing throws.
		idle();
	}

	@Test
	public void moneyShowsMyBeansAndLeadsToShopAndMain() throws Exception {
		user("13800000001", "小明", "secret1");
		login("13800000001");
		MoneyActivity money = open(MoneyActivity.class);
		// The bean count loads asynchronously; this waits until it shows 10 for the freshly made
		// user.
		waitFor(() -> text(money, R.id.money_num).equals("10"));
		click(money, R.id.money_shop);
		assertEquals(ShopActivity.class.getName(), next(money));
		click(money, R.id.money_share);
		// The share button leads back to MainActivity.
		assertEquals(MainActivity.class.getName(), next(money));
		click(money, R.id.money_left);
		assertTrue(money.isFinishing());

		ShopActivity shop = open(ShopActivity.class);
		click(shop, R.id.shop_left);
		assertTrue(shop.isFinishing());
	}

	@Test
	public void shareTheAppToEachPlatform() {
		ShareActivity share = open(ShareActivity.class);
		click(share, R.id.share_qq);
		click(share, R.id.share_weChat);
		click(share, R.id.share_weiBo);
		// toast() must return null after all three platform taps.
		assertNull(toast());
		click(share, R.id.share_left);
		assertTrue(share.isFinishing());
	}
}
