/*
 * A screen that lists the current user's tswifi_fans rows in both directions, lets the user tick
 * some of them, and posts the chosen users with a wifi to the share API. Two query chains fill
 * datas, and each ends by building a fresh ShareAdapter. At start, initDatas is followed by
 * getAttendsMe. On search, searchList runs getUser and then getAttendsMeFor, limited to users
 * whose user_name matches. In each chain, the first query may replace datas and the second appends
 * to it. The confirm button sends the selected rows only when a wifi came in the intent.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.adapters.ShareAdapter;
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

/**
 * 分享给好友界面
 * 
 */
public class ShareFriendsActivity extends BaseActivity {

	private ImageView back;
	private Button sureOk;

	private ListView listview;
	/**
	 * This list holds tswifi_fans rows from both directions. After a first query with results,
	 * datas is the result list itself, and the second query then appends to it.
	 */
	private List<AVObject> datas = new ArrayList<AVObject>();
	private AVObject WIFI;
	private ShareAdapter shareAdapter;
	/**
	 * This array holds the ids of the other users to share with, and is sent as share_id.
	 */
	private JSONArray array = new JSONArray();
	private ProgressBar bar;// 进度条
	private EditText search;// 搜索

	@Override
	public String setPagerName() {
		return "分享给好友界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share_to_friends);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.share_to_left);
		sureOk = (Button) findViewById(R.id.share_sure);
		bar = (ProgressBar) findViewById(R.id.share_progress_bar);
		search = (EditText) findViewById(R.id.search_edit);
		sureOk.setOnClickListener(this);
		back.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.share_list);
		search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter starts a search once, when the key is released. Returning false leaves the
				// key for the EditText to handle too.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
					searchList();
				}
				return false;
			}
		});
		initDatas();
		// Reading the wifi here does not delay loading, because the queries run in the background.
		// If the wifi is null, the confirm button refuses to send.
		WIFI = (AVObject) getIntent().getParcelableExtra("wifi");
	}

	private void searchList(){
		// The list is emptied and the old adapter refreshed, so stale rows vanish while the search
		// runs.
		datas.clear();
		if (shareAdapter != null) {
			shareAdapter.notifyDataSetChanged();
		}
		AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
		// This is a substring match of the typed text against user_name.
		query.whereContains("user_name", search.getText().toString());
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					Log.e("tag","---size+"+list.size());
					// If no user matches, nothing further runs and the list on screen stays
					// empty.
					if (list.size() > 0) {
						getUser(list);
					}
				} else {
					// On error the chain stops here, so the list is not rebuilt.
					toJson(e.getMessage());
				}
			}
		});
	}

	/**
	 * @Title: getUser
	 * @Description: 获取用户
	 * @param lists
	 * @return: void
	 */
	private void getUser(final List<AVObject> lists) {
		// The two queries are joined with AND. The result is rows where the current user is the
		// fan and the followed user is one of the matched users.
		AVQuery<AVObject> query1 = new AVQuery<AVObject>("tswifi_fans");
		query1.whereEqualTo("fans_user", AVUser.getCurrentUser());
		AVQuery<AVObject> query21 = new AVQuery<AVObject>("tswifi_fans");
		query21.whereContainedIn("user_id",lists);
		AVQuery<AVObject> query22 = AVQuery.and(Arrays.asList(query1, query21));
		query22.include("user_id");
		query22.include("fans_user");
		query22.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						// This replaces datas only when there are results. Otherwise datas stays
						// as cleared by searchList.
						datas = list;
					}
					// The second query runs even when the first found nothing, but not when it
					// failed.
					getAttendsMeFor(lists);
				} else {
					toJson(e.getMessage());
				}
			}
		});
	}

	private void getAttendsMeFor(final List<AVObject> lists) {
		// This mirrors getUser: rows where the current user is followed and the fan is one of the
		// matched users.
		AVQuery<AVObject> query11 = new AVQuery<AVObject>("tswifi_fans");
		query11.whereEqualTo("user_id", AVUser.getCurrentUser());
		AVQuery<AVObject> query12 = new AVQuery<AVObject>("tswifi_fans");
		query12.whereContainedIn("fans_user",lists);
		AVQuery<AVObject> query13 = AVQuery.and(Arrays.asList(query11, query12));
		query13.include("user_id");
		query13.include("fans_user");
		query13.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						datas.addAll(list);
					}
				} else {
					toJson(e.getMessage());
				}
				// A new adapter is built even when this query failed, showing what the first query
				// found. Replacing the adapter resets any earlier ticks.
				shareAdapter = new ShareAdapter(ShareFriendsActivity.this, datas);
				listview.setAdapter(shareAdapter);
			}
		});
	}

	/**
	 * @Title: initDatas
	 * @Description: 初始化数据
	 * @return: void
	 */
	private void initDatas() {
		// Clearing first means that if both queries come back empty, the list is empty rather than
		// stale.
		datas.clear();
		// Rows where the current user is the fan, then (also when there are none) the rows where
		// the current user is followed.
		AVQuery<AVObject> query1 = new AVQuery<AVObject>("tswifi_fans");
		query1.whereEqualTo("fans_user", AVUser.getCurrentUser());
		query1.include("user_id");
		query1.include("fans_user");
		query1.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						datas = list;
					}
					// The second query runs whether or not the first had rows, but an error ends
					// the chain without building an adapter.
					getAttendsMe();
				} else {
					toJson(e.getMessage());
				}
			}
		});
	}

	/**
	 * @Title: getAttendsMe
	 * @Description: 获取关注我的
	 * @return: void
	 */
	private void getAttendsMe() {
		AVQuery<AVObject> query11 = new AVQuery<AVObject>("tswifi_fans");
		query11.whereEqualTo("user_id", AVUser.getCurrentUser());
		query11.include("fans_user");
		query11.include("user_id");
		query11.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						datas.addAll(list);
					}
				} else {
					toJson(e.getMessage());
				}
				// The adapter is built even after an error, so the rows from initDatas still show.
				shareAdapter = new ShareAdapter(ShareFriendsActivity.this, datas);
				listview.setAdapter(shareAdapter);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_to_left:
			finish();
			break;
		case R.id.share_sure:
			// Sending needs three things: a loaded list, at least one row returned by getLists,
			// and a wifi from the intent. Otherwise a toast asks for a recipient.
			if (shareAdapter != null && shareAdapter.getLists().size() > 0 && WIFI != null) {// 有人选中
				bar.setVisibility(View.VISIBLE);
				invateFriends(shareAdapter.getLists());
			} else {
				toast("分享者不能为空!");
			}
			break;
		}
	}

	// 分享给好友的接口
	/**
	 * @Title: invateFriends
	 * @Description: 分享给好友的接口
	 * @param lists
	 * @return: void
	 */
	private void invateFriends(List<AVObject> lists) {
		// Only the rows ticked now are sent, not those of an earlier attempt that failed.
		array = new JSONArray();
		// Example: a row with fans_user as the current user and user_id as B sends B's id. A row
		// with fans_user as C and user_id as the current user sends C's id.
		for (AVObject obj : lists) {
			// The id sent for each selected row is the row's other user, the one the list shows.
			array.put((obj.getAVUser("fans_user").equals(AVUser.getCurrentUser()) ? obj.getAVUser("user_id") : obj.getAVUser("fans_user")).getObjectId());
		}
		Log.e("friends", "----->" + array.toString());
		RequestParams param = new RequestParams();
		// The wifi id, the current user's id and the JSON array of recipient ids all go in one
		// POST.
		param.put("wifi_id", WIFI.getObjectId());
		param.put("user_id", AVUser.getCurrentUser().getObjectId());
		param.put("share_id", array);
		HttpClientHelper.post(this, MyKeys.SHARE_WIFI, param, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e("API", "fail----->" + String.valueOf(errorResponse));
				// On failure the progress bar is hidden, but no message is shown.
				bar.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.e("API", "----->" + response.toString());
				// Only status 200 hides the bar and closes the screen. Any other success code
				// leaves the bar showing.
				if (statusCode == 200) {
					bar.setVisibility(View.GONE);
					toast("分享成功！");
					finish();
				}
			}
		});
	}
}
