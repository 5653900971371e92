/*
 * Lets the signed-in user edit their profile. The user AVObject arrives as the "user" intent
 * extra, and its fields fill the form. Save checks the email and the name, then writes every text
 * field plus the sex code back to the _User row with one parameterised cloud query. Tapping the
 * header area opens the image popup inherited from BaseActivity. The crop result comes back
 * through onActivityResult; it is shown, uploaded as an AVFile and stored in user_head, and then
 * the user logs in again by phone. The progress bar is shown when each network chain starts and
 * hidden in its callbacks.
 */
package com.peltevan.tswifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVSaveOption;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.FileHelper;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.MyKeys;
import com.peltevan.tswifi.untils.Tools;
import com.peltevan.tswifi.views.CleanableEditText;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditInfoActivity extends BaseActivity {

	private ImageView back;
	/**
	 * User record taken from the intent extra; updateInfo and updateUrl read its objectId and
	 * fields, so both expect the extra to have been supplied.
	 */
	private AVObject obj;
	private TextView save;
	private ProgressBar bar;
	private RelativeLayout choseImage;
	private Spinner spinner;
	private ImageView header;
	private CleanableEditText userName;
	private CleanableEditText age;
	private CleanableEditText address;
	private CleanableEditText email;
	private CleanableEditText school;
	private CleanableEditText qm;
	/**
	 * Sex code sent on save is "0", "1" or "2", matching the spinner positions of the three labels
	 * in initDatas; it stays "0" until the spinner reports a selection.
	 */
	private String sex = "0";
	private List<String> data_list;
	private ArrayAdapter<String> arr_adapter;

	/**
	 * URL of the last uploaded header, set only in the upload callback of getImageToView.
	 */
	private String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editinfo);
		// Registers this screen with the activity list kept by MyApplication.
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		save = (TextView) findViewById(R.id.edit_save_next);
		back = (ImageView) findViewById(R.id.edit_info_back);

		spinner = (Spinner) findViewById(R.id.spinner_info_sex_tex);
		choseImage = (RelativeLayout) findViewById(R.id.chose_image_head);

		header = (ImageView) findViewById(R.id.edit_info_head);

		userName = (CleanableEditText) findViewById(R.id.edit_info_userName);
		age = (CleanableEditText) findViewById(R.id.edit_info_age_tex);
		address = (CleanableEditText) findViewById(R.id.edit_info_address_tex);
		email = (CleanableEditText) findViewById(R.id.edit_info_email_tex);
		school = (CleanableEditText) findViewById(R.id.edit_info_school_tex);
		qm = (CleanableEditText) findViewById(R.id.edit_info_qm_tex);

		bar = (ProgressBar) findViewById(R.id.edit_progress_bar);

		back.setOnClickListener(this);
		save.setOnClickListener(this);
		choseImage.setOnClickListener(this);

		// Must run after the views above are bound, since it sets the spinner adapter and fills
		// the fields.
		initDatas();
	}

	private void initDatas() {

		// List order fixes the codes: positions 0, 1 and 2 become sex "0", "1" and "2" in the
		// listener below.
		data_list = new ArrayList<String>();
		data_list.add("男");
		data_list.add("女");
		data_list.add("未知");
		arr_adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_text_item, data_list);

		arr_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(arr_adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: picking the second label gives position 1, so sex becomes "1", which is
				// what updateInfo sends.
				if (position == 0) {
					sex = "0";
				} else if (position == 1) {
					sex = "1";
				} else if (position == 2) {
					sex = "2";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// 用户信息
		obj = getIntent().getParcelableExtra("user");

		// Without the extra the form stays blank and the spinner stays on its first entry.
		if (obj != null) {
			// Header loading is wrapped so that a bad user_head value only logs a stack trace
			// instead of stopping the rest of the form fill.
			try {
				AVFile file = obj.getAVFile("user_head");
				if (file != null) {
					Picasso.with(this).load(file.getUrl()).into(header);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Each code moves the spinner to its position. getString must return non-null for
			// this comparison.
			if (obj.getString("user_sex").equals("0")) {
				spinner.setSelection(0);
			} else if (obj.getString("user_sex").equals("1")) {
				spinner.setSelection(1);
			} else if (obj.getString("user_sex").equals("2")) {
				spinner.setSelection(2);
			}

			userName.setText(obj.getString("user_name"));
			age.setText(obj.getString("user_age"));
			address.setText(obj.getString("user_address"));
			school.setText(obj.getString("user_school"));
			email.setText(obj.getString("user_email"));
			qm.setText(obj.getString("user_sign"));
			Log.e("tag", "--->" + obj.getString("user_sign"));
		}
	}

	@Override
	public String setPagerName() {
		return "编辑信息界面";
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// Handles the three click listeners registered in initViews.
		switch (v.getId()) {
		case R.id.edit_info_back:
			finish();
			break;
		case R.id.chose_image_head:
			showPopwindow(R.id.chose_image_head);
			break;
		case R.id.edit_save_next:
			// Save first needs a well-formed email (isNameAdressFormat shows its own toast on
			// failure), then a non-empty user name; only then is the bar shown and the update
			// sent. Age, address, school and signature may be empty.
			if (isNameAdressFormat(email.getText().toString())) {
				if (userName.getText().toString().length() > 0) {
					bar.setVisibility(View.VISIBLE);
					updateInfo(userName.getText().toString(), sex, age.getText()
							.toString(), address.getText().toString(), school
							.getText().toString(),
							email.getText().toString(), qm.getText().toString());
				} else {
					toast("用户名不能为空！");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends one cloud query update on _User; the eight ? placeholders are bound in order to the
	 * seven arguments followed by obj's objectId, so the id always fills the where clause last.
	 */
	private void updateInfo(String name, String sex, String age,
			String address, String school, String email, String qm) {
		// With no objectId nothing is sent and no callback runs.
		if (obj.getObjectId() != null) {
			AVQuery.doCloudQueryInBackground("update _User set "
					+ "user_name=?, user_sex=?, user_age=?, user_address=?"
					+ ", user_school=?, user_email=?, user_sign=?"
					+ " where objectId=?",
					new CloudQueryCallback<AVCloudQueryResult>() {

						@Override
						public void done(AVCloudQueryResult result, AVException e) {
							// Success closes the screen; on failure the screen stays open and the
							// message goes to toJson.
							if (e == null) {
								toast("信息更新成功！");
								finish();
							} else {
								e.printStackTrace();
								toJson(e.getMessage());
							}
							// Hidden on both paths, so each save started in onClick ends with the
							// bar gone.
							bar.setVisibility(View.GONE);
						}
					}, name, sex, age, address, school, email, qm,
					obj.getObjectId());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 crops the Uri the returned intent carries. Code 1 crops the inherited
		// imageUri when external storage is present. Code 2 is the crop result, which
		// getImageToView loads from imageCropUri.
		if (resultCode == Activity.RESULT_OK) {
			if (resultCode != Activity.RESULT_CANCELED) {
				switch (requestCode) {
				case 0:
					cropImg(data.getData());
					break;
				case 1:
					if (Tools.hasSdcard()) {
						cropImg(imageUri);
					} else {
						Toast.makeText(EditInfoActivity.this,
								"未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					if (data != null) {
						getImageToView();
					}
					break;
				default:
					break;
				}
			} else {
				if (popWindow.isShowing()) {
					popWindow.dismiss();
				}
			}
		}
	}

	/**
	 * Decodes the cropped image at imageCropUri, shows it in header, adds it to the media store,
	 * writes it to a local file and uploads it. The rest of the chain runs in updateUrl and
	 * toLogin, which hide the bar.
	 */
	private void getImageToView() {
		bar.setVisibility(View.VISIBLE);
		Uri uri = imageCropUri;
		Bitmap photo = null;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			photo = BitmapFactory.decodeStream(in);
			in.close();
			// 设置捕获到的图片
			header.setImageBitmap(photo);
			MediaStore.Images.Media.insertImage(getContentResolver(), photo,
					"", "");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 保存裁剪的图片到本地文件
		String filePath = "file:/"
				+ FileHelper.saveFile(EditInfoActivity.this, null,
						"temp_crop.jpg", photo);

		try {
			// The upload reads from the tsWifi/tmp folder of external storage under temp_crop.jpg,
			// the same name given to saveFile above, so the two names must change together.
			final AVFile file = AVFile.withAbsoluteLocalPath("temp_crop.jpg",
					Environment.getExternalStorageDirectory()
							+ "/tsWifi/tmp/temp_crop.jpg");

			file.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					// Only a successful upload records imageUrl and goes on to store the file on
					// the user. On failure the bar is hidden here, because no later callback will
					// run.
					if (e == null) {
						Log.e("url", file.getUrl());
						imageUrl = file.getUrl();
						updateUrl(file);
					} else {
						bar.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
			});

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			toJson(e.getMessage());
		}
		// Runs right after the upload is started, so the popup closes without waiting for the
		// network.
		if (popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}

	/**
	 * Puts the uploaded file into obj's user_head and saves obj. Success triggers toLogin, and the
	 * bar is hidden whatever the result.
	 */
	private void updateUrl(final AVFile file) {
		AVSaveOption avSaveOption = new AVSaveOption();
		AVQuery<AVObject> query = new AVQuery<>("_User");
		query.whereEqualTo("objectId", obj.getObjectId());
		obj.put("user_head", file);
		avSaveOption.query(query);
		obj.saveInBackground(new SaveCallback() {

			@Override
			public void done(AVException e) {
				if (e == null) {
					toLogin();
				} else {
					e.printStackTrace();
					toJson(e.getMessage());
				}
				bar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Signs in again with the current AVUser's phone number and MyKeys.PSD, so the header success
	 * toast appears only after this login succeeds. Needs a current user.
	 */
	private void toLogin() {
		AVUser.loginByMobilePhoneNumberInBackground(
				AVUser.getCurrentUser().getMobilePhoneNumber(),
				MyKeys.PSD, new LogInCallback<AVUser>() {
					@Override
					public void done(AVUser user, AVException e) {
						if (e == null) {
							toast("头像更新成功！");
						} else {
							e.printStackTrace();
							toJson(e.getMessage());
						}
					}
				});
	}

	/**
	 * Returns true only if the whole string matches. It needs a local part of word characters,
	 * dots, plus or minus signs, then an @, then one or more word-or-hyphen labels each followed
	 * by a dot, then at least two letters. A final segment of one letter, or any text after those
	 * letters, fails and shows the invalid-email toast.
	 */
	private boolean isNameAdressFormat(String name) {
		boolean check = false;
		Pattern p = Pattern.compile("[\\w.+-]+@([\\w-]+\\.)+[a-zA-Z]{2,}");
		Matcher m = p.matcher(name);
		boolean isMatch = m.matches();
		if (isMatch) {
			check = true;
		} else {
			toast("无效邮件地址");
		}
		return check;
	}

}
