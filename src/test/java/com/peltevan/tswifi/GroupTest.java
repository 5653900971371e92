/*
 * Drives the group screens under Robolectric, with three users and one group seeded afresh before
 * each test. The screens covered are the group info screen, its notice and member list, inviting
 * friends, answering invitations from the news tab, and the outcome of a manager application. Each
 * test logs in as one of the seeded users, opens a screen through an Intent and lets queued work
 * run. It then checks views, toasts, rows counted in backend tables and the chat server's group
 * state. A screen opened from another one is reached by reading the Intent that screen started, so
 * every step follows the app's own navigation.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.hyphenate.chat.EMChatServer;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.jauker.widget.BadgeView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltevan.tswifi.untils.Constant;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.peltevan.tswifi.ChatTest.*;
import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;

/** Group info, notice and members, inviting friends, invitations, manager decisions. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	/**
	 * The users made in setUp: me is 小明, who starts outside the group; boss is 小王, the approved
	 * manager; red is 小红, a plain member.
	 */
	private AVUser me, boss, red;
	/**
	 * The group row, which backend rows point at, and its chat-server id read from the row's
	 * groupid field; screens are opened with gid.
	 */
	private AVObject cafe;
	private String gid;

	/** 小王 (the approved manager) and 小红 are in the group 咖啡馆; 小明 is not. */
	@Before
	public void setUp() throws Exception {
		// Runs before any row is made, so later counts assume only the rows seeded here plus those
		// a test adds.
		reset();
		me = user("13800000001", "小明", "123456");
		boss = user("13800000002", "小王", "123456");
		red = user("13800000003", "小红", "123456");
		// The two phone numbers are the chat-server accounts of 小王 and 小红; the member tests later
		// expect 13800000003 among the server's members of gid.
		cafe = group("咖啡馆", "13800000002", "13800000003");
		gid = cafe.getString("groupid");
		// Membership is kept in two places: tswifi_groupmember rows here and the chat server's
		// group, and the deletion tests check both.
		row("tswifi_groupmember", "group_id", cafe, "user_id", boss);
		row("tswifi_groupmember", "group_id", cafe, "user_id", red);
		// State "1" marks an approved manager. Tests that need a pending application delete this
		// row and re-add it after a state "0" one, so the approved row is no longer the first
		// stored.
		row("tswifi_groupmanager", "user_id", boss, "group_id", cafe, "state", "1");
	}

	/**
	 * Lets queued work run before returning, so the views are filled when a test reads them.
	 */
	private ChatGroupActivity info() {
		ChatGroupActivity info = open(ChatGroupActivity.class, new Intent().putExtra("groupId", gid));
		idle();
		return info;
	}

	/**
	 * A tile counts as badged when a BadgeView sits at index 1 of the image's parent; the check
	 * depends on that layout order.
	 */
	private static boolean badged(View tile) {
		return ((ViewGroup) tile.findViewById(R.id.grid_list_images).getParent()).getChildAt(1) instanceof BadgeView;
	}

	@Test
	public void groupInfoShowsTheGroupAndIsFollowedAndUnfollowed() throws Exception {
		// With 小红's pending row stored first, the screen must pick the state "1" row; otherwise
		// the manager name checked below would read 小红.
		new AVQuery<>("tswifi_groupmanager").getFirst().delete(); // 小红's application comes first, not yet approved
		row("tswifi_groupmanager", "user_id", red, "group_id", cafe, "state", "0");
		row("tswifi_groupmanager", "user_id", boss, "group_id", cafe, "state", "1");
		login("13800000001");
		ChatGroupActivity info = info();
		assertEquals("咖啡馆", text(info, R.id.group_info_name));
		assertEquals("欢迎光临", text(info, R.id.group_info_address_tex));
		assertEquals("小王", text(info, R.id.group_info_qm_tex));
		// The count is 2 because only 小王 and 小红 have member rows; 小明 has none.
		assertEquals("全体成员(2)", text(info, R.id.all_group_item_title));
		// Save is for the manager only, and the apply button stays hidden while the group already
		// has an approved manager.
		assertEquals(View.GONE, shown(info, R.id.group_edit_info_save));
		assertEquals(View.GONE, shown(info, R.id.group_info_shenqing));
		GridView grid = (GridView) info.findViewById(R.id.group_gridview);
		// Tile 0 is 小王 and carries the badge; tile 1, 小红, must not, even though her pending row
		// comes first.
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals("小王", ((TextView) tile.findViewById(R.id.group_list_name)).getText().toString());
		assertTrue(badged(tile));
		assertFalse(badged(grid.getAdapter().getView(1, null, grid)));
		// Passing tile as convertView checks that a reused view is rebound to row 1, so its click
		// starts a screen for 小红's account, not 小王's.
		View reused = grid.getAdapter().getView(1, tile, grid);
		assertTrue(reused.findViewById(R.id.grid_list_images).performClick());
		assertEquals("13800000003", started(info).getStringExtra("username"));

		// The QR image is decoded from its pixels with ZXing and compared as parsed JSON, so key
		// order and quoting in the encoded text do not matter.
		click(info, R.id.show_code);
		assertEquals(View.VISIBLE, shown(info, R.id.ItemImage_view));
		Bitmap code = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.code_iamge)).getDrawable()).getBitmap();
		int w = code.getWidth(), h = code.getHeight();
		int[] pixels = new int[w * h];
		code.getPixels(pixels, 0, w, 0, 0, w, h);
		String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		assertEquals(JSON.parseObject("{groupId:'" + gid + "',type:'0'}"), JSON.parseObject(read));
		click(info, R.id.code_iamge);
		assertEquals(View.GONE, shown(info, R.id.ItemImage_view));

		// Following writes both a tswifi_followwifi row for the group's wifi and a
		// tswifi_groupmember row for 小明; unfollowing removes both, and the button label flips each
		// time.
		assertEquals("关注群聊", text(info, R.id.group_info_attent));
		click(info, R.id.group_info_attent);
		assertEquals("关注成功!", toast());
		assertEquals("取消关注", text(info, R.id.group_info_attent));
		assertEquals(1, count("tswifi_followwifi", "user_id", me, "mywifi_id", cafe.getAVObject("wifi_id")));
		assertEquals(1, count("tswifi_groupmember", "user_id", me, "group_id", cafe));
		click(info, R.id.group_info_attent);
		assertEquals("已取消关注", toast());
		assertEquals("关注群聊", text(info, R.id.group_info_attent));
		assertEquals(0, count("tswifi_followwifi", "user_id", me));
		assertEquals(0, count("tswifi_groupmember", "user_id", me));

		row("tswifi_followwifi", "user_id", me, "mywifi_id", cafe.getAVObject("wifi_id")); // followed by a scan: no member row
		// A follow with no member row must still read 取消关注, and the button must remove the follow
		// row even with no member row to delete.
		ChatGroupActivity scanned = info();
		assertEquals("取消关注", text(scanned, R.id.group_info_attent));
		click(scanned, R.id.group_info_attent);
		assertEquals("已取消关注", toast());
		assertEquals(0, count("tswifi_followwifi", "user_id", me));
	}

	@Test
	public void blockedGroupsMessagesDoNotReachTheUser() throws Exception {
		// 小红 switches off messages for the group. The toggle text flips at once, while the chat
		// server's flag is polled until it reports the block.
		login("13800000003");
		ChatGroupActivity info = info();
		assertEquals("关闭", text(info, R.id.toggle_text));
		info.findViewById(R.id.toggle_bt1).performClick();
		assertEquals("打开", text(info, R.id.toggle_text));
		waitFor(() -> EMClient.getInstance().groupManager().getGroup(gid).isMsgBlocked());
		// 小王 posts while the block is on; logging 小红 in again must find no conversation for gid at
		// all.
		send("13800000002", gid, "第一条", true);
		login("13800000003");
		assertNull(EMClient.getInstance().chatManager().getConversation(gid));

		info.findViewById(R.id.toggle_bt1).performClick();
		assertEquals("关闭", text(info, R.id.toggle_text));
		waitFor(() -> !EMClient.getInstance().groupManager().getGroup(gid).isMsgBlocked());
		send("13800000002", gid, "第二条", true);
		login("13800000003");
		// After the block is lifted, only the second message reaches her; the first, sent while
		// blocked, must not appear.
		ChatActivity chat = chat(gid, 2);
		waitFor(() -> messages(chat).equals(Arrays.asList("小王: 第二条")));
	}

	@Test
	public void applyOnceToBeManagerAndRenameWhenApproved() throws Exception {
		// With no manager row, the apply button shows. The flow runs info, RequestManagerActivity,
		// NoRequestMangerActivity, then MainActivity, and the confirmation screen finishes itself.
		new AVQuery<>("tswifi_groupmanager").getFirst().delete();
		login("13800000001");
		ChatGroupActivity info = info();
		click(info, R.id.group_info_shenqing);
		RequestManagerActivity request = open(RequestManagerActivity.class, opens(RequestManagerActivity.class, started(info)));
		click(request, R.id.hearts_next);
		NoRequestMangerActivity sent = open(NoRequestMangerActivity.class, opens(NoRequestMangerActivity.class, started(request)));
		click(sent, R.id.back_to_group);
		opens(MainActivity.class, started(sent));
		assertTrue(sent.isFinishing());
		// The application is stored once with state "0"; a second tap is refused with a toast and
		// starts nothing.
		assertEquals(1, count("tswifi_groupmanager", "user_id", me, "group_id", cafe, "state", "0"));
		click(info, R.id.group_info_shenqing);
		assertEquals("您已申请过管理员", toast());
		assertNull(started(info));

		// Once the backend approves, a freshly opened info screen names 小明 as manager, shows him
		// the save button and hides the apply one.
		backend.BackendServer.decideManager(me.getObjectId(), cafe.getObjectId(), true);
		ChatGroupActivity mine = info();
		assertEquals("小明", text(mine, R.id.group_info_qm_tex));
		assertEquals(View.VISIBLE, shown(mine, R.id.group_edit_info_save));
		assertEquals(View.GONE, shown(mine, R.id.group_info_shenqing));
		// Saving a new name writes it to group_name in tswifi_group.
		type(mine, R.id.group_info_name, "猫咖");
		click(mine, R.id.group_edit_info_save);
		assertEquals("保存成功！", toast());
		assertEquals(1, count("tswifi_group", "group_name", "猫咖"));
	}

	/**
	 * Opens the notice editor the way a user does, from the notice row of the info screen.
	 */
	private GroupNoticeActivity notice() {
		ChatGroupActivity info = info();
		click(info, R.id.group_notice_bj);
		return open(GroupNoticeActivity.class, opens(GroupNoticeActivity.class, started(info)));
	}

	@Test
	public void noticeIsEditedByTheManagerOnly() throws Exception {
		// 小红 only reads the notice: the commit button is hidden and the field cannot take focus.
		login("13800000003");
		GroupNoticeActivity read = notice();
		assertEquals("欢迎光临", text(read, R.id.group_notice_edit));
		assertEquals(View.GONE, shown(read, R.id.notice_back_commit));
		assertFalse(read.findViewById(R.id.group_notice_edit).isFocusable());

		login("13800000002");
		GroupNoticeActivity edit = notice();
		// An empty notice is refused and the screen stays open; a non-empty one is saved, closes
		// the screen and shows on a newly opened info screen.
		type(edit, R.id.group_notice_edit, "");
		click(edit, R.id.notice_back_commit);
		assertEquals("群公告不能为空！", toast());
		assertFalse(edit.isFinishing());
		type(edit, R.id.group_notice_edit, "今晚八点闭店");
		click(edit, R.id.notice_back_commit);
		assertEquals("更新成功！", toast());
		assertTrue(edit.isFinishing());
		assertEquals("今晚八点闭店", text(info(), R.id.group_info_address_tex));
	}

	/**
	 * Opens the member list from the info screen and lets it load before returning.
	 */
	private GroupChatMemActivity members() {
		ChatGroupActivity info = info();
		click(info, R.id.all_people_bj);
		GroupChatMemActivity screen = open(GroupChatMemActivity.class, opens(GroupChatMemActivity.class, started(info)));
		idle();
		return screen;
	}

	/** A row's view made from the first row's one, as a scrolled list reuses views. */
	static View recycled(ListView list, int row) {
		// Row 0's view is built first and handed back as convertView, so the adapter must rebind
		// every field for the asked row.
		return list.getAdapter().getView(row, list.getAdapter().getView(0, null, list), list);
	}

	/** Ticks the member in that row in the screen's delete mode, deletes, and waits for the answer. */
	private static void delete(GroupChatMemActivity screen, int row) {
		// The first tap switches to delete mode and relabels the button 确定删除; the second tap
		// submits the ticked members.
		click(screen, R.id.all_people_chat_del);
		assertEquals("确定删除", text(screen, R.id.all_people_chat_del));
		ListView list = (ListView) screen.findViewById(R.id.all_people_list);
		// The tick must be kept per row, not in the view: reused for row 0, the box shows
		// unchecked, yet the delete still removes the ticked row.
		View ticked = recycled(list, row);
		((CheckBox) ticked.findViewById(R.id.all_to_select_all)).setChecked(true);
		assertFalse(((CheckBox) list.getAdapter().getView(0, ticked, list).findViewById(R.id.all_to_select_all)).isChecked()); // reused for row 0
		click(screen, R.id.all_people_chat_del);
		// The label returns to 删除成员 only once the server answers, so this wait marks the end of
		// the request.
		waitFor(() -> text(screen, R.id.all_people_chat_del).equals("删除成员"));
	}

	@Test
	public void managerSearchesAndDeletesMembers() throws Exception {
		new AVQuery<>("tswifi_groupmanager").getFirst().delete(); // 小红's application comes first, not yet approved
		row("tswifi_groupmanager", "user_id", red, "group_id", cafe, "state", "0");
		row("tswifi_groupmanager", "user_id", boss, "group_id", cafe, "state", "1");
		login("13800000002");
		GroupChatMemActivity screen = members();
		assertEquals(Arrays.asList("小王", "小红"), rows(screen, R.id.all_people_list, R.id.all_to_list_name));
		delete(screen, 1);
		assertEquals(0, count("tswifi_groupmember", "user_id", red));
		// Deleting removes both 小红's member row and her chat-server membership.
		assertFalse(EMChatServer.getMembers(gid).contains("13800000003"));
		assertEquals(Arrays.asList("小王"), rows(screen, R.id.all_people_list, R.id.all_to_list_name));
		// A filter with no match must empty the list view itself, leaving no stale rows; the
		// partial name 王 matches 小王.
		type(screen, R.id.all_chat_people_edit, "无此人");
		idle();
		assertEquals(0, ((ListView) screen.findViewById(R.id.all_people_list)).getChildCount()); // no row of the old list left shown
		type(screen, R.id.all_chat_people_edit, "王");
		idle();
		assertEquals(Arrays.asList("小王"), rows(screen, R.id.all_people_list, R.id.all_to_list_name));

		// The invite screen receives the group object under the extra groupId, and the member list
		// closes as it opens.
		click(screen, R.id.all_people_chat_invate);
		Intent invite = opens(InvataFriendsActivity.class, started(screen));
		assertEquals(cafe, invite.getParcelableExtra("groupId"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void nonManagerCannotDeleteMembers() throws Exception {
		login("13800000003");
		GroupChatMemActivity screen = members();
		// Without manager rights the screen shows the plain title and no delete button.
		assertEquals("全体成员", text(screen, R.id.all_chat_people_title_name));
		assertEquals(View.GONE, shown(screen, R.id.all_people_chat_del));

		// A screen opened in manager mode by someone who is not the manager: delgroupmember refuses.
		GroupChatMemActivity forged = open(GroupChatMemActivity.class, new Intent().putExtra("groupId", cafe).putExtra("isManager", "ok"));
		idle();
		delete(forged, 1);
		assertEquals(1, count("tswifi_groupmember", "user_id", red));
		assertTrue(EMChatServer.getMembers(gid).contains("13800000003"));
	}

	/**
	 * An account with no conversation yields an empty list instead of null, so callers can count
	 * messages before any arrive.
	 */
	private static List<EMMessage> messagesFrom(String account) {
		EMConversation c = EMClient.getInstance().chatManager().getConversation(account);
		return c == null ? new ArrayList<EMMessage>() : c.getAllMessages();
	}

	@Test
	public void invitedFriendsGetTheInvitationAndTheInviterIsBackOnTheChatTab() throws Exception {
		// This fans row is the only link between 小明 and 小王, and 小王's invite list is expected to
		// show 小明.
		row("tswifi_fans", "user_id", me, "fans_user", boss);
		login("13800000002");
		// MainActivity is built and kept underneath, so the test can check that closing the invite
		// screen leaves it alive and which tab its later resumes show.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		GroupChatMemActivity members = members();
		click(members, R.id.all_people_chat_invate);
		InvataFriendsActivity invite = open(InvataFriendsActivity.class, started(members));
		idle();
		// Confirming with nothing ticked is refused with a toast.
		click(invite, R.id.all_people_title_sure);
		assertEquals("请至少选择一个好友", toast());
		assertEquals(Arrays.asList("小明"), rows(invite, R.id.all_people_list, R.id.all_to_list_name));
		ListView list = (ListView) invite.findViewById(R.id.all_people_list);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.all_to_select_all)).setChecked(true);
		click(invite, R.id.all_people_title_sure);
		waitFor(() -> "邀请成功".equals(toast()));
		assertTrue(invite.isFinishing());
		assertFalse(main.get().isFinishing());
		// Inviting sets isChat in the wifi_setting preferences. The next resume shows the chat
		// tab, and after the user picks the index tab a later resume keeps that one.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("wifi_setting", 0).getBoolean("isChat", false));
		main.pause().resume();
		idle();
		assertTrue(main.get().fm.findFragmentByTag(String.valueOf(R.id.tab_item_chat)).isVisible());
		click(main.get(), R.id.tab_item_index);
		main.pause().resume();
		idle();
		assertTrue(main.get().fm.findFragmentByTag(String.valueOf(R.id.tab_item_index)).isVisible());

		// 小明 gets exactly one message in the Constant.NEW_FRIENDS_USERNAME conversation. Its data
		// attribute holds the group's object id and name, an empty wifi image, and the inviter's
		// account and name.
		login("13800000001");
		List<EMMessage> invitations = messagesFrom(Constant.NEW_FRIENDS_USERNAME);
		assertEquals(1, invitations.size());
		assertEquals(JSON.parseObject("{group_id:'" + cafe.getObjectId() + "',group_name:'咖啡馆',wifi_img:'',username:'13800000002',user_name:'小王'}"),
				JSON.parseObject(invitations.get(0).getStringAttribute("data")));
	}

	/** The news tab's rows, and the screen a tap on the first one opens. */
	private static Intent firstNewsRow(String... expected) {
		// Waits until the news list shows exactly the expected names, then taps row 0 and returns
		// the Intent it started.
		MainActivity main = open(MainActivity.class);
		click(main, R.id.tab_item_news);
		waitFor(() -> rows(main, R.id.news_list, R.id.chat_list_name).equals(Arrays.asList(expected)));
		tap(main, R.id.news_list, 0);
		return started(main);
	}

	@Test
	public void invitationsAreAcceptedOrRefusedFromTheNewsTab() throws Exception {
		AVObject library = group("图书馆");
		login("13800000001");
		AVObject[] groups = {cafe, library};
		// Invitations to 咖啡馆 and then 图书馆 are posted straight to the INVATE_MEMBER endpoint as 小王.
		// Each pass waits for its own message so they arrive in that order.
		for (int i = 0; i < groups.length; i++) {
			RequestParams params = new RequestParams();
			params.put("group_id", groups[i].getObjectId());
			params.put("user_id", boss.getObjectId());
			params.put("invite_id", new JSONArray().put(me.getObjectId()));
			HttpClientHelper.post(RuntimeEnvironment.getApplication(), MyKeys.INVATE_MEMBER, params, new JsonHttpResponseHandler());
			// Copied into a local because the lambda cannot capture the loop variable i.
			int sent = i + 1;
			waitFor(() -> messagesFrom(Constant.NEW_FRIENDS_USERNAME).size() == sent);
		}

		// Both invitations share one news row, 圈子邀请, which opens InviteActivity listing them.
		InviteActivity invites = open(InviteActivity.class, opens(InviteActivity.class, firstNewsRow("圈子邀请")));
		assertEquals(Arrays.asList("小王: 邀请您加入“咖啡馆“群聊", "小王: 邀请您加入“图书馆“群聊"),
				rows(invites, R.id.request_listview, R.id.request_list_name, R.id.request_list_content));
		ListView list = (ListView) invites.findViewById(R.id.request_listview);
		// Accepting row 1 through a recycled view checks the click is bound to 图书馆: 小明 becomes its
		// member, follows its wifi, and the button hides.
		View accept = recycled(list, 1);
		assertTrue(accept.findViewById(R.id.agree_request).performClick());
		idle();
		assertEquals("已同意好友邀请", ((TextView) accept.findViewById(R.id.request_hint)).getText().toString());
		assertEquals(View.GONE, accept.findViewById(R.id.agree_request).getVisibility());
		assertEquals(1, count("tswifi_groupmember", "user_id", me, "group_id", library));
		assertEquals(1, count("tswifi_followwifi", "user_id", me, "mywifi_id", library.getAVObject("wifi_id")));

		// Refusing 咖啡馆 adds no rows and leaves the invitation conversation empty, so the counts
		// stay at the one membership and one follow from 图书馆.
		View refuse = list.getAdapter().getView(0, null, list);
		assertTrue(refuse.findViewById(R.id.refuse_request).performClick());
		idle();
		assertEquals("已拒绝好友邀请", ((TextView) refuse.findViewById(R.id.request_hint)).getText().toString());
		assertTrue(messagesFrom(Constant.NEW_FRIENDS_USERNAME).isEmpty());
		assertEquals(1, count("tswifi_groupmember", "user_id", me));
		assertEquals(1, count("tswifi_followwifi", "user_id", me));
	}

	@Test
	public void managerDecisionOpensTheGroupChatOrSaysNo() throws Exception {
		AVObject library = group("图书馆");
		row("tswifi_groupmanager", "user_id", me, "group_id", library, "state", "0");
		// The approval for 图书馆 shows as a 管理员审核 news row. Opening it shows the group name and
		// leaves no unread messages in the Constant.GROUP_USERNAME conversation.
		backend.BackendServer.decideManager(me.getObjectId(), library.getObjectId(), true);
		login("13800000001");
		RequestSuccessActivity yes = open(RequestSuccessActivity.class, opens(RequestSuccessActivity.class, firstNewsRow("管理员审核")));
		assertEquals("图书馆", text(yes, R.id.lock_hearts_title));
		assertEquals("恭喜您，管理员申请已通过审核", text(yes, R.id.slock_hearts_title));
		assertEquals(0, EMClient.getInstance().chatManager().getConversation(Constant.GROUP_USERNAME).getUnreadMsgCount());
		// The button starts a chat, checked through chatOf against the group's groupid followed by
		// ":2"; the state "1" row now exists.
		click(yes, R.id.manager_btn);
		assertEquals(library.getString("groupid") + ":2", chatOf(started(yes)));
		assertEquals(1, count("tswifi_groupmanager", "user_id", me, "state", "1"));

		row("tswifi_groupmanager", "user_id", me, "group_id", cafe, "state", "0");
		// A refusal for 咖啡馆 deletes the application row and shows the refusal text with the chat
		// button INVISIBLE rather than GONE.
		backend.BackendServer.decideManager(me.getObjectId(), cafe.getObjectId(), false);
		RequestSuccessActivity no = open(RequestSuccessActivity.class, firstNewsRow("管理员审核"));
		assertEquals("很遗憾，您的管理员申请未通过审核", text(no, R.id.slock_hearts_title));
		assertEquals(View.INVISIBLE, shown(no, R.id.manager_btn));
		assertEquals(0, count("tswifi_groupmanager", "user_id", me, "group_id", cafe));
	}
}
