/*
 * A shop screen that shows its layout and closes when its back icon is tapped. That is the only
 * click it handles.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 商城界面
 * 
 */
public class ShopActivity extends BaseActivity {

	private ImageView back;

	@Override
	public String setPagerName() {
		return "商城界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.shop_left);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_left:
			finish();
			break;
		}
	}
}
