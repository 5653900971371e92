/*
 * Lists the current user's tswifi_fans entries so they can be invited into the group passed in the
 * "groupId" extra. Search text re-queries _User by user_name and narrows the list to matching
 * entries, and pull-to-refresh reloads the full list. On confirm, the adapter's rows go through
 * InvateLists and then compare, which drops users already in tswifi_groupmember for this group.
 * pushMem then posts the remaining ids to the server. On success it calls MyApplication's exit(1)
 * and sets the "isChat" preference.
 */
package com.peltevan.tswifi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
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

public class InvataFriendsActivity extends BaseActivity {
	private ImageView back;
	private EditText search;
	private ListView listView;
	private TextView sure;
	private AllPeopleAdapter adapter;
	private List<AVObject> users = new ArrayList<>();
	/**
	 * The users chosen for invitation, rebuilt on each confirm.
	 */
	private List<AVUser> datas = new ArrayList<>();
	private AVObject group;
	/**
	 * Object ids sent to the server; InvateLists replaces it on each confirm so ids from an
	 * earlier attempt are not sent again.
	 */
	private JSONArray array = new JSONArray();
    private SwipeRefreshLayout refreshLayout;
	SharedPreferences sp_setting;
	SharedPreferences.Editor sp_setting_editor;
	@Override
	public String setPagerName() {
		return "邀请朋友界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_people);
		MyApplication.getInstance().addActivity(this);
		initViews();
		// Used only in pushMem's success callback, which runs after network calls, so opening the
		// preferences after initViews is in time.
		sp_setting = getSharedPreferences("wifi_setting",
				Activity.MODE_PRIVATE);
		sp_setting_editor = sp_setting.edit();
	}

	private void initViews() {
		back = (ImageView) this.findViewById(R.id.people_to_left);
		search = (EditText) this.findViewById(R.id.all_people_edit);
		listView = (ListView) this.findViewById(R.id.all_people_list);
		refreshLayout =(SwipeRefreshLayout) this
				.findViewById(R.id.all_friends_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Stops the spinner at once; the list is replaced when the query returns,
				// regardless of the search text.
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
					getMembers((AVObject) getIntent().getParcelableExtra("groupId"));
				}
			}
		});
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including clearing the box, starts a new query.
				updateUsers(s.toString());
			}
		});
		sure = (TextView) this.findViewById(R.id.all_people_title_sure);
		sure.setOnClickListener(this);
		back.setOnClickListener(this);
		group = (AVObject) getIntent().getParcelableExtra("groupId");
		getMembers(group);
	}

	private void updateUsers(final String s) {
		// The list empties immediately, so a search with no matches leaves it blank.
		users.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		AVQuery<AVObject> query = new AVQuery<>("_User");
		query.whereContains("user_name", s);
		query.include("user_id");
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					// When no users match, getfriends is not called and the list stays empty.
					if (list.size() > 0) {
						getfriends(list, s);
					}
				}
			}
		});
	}
	/**
	 * 获取好友信息
	 * @param ids
	 * @param s 搜索的文字，搜索框中已是别的文字时不显示这次的结果
	 */
	private void getfriends(List<AVObject> ids, final String s){
		AVQuery<AVObject> query=new AVQuery<>("tswifi_fans");
		query.whereEqualTo("fans_user", AVUser.getCurrentUser());
		AVQuery<AVObject> querys=new AVQuery<>("tswifi_fans");
		querys.whereContainedIn("user_id", ids);
		// The two conditions are combined with AND: rows whose fans_user is the current user and
		// whose user_id is among the matched users.
		AVQuery<AVObject> quer=AVQuery.and(Arrays.asList(query,querys));
		quer.include("user_id");
		quer.findInBackground(new FindCallback<AVObject>() {
			
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e==null) {
					if (list.size()>0 && s.equals(search.getText().toString())) {
						users=list;
						adapter=new AllPeopleAdapter(InvataFriendsActivity.this, users, true);
						listView.setAdapter(adapter);
					}
				}
			}
		});
	}
	/**
	 * 遍历数据
	 * @param lists
	 */
	private void InvateLists(List<AVObject> lists){
		datas.clear();
		array = new JSONArray();
		if (lists!=null) {
			for (AVObject avObject : lists) {
				// Each row contributes the user stored in its user_id pointer.
				datas.add(avObject.getAVUser("user_id"));
			}
			compare(datas);
		}else{
			toast("未邀请任何好友");
		}
	}

	/**
	 * 获取成员
	 */
	private void getMembers(AVObject group) {
		AVQuery<AVObject> query = new AVQuery<>("tswifi_fans");
		query.whereEqualTo("fans_user", AVUser.getCurrentUser());
		query.include("user_id");
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						users = list;
						adapter = new AllPeopleAdapter(
								InvataFriendsActivity.this, list, true);
						listView.setAdapter(adapter);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.people_to_left:
			this.finish();
			break;
		case R.id.all_people_title_sure:
			// The confirm button is disabled during the invite; only pushMem's failure callback
			// enables it again.
			if (adapter != null && adapter.getLists() != null && adapter.getLists().size() > 0) {
				sure.setEnabled(false);
				sure.setFocusable(false);
				InvateLists(adapter.getLists());
			}else{
				toast("请至少选择一个好友");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 对比
	 * 
	 * @param users
	 */
	private void compare(final List<AVUser> users) {
		Log.e("id", users.size() + "");
		AVQuery<AVObject> query = new AVQuery<>("tswifi_groupmember");
		query.whereContainedIn("user_id", users);
		AVQuery<AVObject> query2 = new AVQuery<>("tswifi_groupmember");
		// Finds this group's member rows whose user_id is among the chosen users, so those users
		// can be removed before inviting.
		query2.whereEqualTo("group_id", group);
		AVQuery<AVObject> query3 = AVQuery.and(Arrays.asList(query, query2));
		query3.include("user_id");
		query3.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					for (AVObject member : list) {// 已是群成员的不再邀请
						users.remove(member.getAVUser("user_id"));
					}
					// If every chosen user is already a member, the array is empty and is still
					// posted.
					for (AVUser user : users) {
						array.put(user.getObjectId());
					}
					pushMem(array);
				}
			}
		});
	}

	/**
	 * 添加群成员
	 * 
	 * @param mEMId 被邀请用户ID
	 */
	private void pushMem(JSONArray mEMId) {
		Log.e("array", "----->" + mEMId.toString());
		RequestParams param = new RequestParams();
		param.put("group_id", group.getObjectId());
		param.put("user_id", AVUser.getCurrentUser().getObjectId());
		// invite_id is the JSONArray of invited user object ids, sent alongside the group and the
		// inviting user.
		param.put("invite_id", mEMId);
		HttpClientHelper.post(InvataFriendsActivity.this,
				MyKeys.INVATE_MEMBER,
				param, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						Log.e("API", "fail----->" + errorResponse);
						sure.setEnabled(true);
						sure.setFocusable(true);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Log.e("API", "----->" + response.toString());
						// Success is judged only by status 200; the response body is logged but
						// not inspected.
						if (statusCode == 200) {
							adapter.refresh(users, true);
							toast("邀请成功");
							MyApplication.getInstance().exit(1);
							// apply writes the isChat flag asynchronously.
							sp_setting_editor.putBoolean("isChat", true);
							sp_setting_editor.apply();
						}
					}
				});
	}
}
