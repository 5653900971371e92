/*
 * Covers chat between accounts, group chat, sending and taking beans, the chat and news tabs and
 * the chat login. Tests set up rows in the backend tables and chat groups through small helpers,
 * switch accounts with login, open screens with extras, and wait for asynchronous loads before
 * comparing the texts the lists show. row, group and connect build the world a test needs; rows,
 * names and messages read back what the screens show. One account can send, then another logs in
 * and opens its own screen to see the result.
 */
package com.peltevan.tswifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.peltevan.tswifi.untils.Constant;
import com.peltevan.tswifi.untils.MyKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab, the chat screen, beans in a group chat, the news tab; chat login. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Counts the groups created so far, to give each group's wifi a distinct MAC. It is static and
	 * not reset in setUp, so it keeps rising across the tests of one run.
	 */
	private static int wifis;

	@Before
	public void setUp() {
		reset();
	}

	/** A stored row of the table with those keys and values. */
	static AVObject row(String table, Object... keysAndValues) throws Exception {
		AVObject row = new AVObject(table);
		// Arguments come in key, value pairs; an odd count fails at i + 1 with an index exception.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		row.save();
		return row;
	}

	/** The number of rows of the table with those keys and values. */
	static int count(String table, Object... keysAndValues) throws Exception {
		AVQuery<AVObject> q = new AVQuery<>(table);
		// Each pair narrows the query with an equality condition.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			q.whereEqualTo((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return q.find().size();
	}

	/** A WiFi as LockActivity registers it and its group as creategroup makes it; the phones join the chat group. */
	static AVObject group(String name, String... phones) throws Exception {
		// The counter fills the MAC's last byte in two hex digits: the first group gets
		// "0a:00:00:00:00:01".
		AVObject wifi = row("tswifi_wifi", "wifi_name", name, "wifi_mac", String.format("0a:00:00:00:00:%02x", ++wifis),
				"wifi_pwd", "12345678", "wifi_state", "1", "wifi_share", "2");
		// The chat group is created with Constant.GROUP_USERNAME as its owner, and only the listed
		// phones are added as members.
		String id = EMChatServer.createGroup(name, Constant.GROUP_USERNAME);
		for (String phone : phones) {
			EMChatServer.addMember(id, phone);
		}
		// The group row links the chat group's id to the wifi row, and its groupid is what chat
		// screens are opened with.
		return row("tswifi_group", "groupid", id, "group_name", name, "wifi_id", wifi, "group_notice", "欢迎光临");
	}

	/** The rows a list shows, each as its views' texts joined by ": ". */
	static List<String> rows(Activity screen, int list, int... views) {
		ListView lv = (ListView) screen.findViewById(list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Every row view is built fresh from the adapter, so rows scrolled off screen are
			// counted too.
			View row = lv.getAdapter().getView(i, null, lv);
			StringBuilder s = new StringBuilder();
			for (int id : views) {
				// The texts are joined with ": ", for example "我: 你好" for sender and message.
				s.append(s.length() > 0 ? ": " : "").append(((TextView) row.findViewById(id)).getText());
			}
			out.add(s.toString());
		}
		return out;
	}

	static List<String> messages(ChatActivity chat) {
		return rows(chat, R.id.chat_msg_list, R.id.chat_msg_from, R.id.chat_msg_text);
	}

	static ChatActivity chat(String userId, int chatType) {
		// chatType 1 is used for one-to-one chats and 2 for groups.
		return open(ChatActivity.class, new Intent().putExtra("userId", userId).putExtra("chatType", chatType));
	}

	static int shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	/** Asserts that the intent opens that screen, and gives it back. */
	static Intent opens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** "userId:chatType" of an intent that opens ChatActivity. */
	static String chatOf(Intent intent) {
		// Gives, for example, "13800000002:0"; a missing chatType reads as 0.
		return opens(ChatActivity.class, intent).getStringExtra("userId") + ":" + intent.getIntExtra("chatType", 0);
	}

	/** Taps a row of the list, as a user would. */
	static void tap(Activity screen, int list, int position) {
		ListView lv = (ListView) screen.findViewById(list);
		// The position also serves as the row id; idle then runs the work the click posted.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	static void send(String from, String to, String text, boolean group) {
		// Sending logs in as the sender, who stays logged in afterwards.
		login(from);
		EMMessage msg = EMMessage.createTxtSendMessage(text, to);
		msg.setChatType(group ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
		EMClient.getInstance().chatManager().sendMessage(msg);
	}

	@Test
	public void twoAccountsExchangeAMessage() throws Exception {
		user("13800000001", "小明", "123456");
		user("13800000002", "小红", "123456");
		login("13800000001");
		ChatActivity chat = chat("13800000002", 1);
		waitFor(() -> text(chat, R.id.chat_title).equals("小红"));
		click(chat, R.id.chat_send);
		// Sending empty input is refused with the shared error text, and nothing is listed.
		assertEquals(MyKeys.ERROR_NULL, toast());
		assertTrue(messages(chat).isEmpty());
		type(chat, R.id.chat_input, "你好");
		click(chat, R.id.chat_send);
		// A sent message clears the input and shows at once under "我".
		assertEquals("", text(chat, R.id.chat_input));
		assertEquals(Arrays.asList("我: 你好"), messages(chat));

		login("13800000002");
		EMConversation received = EMClient.getInstance().chatManager().getConversation("13800000001");
		// The receiver's conversation counts one unread message until the chat screen opens it.
		assertEquals(1, received.getUnreadMsgCount());
		ChatActivity other = chat("13800000001", 1);
		waitFor(() -> messages(other).equals(Arrays.asList("小明: 你好")));
		assertEquals("小明", text(other, R.id.chat_title));
		// Opening the chat marks the message read.
		assertEquals(0, received.getUnreadMsgCount());
		type(other, R.id.chat_input, "在的");
		click(other, R.id.chat_send);

		login("13800000001");
		ChatActivity again = chat("13800000002", 1);
		waitFor(() -> messages(again).equals(Arrays.asList("我: 你好", "小红: 在的")));
	}

	@Test
	public void groupMessageReachesAMember() throws Exception {
		user("13800000001", "小明", "123456");
		user("13800000002", "小红", "123456");
		user("13800000003", "小刚", "123456");
		// Only the first two accounts join the chat group, so the third must see nothing.
		String gid = group("咖啡馆", "13800000001", "13800000002").getString("groupid");
		login("13800000001");
		ChatActivity chat = chat(gid, 2);
		waitFor(() -> text(chat, R.id.chat_title).equals("咖啡馆"));
		type(chat, R.id.chat_input, "大家好");
		click(chat, R.id.chat_send);
		assertEquals(Arrays.asList("我: 大家好"), messages(chat));
		click(chat, R.id.chat_group_info);
		assertEquals(gid, opens(ChatGroupActivity.class, started(chat)).getStringExtra("groupId"));

		login("13800000002");
		ChatActivity member = chat(gid, 2);
		waitFor(() -> messages(member).equals(Arrays.asList("小明: 大家好")));
		login("13800000003");
		// A non-member has no conversation for the group at all.
		assertNull(EMClient.getInstance().chatManager().getConversation(gid));
	}

	static int beans(AVUser user) throws Exception {
		// Reads the balance from the first beans row of that user.
		return new AVQuery<>("tswifi_beans").whereEqualTo("user_id", user).getFirst().getInt("beans_count");
	}

	@Test
	public void beansSentInAGroupAreSplitAndTakenOnceEach() throws Exception {
		AVUser sender = user("13800000001", "小明", "123456");
		String[] takers = {"13800000002", "13800000003", "13800000004"};
		for (String phone : takers) {
			user(phone, "路人" + phone.charAt(10), "123456");
		}
		String gid = group("咖啡馆", "13800000001", takers[0], takers[1], takers[2]).getString("groupid");
		login("13800000001");
		ChatActivity chat = chat(gid, 2);
		click(chat, R.id.chat_bean_btn);
		ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
		SendbeanActivity send = open(SendbeanActivity.class, opens(SendbeanActivity.class, request.intent));
		// A new account starts with 10 beans.
		assertEquals("10", text(send, R.id.balance_beans));
		// Six beans in two bags: the sender drops from 10 to 4, and two share rows are made.
		type(send, R.id.send_beans_count, "6");
		type(send, R.id.send_beans_bag, "2");
		click(send, R.id.hearts_next);
		assertTrue(send.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		// Hands the send screen's result back to the chat as if it had returned.
		shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		waitFor(() -> messages(chat).equals(Arrays.asList("我: [仙豆] 已送出")));
		assertEquals(4, beans(sender));
		List<AVObject> shares = new AVQuery<>("tswifi_sharebeans").whereEqualTo("user_id", sender).find();
		assertEquals(2, shares.size());
		// Both bags share one time stamp, and neither is taken yet ("0").
		assertEquals(shares.get(0).get("sharebeans_time"), shares.get(1).get("sharebeans_time"));
		assertEquals("0", shares.get(0).getString("sharebeans_isget"));

		int taken = 0;
		for (String phone : takers) {
			AVUser taker = login(phone);
			ChatActivity other = chat(gid, 2);
			waitFor(() -> messages(other).equals(Arrays.asList("小明: [仙豆] 点击领取")));
			// Tapping the bean message opens the taking screen with the sender's id.
			tap(other, R.id.chat_msg_list, 0);
			Intent get = opens(GetBeansActivity.class, started(other));
			assertEquals(sender.getObjectId(), get.getStringExtra("userid"));
			GetBeansActivity beans = open(GetBeansActivity.class, get);
			// The third taker finds both bags gone, so the loop stops there.
			if (phone.equals(takers[2])) {
				waitFor(() -> "仙豆已被领完！".equals(toast()));
				break;
			}
			waitFor(() -> shown(beans, R.id.bj_one1) == View.VISIBLE);
			int count = Integer.parseInt(text(beans, R.id.get_beans_count));
			taken += count;
			// The taker's balance rises from the starting 10 by what was shown.
			waitFor(() -> beans(taker) == 10 + count);
			// Opening the same share again must be refused.
			open(GetBeansActivity.class, get);
			waitFor(() -> "您已经领过这份仙豆了！".equals(toast()));
		}
		// The two bags together hand out exactly the six beans sent.
		assertEquals(6, taken);
	}

	@Test
	public void sendbeanRefusesWhatCannotBeSent() throws Exception {
		AVUser me = user("13800000001", "小明", "123456");
		login("13800000001");
		Set<String> said = new HashSet<>();
		// chatType, beans, bags: more than I have, none, more bags than beans, no bag
		for (String[] r : new String[][] {{"1", "11", ""}, {"1", "0", ""}, {"2", "3", "4"}, {"2", "3", "0"}}) {
			SendbeanActivity send = open(SendbeanActivity.class, new Intent().putExtra("chatType", Integer.parseInt(r[0])));
			type(send, R.id.send_beans_count, r[1]);
			if (r[0].equals("2")) {
				type(send, R.id.send_beans_bag, r[2]);
			}
			click(send, R.id.hearts_next);
			said.add(toast());
			assertFalse(send.isFinishing());
		}
		// Four different messages prove each case has its own refusal, and the balance stays 10.
		assertEquals(4, said.size());
		assertEquals(10, beans(me));

		SendbeanActivity send = open(SendbeanActivity.class, new Intent().putExtra("chatType", 1));
		type(send, R.id.send_beans_count, "3");
		// The click is done without idle, so the row can be deleted before the deduction is saved.
		assertTrue(send.findViewById(R.id.hearts_next).performClick());
		new AVQuery<>("tswifi_beans").getFirst().delete(); // so the deduction's save fails
		idle();
		// A failed save leaves the screen open with a cancelled result.
		assertFalse(send.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
	}

	/** The device is on the WiFi of that BSSID. */
	static void connect(String bssid) {
		Context app = RuntimeEnvironment.getApplication();
		// Sets the BSSID the wifi service reports and marks wifi as the active, connected network,
		// so WifiManager and ConnectivityManager agree.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** The titles and group names shown under a layout, in order. */
	static List<String> names(View root) {
		List<String> out = new ArrayList<>();
		// Collects the texts of chat list names and group titles, depth first in layout order.
		if (root.getId() == R.id.chat_list_name || root.getId() == R.id.chat_group_list_title) {
			out.add(((TextView) root).getText().toString());
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(names(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	@Test
	public void chatTabListsWifiGroupMembersAndFollowedGroups() throws Exception {
		AVUser me = user("13800000001", "小明", "123456");
		AVUser red = user("13800000002", "小红", "123456");
		// Only the cafe's chat group gets a member at the start.
		AVObject cafe = group("咖啡馆", "13800000001");
		AVObject library = group("图书馆");
		AVObject gone = group("旧店");
		// The groupid 404 belongs to no chat group.
		gone.put("groupid", "404");
		gone.save();
		for (AVObject group : new AVObject[] {cafe, library, gone}) {
			row("tswifi_followwifi", "user_id", me, "mywifi_id", group.getAVObject("wifi_id"));
		}
		row("tswifi_groupmember", "group_id", cafe, "user_id", me);
		row("tswifi_groupmember", "group_id", cafe, "user_id", red);
		// The device is on the cafe's wifi, so the chat tab lists that group's members.
		connect(cafe.getAVObject("wifi_id").getString("wifi_mac"));
		login("13800000001");
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tab_item_chat);
		assertEquals(View.VISIBLE, shown(main, R.id.chat_page1));
		// Both recorded members of the cafe group are listed, the user included.
		waitFor(() -> rows(main, R.id.chat1_list, R.id.chat_list_name).equals(Arrays.asList("小明", "小红")));
		// Searching "红" keeps only the names that contain it.
		type(main, R.id.chat1_search_edit, "红");
		waitFor(() -> rows(main, R.id.chat1_list, R.id.chat_list_name).equals(Arrays.asList("小红")));

		click(main, R.id.chat_tab2);
		assertEquals(View.GONE, shown(main, R.id.chat_page1));
		assertEquals(View.VISIBLE, shown(main, R.id.chat_page2));
		// The current wifi's group shows apart from the followed list.
		assertEquals(Arrays.asList("咖啡馆"), names(main.findViewById(R.id.chat_linearLayout1)));
		ViewGroup followed = (ViewGroup) main.findViewById(R.id.chat_auto_bj);
		// The followed list starts with its header, then one row per followed wifi's group.
		assertEquals(Arrays.asList("我关注的群聊", "咖啡馆", "图书馆", "旧店"), names(followed));
		type(main, R.id.chat2_search_edit, "图书");
		waitFor(() -> names(followed).equals(Arrays.asList("我关注的群聊", "图书馆")));

		// Opening a group chat joins its chat group. When the join is refused (a member already, or a
		// group without its chat group) the chat opens all the same.
		String gid = library.getString("groupid");
		assertFalse(EMChatServer.getMembers(gid).contains("13800000001"));
		// The library is opened twice, joining the first time and being refused as a member the
		// second time, then the 404 group, which has no chat group.
		for (String id : new String[] {gid, gid, "404"}) {
			if (id.equals("404")) {
				type(main, R.id.chat2_search_edit, "旧");
				waitFor(() -> names(followed).equals(Arrays.asList("我关注的群聊", "旧店")));
			}
			// Child 0 is the header, so child 1 is the first group that matches.
			assertTrue(followed.getChildAt(1).performClick());
			waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			assertEquals(id + ":2", chatOf(started(main)));
			// The user stays a member of the library's chat group after each open.
			assertTrue(EMChatServer.getMembers(gid).contains("13800000001"));
		}
	}

	@Test
	public void followedGroupsShowOnAnUnregisteredWifiAndQuickSearchesDoNotMix() throws Exception {
		AVUser me = user("13800000001", "小明", "123456");
		for (String name : new String[] {"图书馆", "咖啡馆"}) {
			row("tswifi_followwifi", "user_id", me, "mywifi_id", group(name).getAVObject("wifi_id"));
		}
		// This BSSID matches no wifi row, yet the followed groups must still show.
		connect("0a:00:00:00:00:ff"); // a WiFi with no record
		login("13800000001");
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tab_item_chat);
		click(main, R.id.chat_tab2);
		ViewGroup followed = (ViewGroup) main.findViewById(R.id.chat_auto_bj);
		waitFor(() -> names(followed).equals(Arrays.asList("我关注的群聊", "图书馆", "咖啡馆")));
		type(main, R.id.chat2_search_edit, "馆"); // two edits before either search answers
		type(main, R.id.chat2_search_edit, "图书馆");
		idle();
		// Only the last search's answer may be shown, even though both searches were started.
		assertEquals(Arrays.asList("我关注的群聊", "图书馆"), names(followed));
	}

	@Test
	public void newsTabListsConversationsAndSearchFindsThem() throws Exception {
		user("13800000001", "小明", "123456");
		user("13800000002", "小红", "123456");
		String gid = group("咖啡馆", "13800000001", "13800000002").getString("groupid");
		send("13800000002", gid, "大家好", true);
		long sent = System.currentTimeMillis();
		// Waits at least 2 ms so the two messages get different times.
		waitFor(() -> System.currentTimeMillis() > sent + 1);
		send("13800000002", "13800000001", "你好", false);

		login("13800000001");
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tab_item_news);
		assertEquals("消息", text(main, R.id.title_name));
		// The later private message is listed first, before the group.
		waitFor(() -> rows(main, R.id.news_list, R.id.chat_list_name).equals(Arrays.asList("小红", "咖啡馆")));
		tap(main, R.id.news_list, 0);
		// A private conversation opens the chat with chatType 0, and a group conversation with 2.
		assertEquals("13800000002:0", chatOf(started(main)));
		tap(main, R.id.news_list, 1);
		assertEquals(gid + ":2", chatOf(started(main)));

		click(main, R.id.title_right);
		SearchNewsActivity find = open(SearchNewsActivity.class, opens(SearchNewsActivity.class, started(main)));
		idle();
		type(find, R.id.search_news_edit, "咖啡");
		// Typing in the search screen filters the conversations by name.
		assertEquals(Arrays.asList("咖啡馆"), rows(find, R.id.search_list, R.id.chat_list_name));
		tap(find, R.id.search_list, 0);
		assertEquals(gid + ":2", chatOf(started(find)));
	}

	@Test
	public void loginOfAnAccountWithoutChatAccountFails() throws Exception {
		user("13800000001", "小明", "123456");
		// Removing the chat accounts makes the chat login fail after the backend login.
		EMChatServer.reset();
		LoginActivity screen = open(LoginActivity.class);
		type(screen, R.id.edit_login_tel, "13800000001");
		type(screen, R.id.edit_login_psd, "123456");
		click(screen, R.id.login_next);
		waitFor(() -> "网络状态不稳定，请稍后再试！".equals(toast()));
		assertNull(EMClient.getInstance().getCurrentUser());
		// After the failure neither the backend nor the chat client keeps a logged-in user, and no
		// screen is started.
		assertNull(AVUser.getCurrentUser());
		assertNull(started(screen));
	}
}
