/*
 * Lists the members of one group, marks the group's manager, and lets a manager remove members or
 * go on to inviting friends. The group arrives as the parcelable "groupId" extra. getMembers loads
 * its member rows into users and hands them to getGroups, which looks for an active manager row
 * (state "1") for one of them, rewrites that member's user objectId to "0", and only then builds
 * the adapter. Typing in the search box replaces users with member rows whose user name contains
 * the text. The isDel flag and the button labels together track selection mode, and delLists posts
 * the selected members to the server.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.adapters.AllPeopleAdapter;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;
import com.peltevan.tswifi.untils.MyApplication;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupChatMemActivity extends BaseActivity {
	private TextView title;
	private ImageView back;
	private ListView listView;
	private AllPeopleAdapter adapter;
	private EditText search;
	private SwipeRefreshLayout refreshLayout;
	private Button del, invate;
	/**
	 * Shared by loading, search and deletion: getMembers refills it in place, while search results
	 * replace it wholesale.
	 */
	private List<AVObject> users = new ArrayList<AVObject>();
	private List<String> members = new ArrayList<String>();
	private AVObject group;
	/**
	 * True means the next tap on the delete button enters selection mode; false means the list is
	 * already selecting and the next tap confirms the deletion.
	 */
	private boolean isDel = false;
	private JSONArray array = new JSONArray();
	@Override
	public String setPagerName() {
		return "群聊界面";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_chat_people);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		title = (TextView) findViewById(R.id.all_chat_people_title_name);
		back = (ImageView) findViewById(R.id.all_chat_people_to_left);
		listView = (ListView) findViewById(R.id.all_people_list);
		search = (EditText) findViewById(R.id.all_chat_people_edit);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.all_people_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Stops the spinner at once and reloads from the intent's group, so the list shows
				// empty until the query returns.
				if(refreshLayout.isRefreshing()){
					refreshLayout.setRefreshing(false);
					AVObject obj = getIntent().getParcelableExtra("groupId");
					getMembers(obj);
				}
			}
		});
		del = (Button) findViewById(R.id.all_people_chat_del);
		invate = (Button) findViewById(R.id.all_people_chat_invate);
		del.setOnClickListener(this);
		invate.setOnClickListener(this);
		back.setOnClickListener(this);
		// Without an isManager extra the page is read-only: the title changes and the delete
		// button is hidden, but invite stays visible.
		if(getIntent().getStringExtra("isManager") == null) {
			title.setText("全体成员");
			del.setVisibility(View.GONE);
		}
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit starts a new search, so several may be in flight at once; getfriends
				// drops any whose text no longer matches the box.
				updateUsers(s.toString());
			}
		});
		group = getIntent().getParcelableExtra("groupId");
		getMembers(group);
	}

	private void updateUsers(final String str) {
		// Clearing first leaves the list empty when no user matches, since nothing below refills
		// it on an empty result.
		users.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		AVQuery<AVObject> q = new AVQuery<AVObject>("_User");
		q.whereContains("user_name", str);
		q.include("user_id");
		q.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException e) {
				if(e == null){
					if(avObjects.size() > 0){
						getfriends(avObjects, str);
					}
				}
			}
		});
	}

	private void getfriends(List<AVObject> list, final String str) {
		AVQuery<AVObject> q1 = new AVQuery<AVObject>("tswifi_groupmember");
		q1.whereEqualTo("group_id",group);
		AVQuery<AVObject> q2 = new AVQuery<AVObject>("tswifi_groupmember");
		q2.whereContainedIn("user_id",list);
		// Both conditions must hold: member rows of this group whose user is among the name
		// matches.
		AVQuery<AVObject> q = AVQuery.and(Arrays.asList(q1, q2));
		q.include("user_id");
		q.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException e) {
				if(e == null){
					// 只显示搜索框中当前文字的结果，先前的搜索迟到的结果不显示
					if(avObjects.size() > 0 && str.equals(search.getText().toString())){
						// Search rows are not passed through getGroups, so the manager's "0" mark
						// is not applied to them, and the adapter is rebuilt with false.
						users = avObjects;
						adapter = new AllPeopleAdapter(GroupChatMemActivity.this,users,false);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}else{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_chat_people_to_left:
			finish();
			break;
		case R.id.all_people_chat_del:
			// First tap relabels the buttons to confirm and cancel, refreshes with true, then
			// flips isDel so that the next tap deletes.
			if (isDel) {
				del.setText("确定删除");
				invate.setText("取消");
				adapter.refresh(users, isDel);
				this.isDel = false;
			}else {
				delLists(adapter.getLists());
			}
			break;
		case R.id.all_people_chat_invate:
			// While selecting, the invite button doubles as cancel and is recognised by its label;
			// cancelling restores both labels and refreshes with false.
			if (invate.getText().toString().equals("取消")) {
				del.setText("删除成员");
				invate.setText("邀请好友");
				adapter.refresh(users, isDel);
				this.isDel = true;
			}else {
				Intent intent = new Intent();
				intent.setClass(this, InvataFriendsActivity.class);
				intent.putExtra("groupId", group);
				startActivity(intent);
				finish();
			}
			break;
		}

	}

	private void delLists(List<AVObject> l) {// 删除成员
		// Rebuilt on each call so ids from an earlier deletion are not resent; with two rows
		// selected, member_id carries those two user ids next to group_id and the requester's id.
		array = new JSONArray();
		for (AVObject obj : l) {// 遍历
			AVObject user = obj.getAVUser("user_id");
			array.put(user.getObjectId());
		}
		Log.e("members", "----->" + array.toString());
		RequestParams params = new RequestParams();
		params.put("group_id", group.getObjectId());
		params.put("user_id", AVUser.getCurrentUser().getObjectId());
		params.put("member_id", array);
		HttpClientHelper.post(this, MyKeys.DEL_MEMBER, params,
				new JsonHttpResponseHandler(){
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						Log.e("API", "fail----->" + errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Log.e("API", "----->" + response.toString());
						if(statusCode == 200){
							// Selected rows are dropped from users unless their id is "0", and
							// then the selection is cleared; on any other res value the list stays
							// as it was.
							if (response.optInt("res") == 1) {// 已删除的成员移出列表（群主的id为"0"，不会被删除）
								for (AVObject obj : adapter.getLists()) {
									if (!obj.getAVUser("user_id").getObjectId().equals("0")) {
										users.remove(obj);
									}
								}
								adapter.getLists().clear();
							}
							// Runs for any 200 reply and ends selection mode; isDel is false at
							// this point, so refresh receives false.
							del.setText("删除成员");
							invate.setText("邀请好友");
							adapter.refresh(users, isDel);
							isDel = true;
						}
					}
				});
	}

	/**
	 * The parameter shadows the field; the refresh listener passes a fresh copy read from the
	 * intent.
	 */
	private void getMembers(AVObject group) {
		users.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		AVQuery<AVObject> q = new AVQuery<AVObject>("tswifi_groupmember");
		q.whereEqualTo("group_id",group);
		q.include("user_id");
		q.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException e) {
				if(e == null){
					// With no member rows getGroups is never called, so the adapter is not rebuilt
					// and isDel keeps its value.
					if(avObjects.size() > 0){
						for (AVObject obj : avObjects){
							users.add(obj);
						}
						getGroups(users);
					}
				}else{
					e.printStackTrace();
				}
			}
		});
	}

	private void getGroups(final List<AVObject> objectList) {
		List<AVUser> datas = new ArrayList<AVUser>();
		for(AVObject o: objectList ){
			AVUser user = o.getAVUser("user_id");
			datas.add(user);
		}
		AVQuery<AVObject> q1 = new AVQuery<AVObject>("tswifi_groupmanager");
		q1.whereContainedIn("user_id",datas);
		AVQuery<AVObject> q2 = new AVQuery<AVObject>("tswifi_groupmanager");
		AVObject obj = getIntent().getParcelableExtra("groupId");
		q2.whereEqualTo("group_id", obj);
		q2.whereEqualTo("state", "1");
		// Active manager rows for this group whose user is a loaded member; only the first result
		// is used below.
		AVQuery<AVObject> q = AVQuery.and(Arrays.asList(q1,q2));
		q.include("user_id");
		q.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException e) {
				if(e == null){
					if(avObjects.size() > 0){
						// mark the group manager's entry
						for (int i = 0; i < users.size(); i++) {
							if(users.get(i).getAVUser("user_id").getObjectId().equals(avObjects.get(0).getAVUser("user_id").getObjectId())){
								// The "0" id is the marker delLists checks to keep this entry in
								// the list after a deletion.
								users.get(i).getAVUser("user_id").setObjectId("0");
							}
						}
					}
				}else{
					e.printStackTrace();
				}
				// Built on success and on error alike, so the list appears even if the manager
				// lookup fails; isDel is then set true so the first delete tap enters selection
				// mode.
				adapter = new AllPeopleAdapter(GroupChatMemActivity.this,users,isDel);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				isDel = true;
			}
		});
	}
}
