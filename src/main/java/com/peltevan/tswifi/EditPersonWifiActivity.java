/*
 * Edits one Wi-Fi record of the tswifi_wifi class, passed as the "wifi" intent extra: its name,
 * share mode, on/off state, icon image and background image. Every write first looks the row up by
 * objectId, then changes and saves the fetched copy rather than the extra itself. The on/off
 * toggle saves wifi_state at once. The confirm button saves name, share mode and state together.
 * Each cropped image is uploaded as an AVFile and stored in the field chosen by imgtype. Image
 * picking reuses the popup, Uris and crop helper inherited from BaseActivity.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.FileHelper;
import com.peltevan.tswifi.untils.Tools;
import com.peltevan.tswifi.views.CleanableEditText;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EditPersonWifiActivity extends BaseActivity {
	private ImageView back;
	private TextView attent;
	private Spinner spinner;
	private RelativeLayout choseImage;
	private RelativeLayout choseBg;
	private ImageView Image;
	private ImageView bg;
	private TextView toggleText;

	private RelativeLayout psdBt;

	private CleanableEditText wifiPsd;
	private CleanableEditText wifiName;
	private ToggleButton toggleButton;
	private List<String> data_list;
	private ArrayAdapter<String> arr_adapter;
	/**
	 * Record from the intent extra; updateUp, updateWifi and updateUrl read its objectId, so they
	 * expect it to be non-null.
	 */
	private AVObject wifi;
	private Intent intent;

	/**
	 * A value of 1 means the icon image (Image, wifi_img), and any other value means the
	 * background (bg, wifi_background). It is set by onClick before the popup opens and read again
	 * when the upload finishes.
	 */
	private int imgtype = 1;

	/**
	 * Codes sent by updateWifi: state is "1" for on and "0" for off, and shareStyle is the spinner
	 * position as text. Both stay empty until initsDatas or a listener sets them.
	 */
	private String state = "";
	private String shareStyle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_wifi_edit);
		initViews();

	}

	@Override
	public String setPagerName() {

		return "编辑个人wifi界面";
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.person_edit_wifi_left);
		attent = (TextView) findViewById(R.id.person_wifi_attent);

		spinner = (Spinner) findViewById(R.id.spinner_info_fs_tex);

		choseImage = (RelativeLayout) findViewById(R.id.person_wifi_chose_image);
		choseBg = (RelativeLayout) findViewById(R.id.person_wifi_chose_bg);
		Image = (ImageView) findViewById(R.id.person_wifi_image);
		bg = (ImageView) findViewById(R.id.person_bg_image);

		toggleText = (TextView) findViewById(R.id.person_wifi_state_text);
		wifiPsd = (CleanableEditText) findViewById(R.id.person_wifi_psd_edit);
		wifiName = (CleanableEditText) findViewById(R.id.person_wifi_editName);
		toggleButton = (ToggleButton) findViewById(R.id.person_wifi_toggle_bt2);

		// This listener is attached before initsDatas runs, so the setChecked call there also
		// fires it whenever it changes the button's state, which sends updateUp too.
		toggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							toggleText.setText("开启");
							state = "1";
						} else {
							toggleText.setText("关闭");
							state = "0";
						}

						// Each flip is written to the server straight away, independent of the
						// confirm button.
						updateUp(isChecked);
					}
				});

		psdBt = (RelativeLayout) findViewById(R.id.psd_bj_bt);

		back.setOnClickListener(this);
		attent.setOnClickListener(this);
		choseBg.setOnClickListener(this);
		psdBt.setOnClickListener(this);
		choseImage.setOnClickListener(this);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is the share code itself: the third entry, position 2, gives "2",
				// matching the wifi_share values read in initsDatas.
				shareStyle = String.valueOf(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		intent = getIntent();

		wifi = (AVObject) intent.getParcelableExtra("wifi");

		// Runs after wifi is read, since it fills the form from it.
		initsDatas();

	}

	/**
	 * Fetches the row by objectId and writes wifi_state as "1" or "0" from isChecked; an empty
	 * result changes nothing.
	 */
	private void updateUp(final boolean isChecked) {
		AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
		query.whereEqualTo("objectId", wifi.getObjectId());
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						if (isChecked) {
							list.get(0).put("wifi_state", "1");
						} else {
							list.get(0).put("wifi_state", "0");
						}
						list.get(0).saveInBackground();
					}
				} else {
					e.printStackTrace();
					toJson(e.getMessage());
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 crops the Uri the returned intent carries. Code 1 crops imageUri when
		// external storage is present. Code 2 loads the crop result.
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
						Toast.makeText(EditPersonWifiActivity.this,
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
			}
		}
	}

	/**
	 * Decodes the cropped image at imageCropUri into the view chosen by imgtype, adds it to the
	 * media store, saves it locally and uploads it; updateUrl then stores the file on the record.
	 */
	private void getImageToView() {
		Uri uri = imageCropUri;
		Bitmap photo = null;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			photo = BitmapFactory.decodeStream(in);
			in.close();
			// 设置捕获到的图片
			if (imgtype == 1) {
				Image.setImageBitmap(photo);
			} else {
				bg.setImageBitmap(photo);
			}
			MediaStore.Images.Media.insertImage(getContentResolver(), photo,
					"", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (photo == null) {// 裁剪的图片打不开：不保存也不上传
			popWindow.dismiss();
			return;
		}

		// 保存裁剪的图片到本地文件
		String filePath = "file:/" + FileHelper.saveFile(EditPersonWifiActivity.this, null,
				"temp_crop.jpg", photo);
		try {
			// The upload path and name match the temp_crop.jpg passed to saveFile just above, so
			// change them together.
			final AVFile file = AVFile.withAbsoluteLocalPath("temp_crop.jpg",
					Environment.getExternalStorageDirectory()
							+ "/tsWifi/tmp/temp_crop.jpg");

			file.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						Log.e("url", file.getUrl());
						// updateUrl reads imgtype inside its own callback, so switching image type
						// before both network steps finish sends this file to the other field.
						updateUrl(file);
					} else {
						e.printStackTrace();
						toJson(e.getMessage());
					}
				}
			});

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			toJson(e.getMessage());
		}
		// Closes the popup without waiting for the upload.
		if (popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}

	/**
	 * Spinner order sets the share codes: positions 0, 1 and 2 are codes "0", "1" and "2".
	 */
	private void initsDatas() {
		data_list = new ArrayList<String>();
		data_list.add("公开");
		data_list.add("禁止");
		data_list.add("密码");
		arr_adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_text_item, data_list);

		arr_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(arr_adapter);

		if (wifi != null) {
			wifiName.setText(wifi.getString("wifi_name"));

			if (wifi.getAVFile("wifi_img") != null) {
				Picasso.with(this).load(wifi.getAVFile("wifi_img").getUrl())
						.into(Image);
			}
			if (wifi.getAVFile("wifi_background") != null) {
				Picasso.with(this)
						.load(wifi.getAVFile("wifi_background").getUrl())
						.into(bg);
			}

			wifiPsd.setText(wifi.getString("wifi_pwd"));

			// A null or unknown wifi_share leaves the spinner and shareStyle as they were.
			if (wifi.getString("wifi_share") != null) {
				if (wifi.getString("wifi_share").equals("0")) {
					spinner.setSelection(0);
					shareStyle = "0";
				} else if (wifi.getString("wifi_share").equals("1")) {
					spinner.setSelection(1);
					shareStyle = "1";
				} else if (wifi.getString("wifi_share").equals("2")) {
					spinner.setSelection(2);
					shareStyle = "2";
				}
			}

			// Only an exact "0" counts as off; null or any other value turns the toggle on and
			// sets state to "1".
			if ("0".equals(wifi.getString("wifi_state"))) {
				toggleButton.setChecked(false);
				toggleText.setText("关闭");
				state = "0";
			} else {
				toggleButton.setChecked(true);
				toggleText.setText("开启");
				state = "1";
			}
		}
	}

	@Override
	public void onClick(View v) {
		// imgtype is set before the popup opens so that the later crop and upload target the right
		// view and field.
		switch (v.getId()) {
		case R.id.person_edit_wifi_left:
			finish();
			break;
		case R.id.person_wifi_chose_image:
			imgtype = 1;
			showPopwindow(R.id.person_wifi_chose_image);
			break;
		case R.id.psd_bj_bt:
			openWeb();
			break;
		case R.id.person_wifi_chose_bg:
			imgtype = 2;
			showPopwindow(R.id.person_wifi_chose_bg);
			break;
		case R.id.person_wifi_attent:
			updateWifi();
			break;
		}
	}

	/**
	 * Fetches the row, sets wifi_name, wifi_share and wifi_state from the form, and starts the
	 * save. It then closes the screen at once without waiting for the save. If no row matches, the
	 * screen stays open and nothing is written.
	 */
	private void updateWifi() {
		AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
		query.whereEqualTo("objectId", wifi.getObjectId());
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						list.get(0).put("wifi_name",
								wifiName.getText().toString());
						list.get(0).put("wifi_share", shareStyle);
						list.get(0).put("wifi_state", state);
						list.get(0).saveInBackground();

						finish();
						toast("信息更新成功！");
					}
				} else {
					e.printStackTrace();
					toJson(e.getMessage());
				}
			}
		});
	}

	/**
	 * Opens a fixed URL with ACTION_VIEW in whichever app handles it.
	 */
	private void openWeb() {

		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse("http://192.168.0.1");
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * Stores the uploaded file on the fetched row, in wifi_img when imgtype is 1 and otherwise in
	 * wifi_background; an empty result shows a short toast instead.
	 */
	private void updateUrl(final AVFile file) {
		Log.e("wifiid", wifi.getObjectId());
		AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
		query.whereEqualTo("objectId", wifi.getObjectId());
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						if (imgtype == 1) {
							list.get(0).put("wifi_img", file);
						} else {
							list.get(0).put("wifi_background", file);
						}
						list.get(0).saveInBackground();
					} else {
						toast("无");
					}
				} else {
					e.printStackTrace();
					toJson(e.getMessage());
				}
			}
		});
	}
}
