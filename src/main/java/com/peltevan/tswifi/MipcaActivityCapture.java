/*
 * Extends CaptureActivity with a screen that shows three QR codes next to the scanner preview.
 * onCreate binds the inherited scan view fields and starts two server requests, whose text
 * responses become the Android and iOS codes. It also encodes the user's own code from a JSON
 * object holding the username and type "1". Joining a group runs getGroup, then checkFans, then
 * toAttent if no follow record exists; both of the last two end by opening ChatGroupActivity.
 * toJson turns an error JSON into a toast.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.xys.libzxing.zxing.activity.CaptureActivity;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;

public class MipcaActivityCapture extends CaptureActivity {
	private String id;
	private ImageView backbtn;
	private ImageView myCode;
	private ImageView IosCode;
	private ImageView AndCode;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_capture);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		// enable navigation bar tint
		tintManager.setNavigationBarTintEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		// These CaptureActivity fields are assigned from this layout, which is possible only after
		// setContentView, since findViewById sees nothing before that.
		scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
		scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
		scanPreview = (SurfaceView) findViewById(R.id.capture_preview);
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);

		backbtn = (ImageView) findViewById(R.id.code_tel_left);
		backbtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();

			}
		});
		myCode = (ImageView) findViewById(R.id.my_code);
		IosCode = (ImageView) findViewById(R.id.ios_code);
		AndCode = (ImageView) findViewById(R.id.android_code);
		// Both requests run asynchronously, so each image appears whenever its response arrives,
		// in either order.
		getAnCodeUrl();
		getIosCodeUrl();
		JSONObject jsonObject = new JSONObject();
		// Needs a logged-in user: a null getCurrentUser() throws here, outside the try below.
		jsonObject.put("groupId", AVUser.getCurrentUser().getUsername());
		jsonObject.put("type", "1");
		try {
			// Encodes a 550x550 pixel code with no logo; any encoding exception is caught, leaving
			// the view without an image.
			Bitmap qrCodeBitmap = EncodingUtils.createQRCode(jsonObject.toString(), 550, 550, null);

			myCode.setImageBitmap(qrCodeBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts type "i" to MyKeys.MYCODE and encodes the whole response body as the iOS QR code.
	 * Failures are only logged, so the image stays empty.
	 */
	private void getIosCodeUrl() {
		RequestParams param = new RequestParams();
		param.put("type", "i");
		HttpClientHelper.post(this, MyKeys.MYCODE, param,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e("API", "fail----->" + responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Bitmap qrCodeBitmap = EncodingUtils.createQRCode(responseString, 550, 550, null);

						IosCode.setImageBitmap(qrCodeBitmap);
					}
				});
	}

	/**
	 * Same request with type "a", rendering the Android code.
	 */
	private void getAnCodeUrl() {
		RequestParams param = new RequestParams();
		param.put("type", "a");
		HttpClientHelper.post(this, MyKeys.MYCODE, param,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e("API", "fail----->" + responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Bitmap qrCodeBitmap = EncodingUtils.createQRCode(responseString, 550, 550, null);

						AndCode.setImageBitmap(qrCodeBitmap);
					}
				});
	}

	private void addGroupChat(final String id) {
		getGroup(id);

	}

	private void getGroup(final String id) {
		AVQuery<AVObject> query = new AVQuery<>("tswifi_group");
		// include fetches the wifi_id pointer along with each group, so getAVObject below returns
		// its data. Only the first matching group is used, and an empty result does nothing.
		query.whereEqualTo("groupid", id);
		query.include("wifi_id");
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						checkFans(list.get(0).getAVObject("wifi_id"));
					}
				} else {
					e.printStackTrace();
				}
			}
		});
	}

	// 关注
	private void toAttent(final AVObject WIFI) {
		// The new record links the current user to WIFI. The chat opens only after the save
		// succeeds; on failure the error message goes through toJson.
		AVObject mUsers = new AVObject("tswifi_followwifi"); // 新建用户关注记录
		mUsers.put("user_id", AVUser.getCurrentUser());// 添加字段:user_id
		mUsers.put("mywifi_id", WIFI);// 添加字段:mywifi_id
		mUsers.saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException e) {
				if (e == null) {
					Intent intent = new Intent();
					intent.setClass(MipcaActivityCapture.this, ChatGroupActivity.class);
					intent.putExtra("groupId", id);
					startActivity(intent);
				} else {
					toJson(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Looks for a tswifi_followwifi record matching both the current user and this WIFI. If one
	 * exists, the chat opens directly; otherwise a follow record is created first, so a repeat
	 * scan does not add a second record.
	 */
	private void checkFans(final AVObject WIFI) {

		AVQuery<AVObject> query1 = new AVQuery<AVObject>("tswifi_followwifi");
		query1.whereEqualTo("user_id", AVUser.getCurrentUser());
		AVQuery<AVObject> query2 = new AVQuery<AVObject>("tswifi_followwifi");
		query2.whereEqualTo("mywifi_id", WIFI);
		AVQuery<AVObject> query4 = AVQuery.and(Arrays.asList(query1, query2));
		query4.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						Intent intent = new Intent();
						intent.setClass(MipcaActivityCapture.this, ChatGroupActivity.class);
						intent.putExtra("groupId", id);
						startActivity(intent);
					} else {
						toAttent(WIFI);
					}
				} else {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Toasts the "error" value of a JSON string. Null, empty or unparsable input, or input lacking
	 * "error", toasts an empty string. Example: {"error":"busy"} toasts "busy".
	 */
	public void toJson(String result) {
		String mText = "";
		if (result != null) {
			if (!result.equals("")) {
				org.json.JSONObject jsonObject;
				try {
					jsonObject = new org.json.JSONObject(result);
					mText = jsonObject.getString("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		Toast.makeText(this, mText, Toast.LENGTH_SHORT).show();

	}
}
