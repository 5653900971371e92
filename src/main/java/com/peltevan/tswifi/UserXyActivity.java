/*
 * Displays the user_xy layout as a screen and registers itself with the application object on
 * creation. The activity listens for clicks on the user_xy_left image and finishes when it is
 * tapped.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.peltevan.tswifi.untils.MyApplication;

public class UserXyActivity extends BaseActivity {
	private ImageView back;	
	@Override
	public String setPagerName() {
		return "用户协议界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_xy);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.user_xy_left);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.user_xy_left:
			finish();
			break;
		}
		
	}

}
