/*
 * Drives the account screens end to end. Each test creates users through the shared helpers, types
 * into fields, clicks buttons and then checks the toast, the next screen started and what the
 * backend stored. Stored values are read straight from the _User and tswifi_beans tables instead
 * of the screens, and SMS codes are read from the last code sent to a number. The code sender
 * keeps static countdown state, so setUp clears it before every test.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMClient;
import com.peltevan.tswifi.untils.DataSaver;
import com.peltevan.tswifi.untils.MD5Tool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;

/** Register, log in, find password, account safety, password, phone and email binding, agreement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Serves both as the account's mobile number and as its chat username, as the chat assertions
	 * show.
	 */
	static final String PHONE = "13800138000";

	@Before
	public void setUp() {
		reset();
		// mCountDownTimer and remain_time are static, so they outlive a test; clearing them keeps
		// one test's pending countdown from blocking the next test's code request.
		if (DataSaver.mCountDownTimer != null) {
			DataSaver.mCountDownTimer.cancel();
		}
		DataSaver.remain_time = 0;
	}

	static String screen(Intent intent) {
		// The target class name of an intent, or null when nothing was started, so a failed
		// assertion prints null instead of throwing.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static AVUser stored(String phone) throws Exception {
		// Reads the account as stored, not the cached current user. Tests rely on it giving null
		// when no row has that number.
		return (AVUser) new AVQuery<AVUser>("_User").whereEqualTo("mobilePhoneNumber", phone).getFirst();
	}

	static String other(String code) {
		// A six-digit code that always differs from the given one: "000000", or "111111" when the
		// real code is "000000".
		return code.equals("000000") ? "111111" : "000000";
	}

	@Test
	public void registerMakesAccountBeansAndChatAccount() throws Exception {
		// The mocked fix (30.5763, 104.0712) is expected to end up in the account's geo point.
		locate(30.5763, 104.0712);
		RegisterActivity reg = open(RegisterActivity.class);
		// Seven digits are too short for a mobile number, so the send is refused before any code
		// goes out.
		type(reg, R.id.edit_register_tel, "1380013");
		click(reg, R.id.register_sendCode);
		assertEquals("手机号码格式不正确！", toast());
		type(reg, R.id.edit_register_tel, PHONE);
		click(reg, R.id.register_sendCode);
		assertEquals("验证码发送成功，请注意查看！", toast());
		type(reg, R.id.edit_register_code, AVOSCloud.getLastSmsCode(PHONE));
		click(reg, R.id.register_next);
		// A correct code alone is not enough; the agreement box must be ticked first.
		assertEquals("请确定已阅读用户协议！", toast());
		((CheckBox) reg.findViewById(R.id.select_all)).setChecked(true);
		click(reg, R.id.register_next);
		Intent next = started(reg);
		assertEquals(SetPasswordActivity.class.getName(), screen(next));

		SetPasswordActivity set = open(SetPasswordActivity.class, next);
		type(set, R.id.edit_re_tel, "小明");
		type(set, R.id.edit_re_psd, "secret1");
		click(set, R.id.set_ok);
		// Sign-up runs asynchronously, so the test waits for the screen to finish before reading
		// what it started.
		waitFor(set::isFinishing);
		assertEquals(MainActivity.class.getName(), screen(started(set)));
		AVUser me = AVUser.getCurrentUser();
		assertEquals(PHONE, me.getMobilePhoneNumber());
		assertEquals("小明", me.getString("user_name"));
		assertEquals("e5e86212b9af265ceaa0d65f329d0f32", stored(PHONE).getString("user_pwd")); // MD5 of secret1
		assertEquals(30.5763, stored(PHONE).getAVGeoPoint("user_adressobject").getLatitude(), 1e-9);
		assertEquals(104.0712, stored(PHONE).getAVGeoPoint("user_adressobject").getLongitude(), 1e-9);
		List<AVObject> beans = new AVQuery<>("tswifi_beans").whereEqualTo("user_id", me).find();
		assertEquals(1, beans.size());
		// A new account gets exactly one beans row, starting at zero.
		assertEquals(0, beans.get(0).getInt("beans_count"));
		assertTrue(EMChatServer.isRegistered(PHONE));
		assertEquals(PHONE, EMClient.getInstance().getCurrentUser());
	}

	@Test
	public void registerRefusesWrongCodeAndTakenPhone() throws Exception {
		// The number is already taken, so sign-up must fail at the last step.
		user(PHONE, "老王", "pw");
		RegisterActivity reg = open(RegisterActivity.class);
		type(reg, R.id.edit_register_tel, PHONE);
		((CheckBox) reg.findViewById(R.id.select_all)).setChecked(true);
		click(reg, R.id.register_sendCode);
		String code = AVOSCloud.getLastSmsCode(PHONE);
		type(reg, R.id.edit_register_code, other(code));
		click(reg, R.id.register_next);
		// The backend's own message is shown as it is.
		assertEquals("Invalid SMS code.", toast());
		assertNull(started(reg));
		type(reg, R.id.edit_register_code, code);
		click(reg, R.id.register_next);
		SetPasswordActivity set = open(SetPasswordActivity.class, started(reg));
		type(set, R.id.edit_re_tel, "小明");
		type(set, R.id.edit_re_psd, "secret1");
		click(set, R.id.set_ok);
		assertEquals("Username has already been taken.", toast());
		// After a refused sign-up the button is usable again, and no second account is created.
		assertTrue(set.findViewById(R.id.set_ok).isEnabled());
		assertEquals(1, new AVQuery<>("_User").find().size());
		assertEquals("老王", stored(PHONE).getString("user_name"));
	}

	@Test
	public void loginClosesEarlierScreensAndOpensMain() throws Exception {
		AVUser u = user(PHONE, "老王", "secret1");
		// A screen opened before login must also be finished once login succeeds.
		RegisterActivity earlier = open(RegisterActivity.class);
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.edit_login_tel, PHONE);
		type(login, R.id.edit_login_psd, "secret1");
		click(login, R.id.login_next);
		waitFor(login::isFinishing);
		assertTrue(earlier.isFinishing());
		assertEquals(MainActivity.class.getName(), screen(started(login)));
		assertEquals(u.getObjectId(), AVUser.getCurrentUser().getObjectId());
		// The logged-in user's object id is also kept in the "wifi_setting" preferences.
		assertEquals(u.getObjectId(), login.getSharedPreferences("wifi_setting", 0).getString("user_id", null));
		assertEquals(PHONE, EMClient.getInstance().getCurrentUser());
	}

	@Test
	public void loginRefusesEmptyWrongPasswordAndUnknownUser() throws Exception {
		user(PHONE, "老王", "secret1");
		LoginActivity login = open(LoginActivity.class);
		// Clicked with both fields empty; each of the three failures has its own message.
		click(login, R.id.login_next);
		assertEquals("手机或密码不能为空！", toast());
		type(login, R.id.edit_login_tel, PHONE);
		type(login, R.id.edit_login_psd, "secret2");
		click(login, R.id.login_next);
		assertEquals("密码错误", toast());
		type(login, R.id.edit_login_tel, "13900139000");
		type(login, R.id.edit_login_psd, "secret1");
		click(login, R.id.login_next);
		assertEquals("用户不存在！", toast());
		assertNull(AVUser.getCurrentUser());
		assertNull(started(login));
	}

	@Test
	public void loginCanBeRetriedWhenTheChatLoginFails() throws Exception {
		user(PHONE, "老王", "secret1");
		// The backend login succeeds but the chat login fails.
		EMChatServer.reset(); // no chat account, so the chat login fails
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.edit_login_tel, PHONE);
		type(login, R.id.edit_login_psd, "secret1");
		click(login, R.id.login_next);
		waitFor(() -> "网络状态不稳定，请稍后再试！".equals(toast()));
		// mDialog is read directly from the activity; after the failure it is dismissed and the
		// button is enabled again, so the user can retry.
		assertFalse(login.mDialog.isShowing());
		assertTrue(login.findViewById(R.id.login_next).isEnabled());
	}

	@Test
	public void findPasswordResetsItAndLogsIn() throws Exception {
		user(PHONE, "老王", "old1");
		FindActivity find = open(FindActivity.class);
		type(find, R.id.edit_find_tel, "13900139000");
		// A number without an account is refused before a code is sent.
		click(find, R.id.find_sendCode);
		assertEquals("此用户未在平台上注册！", toast());
		type(find, R.id.edit_find_tel, PHONE);
		click(find, R.id.find_sendCode);
		assertEquals("验证码发送成功，请注意查看！", toast());
		type(find, R.id.edit_find_code, AVOSCloud.getLastSmsCode(PHONE));
		click(find, R.id.find_next);
		// A correct code reveals the panel for entering the new password twice.
		assertEquals(View.VISIBLE, find.findViewById(R.id.find_repeat_bj).getVisibility());
		type(find, R.id.edit_find_pwd, "new1");
		type(find, R.id.edit_find_pwd2, "new2");
		click(find, R.id.find_ok);
		assertEquals("两次密码输入不相等！！", toast());
		type(find, R.id.edit_find_pwd2, "new1");
		click(find, R.id.find_ok);
		assertEquals(MainActivity.class.getName(), screen(started(find)));
		// The stored password is the MD5 of the new one, and the user ends up logged in.
		assertEquals(MD5Tool.getMd5("new1"), stored(PHONE).getString("user_pwd"));
		assertEquals(PHONE, AVUser.getCurrentUser().getMobilePhoneNumber());
	}

	@Test
	public void accountSafetyShowsMaskedPhoneAndLinks() throws Exception {
		user(PHONE, "老王", "pw");
		login(PHONE);
		AccoutSafeActivity safe = open(AccoutSafeActivity.class);
		// The masked number keeps the first three and last four digits: 13800138000 shows as
		// 138****8000.
		assertEquals("138****8000", text(safe, R.id.account_tel_num));
		// An account with no email shows the not-bound text.
		assertEquals("未绑定", text(safe, R.id.account_email_text));
		click(safe, R.id.account_tel_bj);
		assertEquals(BindingTelActivity.class.getName(), screen(started(safe)));
		click(safe, R.id.account_psd_bj);
		assertEquals(BindingPsdActivity.class.getName(), screen(started(safe)));
		click(safe, R.id.account_email_bj);
		assertEquals(BindingEmailActivity.class.getName(), screen(started(safe)));
		click(safe, R.id.account_left);
		assertTrue(safe.isFinishing());
	}

	@Test
	public void changePasswordChecksTheOldOne() throws Exception {
		user(PHONE, "老王", "old1");
		login(PHONE);
		BindingPsdActivity psd = open(BindingPsdActivity.class);
		type(psd, R.id.binding_psd_a, "wrong");
		type(psd, R.id.binding_psd_b, "new1");
		type(psd, R.id.binding_psd_c, "new1");
		click(psd, R.id.binding_psd_save);
		// A wrong old password is refused and the stored hash stays that of old1.
		assertEquals("密码错误", toast());
		assertEquals(MD5Tool.getMd5("old1"), stored(PHONE).getString("user_pwd"));
		// Only the old-password field is retyped; the two new-password fields keep their text from
		// the first try.
		type(psd, R.id.binding_psd_a, "old1");
		click(psd, R.id.binding_psd_save);
		assertEquals("密码重置成功！", toast());
		assertTrue(psd.isFinishing());
		assertEquals(MD5Tool.getMd5("new1"), stored(PHONE).getString("user_pwd"));
	}

	@Test
	public void bindPhoneRefusesTakenPhoneAndWrongCode() throws Exception {
		user(PHONE, "老王", "pw");
		user("13900139000", "老李", "pw");
		login(PHONE);
		BindingTelActivity tel = open(BindingTelActivity.class);
		assertEquals("138****8000", text(tel, R.id.person_wifi_psd_edit));
		click(tel, R.id.binding_save_next);
		BindPhone2Activity bind = open(BindPhone2Activity.class, started(tel));
		type(bind, R.id.edit_phone_tel, "13900139000");
		click(bind, R.id.register_sendCode);
		// A number owned by another account is refused, and no code is sent to it.
		assertEquals("此用户已在平台上注册！", toast());
		assertNull(AVOSCloud.getLastSmsCode("13900139000"));
		type(bind, R.id.edit_phone_tel, "13700137000");
		click(bind, R.id.register_sendCode);
		assertEquals("验证码发送成功，请注意查看！", toast());
		String code = AVOSCloud.getLastSmsCode("13700137000");
		type(bind, R.id.edit_bing_code, other(code));
		click(bind, R.id.binding_phone_save);
		assertEquals("Invalid SMS code.", toast());
		type(bind, R.id.edit_bing_code, code);
		click(bind, R.id.binding_phone_save);
		assertEquals("绑定成功！", toast());
		assertTrue(bind.isFinishing());
		// After binding, no account has the old number, and the same account, with its name, now
		// carries the new one.
		assertNull(stored(PHONE));
		assertEquals("老王", stored("13700137000").getString("user_name"));
		assertEquals("13700137000", AVUser.getCurrentUser().getMobilePhoneNumber());
	}

	@Test
	public void bindEmailWithTheMailedCode() throws Exception {
		user(PHONE, "老王", "pw");
		login(PHONE);
		BindingEmailActivity bind = open(BindingEmailActivity.class);
		type(bind, R.id.edit_email_tel, "laowang");
		click(bind, R.id.register_sendCode);
		assertEquals("无效邮件地址", toast());
		type(bind, R.id.edit_email_tel, "laowang@example.com");
		click(bind, R.id.register_sendCode);
		// The mail code arrives asynchronously, so the test polls until one is recorded.
		waitFor(() -> backend.BackendServer.lastMailCode("laowang@example.com") != null);
		String code = backend.BackendServer.lastMailCode("laowang@example.com");
		type(bind, R.id.edit_bing_code, other(code));
		click(bind, R.id.binding_save);
		assertEquals("验证码不正确!", toast());
		type(bind, R.id.edit_bing_code, code);
		click(bind, R.id.binding_save);
		assertEquals("绑定成功！", toast());
		assertTrue(bind.isFinishing());
		assertEquals("laowang@example.com", stored(PHONE).getString("user_email"));
		// The bound email also appears on the account safety screen.
		assertEquals("laowang@example.com", text(open(AccoutSafeActivity.class), R.id.account_email_text));
	}

	@Test
	public void agreementOpensFromRegisterAndCloses() {
		RegisterActivity reg = open(RegisterActivity.class);
		click(reg, R.id.register_read_xy);
		UserXyActivity xy = open(UserXyActivity.class, started(reg));
		// The agreement text is found anywhere in the screen's view tree.
		assertTrue(shows(xy.getWindow().getDecorView(), "请仔细阅读本协议"));
		click(xy, R.id.user_xy_left);
		assertTrue(xy.isFinishing());
	}

	static boolean shows(View v, String part) {
		// isShown also needs every ancestor to be visible, so text inside a hidden container does
		// not count.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)) {
			return true;
		}
		// Searches depth first and stops at the first match.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), part)) {
					return true;
				}
			}
		}
		return false;
	}
}
