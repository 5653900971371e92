/*
 * Notice screen with two ways out: the back arrow just closes it, while the back_to_group text
 * opens MainActivity and then closes this screen, so it does not stay on the back stack.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltevan.tswifi.untils.MyApplication;

public class NoRequestMangerActivity extends BaseActivity {

	private ImageView back;
	private TextView go;
	

	@Override
	public String setPagerName() {
		return "申请管理员界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_manager_notice);
		MyApplication.getInstance().addActivity(this);

		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.lock_hearts_left);
		go = (TextView) findViewById(R.id.back_to_group);

		// Both views share this activity's onClick, which tells them apart by id.
		go.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lock_hearts_left:
			finish();
			break;
		case R.id.back_to_group:
			inTent(MainActivity.class, null);
			finish();
			break;
		}
	}
}
