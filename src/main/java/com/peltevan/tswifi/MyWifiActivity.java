/*
 * Menu screen for the user's own Wi-Fi: a back button, an entry to the user's network and an entry
 * to the Wi-Fi map. On start, isManager looks for a tswifi_wifi record whose user_id is the
 * signed-in user. The personal entry opens PersonWifiActivity only after that lookup has found
 * one, and otherwise shows a notice.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.untils.MyApplication;

import java.util.List;

public class MyWifiActivity extends BaseActivity {

	private ImageView back;
	private RelativeLayout personWifi, personMap;
	/**
	 * Both stay at their defaults until the background lookup returns, and also when no user is
	 * signed in.
	 */
	private boolean isMan = false;
	private String wifiId;

	@Override
	public String setPagerName() {
		return "我的wifi界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wifi);
		MyApplication.getInstance().addActivity(this);

		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.wifi_left);
		personWifi = (RelativeLayout) findViewById(R.id.wifi_person_bj);
		personMap = (RelativeLayout) findViewById(R.id.wifi_map_bj);

		personMap.setOnClickListener(this);

		personWifi.setOnClickListener(this);
		back.setOnClickListener(this);

		initDatas();
	}

	private void initDatas() {
		isManager();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wifi_left:
			finish();
			break;
		case R.id.wifi_person_bj:

			if (isMan) {
				Intent intent = new Intent();
				intent.setClass(MyWifiActivity.this, PersonWifiActivity.class);
				intent.putExtra("wifi", wifiId);
				startActivity(intent);
			} else {
				toast("对不起，您还没没有自己的WIFI！");
			}

			break;
		case R.id.wifi_map_bj:

			// The map entry needs no lookup.
			inTent(WifiMapActivity.class, null);
			break;
		}
	}

	private void isManager() {
		if (AVUser.getCurrentUser() != null) {

			AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
			query.whereEqualTo("user_id", AVUser.getCurrentUser());
			query.findInBackground(new FindCallback<AVObject>() {

				@Override
				public void done(List<AVObject> list, AVException e) {
					if (e == null) {
						// Only the first matching record is used; its objectId is passed as the
						// "wifi" extra.
						if (list.size() > 0) {
							isMan = true;
							wifiId = list.get(0).getObjectId();
						}
					} else {
						e.printStackTrace();
						toJson(e.getMessage());
					}
				}
			});
		}

	}
}
