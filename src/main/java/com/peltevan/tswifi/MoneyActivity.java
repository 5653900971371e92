/*
 * Shows how many beans the current user holds, with three buttons: back finishes, shop opens
 * ShopActivity and share opens MainActivity. onCreate registers the activity with MyApplication.
 * initViews then wires the buttons to this activity's onClick before initDatas queries
 * tswifi_beans in the background.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.untils.MyApplication;

import java.util.List;

public class MoneyActivity extends BaseActivity {
	private ImageView back;
	private Button goShop;
	private Button goShare;
	private TextView CountNum;

	/**
	 * Overrides BaseActivity's setPagerName to return this screen's name.
	 */
	@Override
	public String setPagerName() {
		return "我的仙豆界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_money);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.money_left);
		back.setOnClickListener(this);
		goShop = (Button) findViewById(R.id.money_shop);
		goShop.setOnClickListener(this);
		goShare = (Button) findViewById(R.id.money_share);
		goShare.setOnClickListener(this);
		CountNum = (TextView) findViewById(R.id.money_num);
		initDatas();

	}

	private void initDatas() {
		AVQuery<AVObject> query = new AVQuery<>("tswifi_beans");
		query.whereEqualTo("user_id", AVUser.getCurrentUser());
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					// Only the first record's beans_count is shown; with no record, the text keeps
					// its value from the layout.
					if (list.size() > 0) {
						int count = list.get(0).getInt("beans_count");
						CountNum.setText("" + count);
					}

				} else {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.money_left:
			finish();
			break;
		case R.id.money_shop:
			inTent(ShopActivity.class, null);
			break;
		case R.id.money_share:
			inTent(MainActivity.class, null);
			break;
		default:
			break;
		}

	}

}
