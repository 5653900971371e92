/*
 * Lets a logged-in user change their password. A save tap sends the typed old password to
 * checkUser, which reads the user's stored hash from the backend and compares it with the MD5 of
 * that input. On a match, updatePsd checks that the two new-password fields agree and writes the
 * new hash with a cloud query. toLogin then logs in again and closes the screen. Each step starts
 * only from the success callback of the step before it, so the chain stops at the first failure.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.peltevan.tswifi.untils.MD5Tool;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.MyKeys;

import java.util.List;

/**
 * 修改密码界面
 */
public class BindingPsdActivity extends BaseActivity {
	private ImageView back;

	private EditText oldPwd;
	private EditText newPwd1;
	/**
	 * Confirmation field; updatePsd proceeds only when its text equals newPwd1's.
	 */
	private EditText NewPwd2;

	private TextView saveLogin;

	@Override
	public String setPagerName() {
		return "绑定手机界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_psd);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.binding_psd_left);
		oldPwd = (EditText) findViewById(R.id.binding_psd_a);
		newPwd1 = (EditText) findViewById(R.id.binding_psd_b);
		NewPwd2 = (EditText) findViewById(R.id.binding_psd_c);
		saveLogin = (TextView) findViewById(R.id.binding_psd_save);
		saveLogin.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.binding_psd_left:
			finish();
			break;
		case R.id.binding_psd_save:
			// An empty old password sends no request and gives no feedback.
			if (oldPwd.getText().toString().length() > 0) {
				checkUser(oldPwd.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Needs a logged-in user, because the query is keyed by the current user's objectId. Only the
	 * first returned row's user_pwd is compared, against the MD5 of the typed text, since stored
	 * passwords are hashes.
	 */
	private void checkUser(String oldPsd) {
		AVQuery<AVObject> query = new AVQuery<>("_User");
		query.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException avException) {
				if (avException == null) {
					if (avObjects != null) {
						if (avObjects.get(0).getString("user_pwd")
								.equals(MD5Tool.getMd5(oldPsd))) {
							// Reached only after the old password matched; the new-password fields
							// are read only at this point.
							updatePsd();
						} else {
							toast("密码错误");
						}
					}
				} else {
					avException.printStackTrace();
					toJson(avException.getMessage());
				}
			}
		});

	}

	/**
	 * Proceeds only when the first new password is non-empty and equal to the confirmation. For
	 * example, "abc"/"abc" continues, while "abc"/"abd" or ""/"" shows the same error toast as a
	 * wrong old password. The value written is the MD5 hash, the same form checkUser compares
	 * against.
	 */
	private void updatePsd() {
		if (newPwd1.getText().toString().length() > 0
				&& newPwd1.getText().toString()
						.equals(NewPwd2.getText().toString())) {
			AVQuery
					.doCloudQueryInBackground(
							"update _User set user_pwd='"
									+ MD5Tool.getMd5(newPwd1.getText()
											.toString())
									+ "' where objectId='"
									+ AVUser.getCurrentUser().getObjectId()
									+ "'",
							new CloudQueryCallback<AVCloudQueryResult>() {
								@Override
								public void done(AVCloudQueryResult avCloudQueryResult,
										AVException avException) {
									if (avException == null) {
										toast("密码重置成功！");
										// Logs in again with the current user's mobile number and
										// the fixed MyKeys.PSD value rather than the new password.
										// The screen closes only if that login succeeds.
										toLogin(AVUser.getCurrentUser()
												.getMobilePhoneNumber());
									} else {
										avException.printStackTrace();
										toJson(avException.getMessage());
									}
								}
							});
		} else {
			toast("密码错误");
		}
	}

	/**
	 * On a login error the activity stays open and only the message is shown.
	 */
	private void toLogin(String tel) {
		AVUser.loginByMobilePhoneNumberInBackground(tel, MyKeys.PSD,
				new LogInCallback<AVUser>() {
					@Override
					public void done(AVUser avUser, AVException avException) {
						if (avException == null) {
							finish();
						} else {
							avException.printStackTrace();
							toJson(avException.getMessage());
						}
					}
				});
	}
}
