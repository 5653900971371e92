/*
 * Shows a static detail screen from the unlock_hearts_beaty layout and registers itself with the
 * application object when created. The activity is the click listener for its back image
 * (hearts_left), and tapping that image finishes it.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.peltevan.tswifi.untils.MyApplication;

public class UnLockHeartsBeatyActivity extends BaseActivity {

	private ImageView back;
	
	@Override
	public String setPagerName() {
		return "已解锁wifi详情";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock_hearts_beaty);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.hearts_left);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.hearts_left:
			finish();
			break;

		default:
			break;
		}
		
	}

}
