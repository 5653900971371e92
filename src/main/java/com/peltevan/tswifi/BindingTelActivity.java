/*
 * Shows the current user's mobile number in masked form and moves on to the next binding step. The
 * number is re-read and re-masked on every resume, so it stays in step with the logged-in account.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.views.CleanableEditText;

/**
 * 绑定手机界面
 */
public class BindingTelActivity extends BaseActivity {
	private ImageView back;

	private CleanableEditText telEdit;
	/**
	 * Masked form of the phone number that is shown in telEdit.
	 */
	private String hintTel;
	private TextView bindSave;


	@Override
	public String setPagerName() {
		return "绑定手机界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_tel);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.binding_tel_left);
		telEdit = (CleanableEditText) findViewById(R.id.person_wifi_psd_edit);
		back.setOnClickListener(this);
		bindSave = (TextView) findViewById(R.id.binding_save_next);
		bindSave.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requires a number of at least 7 characters. Characters 0–2 and 7 onward are kept and the
		// middle becomes "****", so "13812345678" becomes "138****5678".
		String tel = AVUser.getCurrentUser().getMobilePhoneNumber();
		hintTel = tel.substring(0, 3) + "****"
				+ tel.substring(7, tel.length());
		telEdit.setText(hintTel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.binding_tel_left:
			finish();
			break;
		case R.id.binding_save_next:
			// Opens the next binding step with no extras; the number here is only displayed.
			inTent(BindPhone2Activity.class, null);
			break;
		default:
			break;
		}
	}

}
