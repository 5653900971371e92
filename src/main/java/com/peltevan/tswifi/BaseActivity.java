package com.peltevan.tswifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.peltevan.tswifi.untils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Base of the app's screens: page name, screen start, toasts, the loading dialog, the Wi-Fi check,
 * the image loader and the photo picker (camera or album, then crop) shared by the edit screens.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	protected ImageLoader mImageLoader = ImageLoader.getInstance();

	public Dialog mDialog;

	public PopupWindow popWindow;

	/**
	 * Camera output and crop output, both under getSDCardPath(); set in showPopwindow.
	 */
	public Uri imageUri;
	public Uri imageCropUri;

	public abstract String setPagerName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!mImageLoader.isInited()) {
			mImageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	/**
	 * Screens that listen to their own views override this.
	 */
	@Override
	public void onClick(View v) {
	}

	protected void inTent(Class<?> clss, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, clss);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the "error" field of a JSON error message.
	 */
	public void toJson(String result) {
		String msg = "";

		try {
			if (result != null && !result.equals("")) {
				JSONObject obj = new JSONObject(result);
				msg = obj.getString("error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showRoundProcessDialog(Context mContext, int layout) {
		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		};
		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.setOnKeyListener(keyListener);
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
		mDialog.setContentView(layout);
	}

	public boolean isWifiConnected(Context context) {
		boolean flag = false;
		NetworkInfo wifiNetworkInfo;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (wifiNetworkInfo.isConnected() && mNetworkInfo != null) {
				if (mNetworkInfo.isAvailable()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * External storage folder tsWifi/tmp, where the camera and crop files go (FileHelper.saveFile
	 * and the uploads use the same folder).
	 */
	public String getSDCardPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "tsWifi/tmp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public void showPopwindow(int id) {
		View mview = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.chose_image_layout, null);
		popWindow = new PopupWindow(mview, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		popWindow.setFocusable(true);
		// Translucent black (alpha 0xb0) shown behind the chooser.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popWindow.setBackgroundDrawable(dw);
		popWindow.setAnimationStyle(R.style.myPopWindow_anim_style);
		popWindow.showAtLocation((View) findViewById(id), Gravity.BOTTOM, 0, 0);
		
		Button cancel = (Button) mview.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		
		
		Button takePhoto = (Button) mview.findViewById(R.id.take_photo);
		// The camera output and crop target URIs are assigned only here. Results for request codes
		// 1 and 2 depend on this popup having been shown first.
		String path = getSDCardPath();
		File file = new File(path + "/temp.jpg");
		imageUri = Uri.fromFile(file);

		File cropFile = new File(getSDCardPath() + "/temp_crop.jpg");
		imageCropUri = Uri.fromFile(cropFile);

		takePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (Tools.hasSdcard()) {
					intent.putExtra("return-data", false);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true);
					// Request code 1 matches the camera case in onActivityResult. If there is no
					// SD card, the tap does nothing.
					startActivityForResult(intent, 1);
				}

			}
		});

		Button chosePic = (Button) mview.findViewById(R.id.chose_pic);
		chosePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT,
						null);
				openAlbumIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// Request code 0 matches the gallery case in onActivityResult.
				startActivityForResult(openAlbumIntent, 0);
			}
		});

		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});

	}

	// 裁剪照片
	public void cropImg(Uri uri) {
		// 启动系统裁剪界面
		Intent picIntent = new Intent("com.android.camera.action.CROP");
		// Starts the system crop screen with a 1:1 ratio and a 700 x 700 JPEG output.
		picIntent.setDataAndType(uri, "image/*");
		// 裁剪照片的宽高比
		picIntent.putExtra("crop", "true");
		picIntent.putExtra("aspectX", 1);
		picIntent.putExtra("aspectY", 1);
		// 裁剪照片的大小
		picIntent.putExtra("outputX", 700);
		picIntent.putExtra("outputY", 700);
		// The result is written to imageCropUri, which is the location getImageToView reads from.
		picIntent.putExtra("output", imageCropUri);
		picIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// Request code 2 is the one onActivityResult handles by calling getImageToView.
		startActivityForResult(picIntent, 2);
	}
}
