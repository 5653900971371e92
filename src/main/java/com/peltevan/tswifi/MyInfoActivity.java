/*
 * Shows the signed-in user's profile and a grid of their photos, and lets them add a photo.
 * onCreate builds the views and starts initDatas, which loads the _User record in the background,
 * fills the text fields and avatar, then calls checkPic to load the user_img list that addPic
 * turns into rows of at most three thumbnails with an add tile at the end. A picked or shot photo
 * goes through onActivityResult to cropping and then to getImageToView, which uploads it.
 * updateImg appends the upload to the user's list, and refresh posts to the handler, which clears
 * the grid and reloads everything.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVSaveOption;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.FileHelper;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.Tools;
import com.peltevan.tswifi.views.DisplayUtil;
import com.peltevan.tswifi.views.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MyInfoActivity extends BaseActivity {

	private ImageView back, edit, header;

	private TextView userName, userAge, userAdress, userSchool, userEmail,
			userQm;
	private DisplayImageOptions mOptions;

	/**
	 * Screen width in pixels, read in initViews; photo tiles are width/4 square with a width/19
	 * left margin.
	 */
	private int width;

	private View parentView;

	private LinearLayout autoBj;

	private AVUser user;

	/**
	 * Full avatar URL; stays null when the profile has no user_head file, and the header click
	 * then does nothing.
	 */
	private String url_head;

	/**
	 * This field and view hold the lone add tile only when the user has no photos; photo rows use
	 * their own local view and container.
	 */
	private LinearLayout bigPhoto;

	private View view;

	/**
	 * Gate for addPic: true until the grid is built once, and set back to true by the handler
	 * before each reload.
	 */
	private boolean isFirst = true;

	/**
	 * Set when this screen opens the image viewer or the editor, so onResume reloads the profile
	 * on return.
	 */
	private boolean isrefresh = false;

	/**
	 * Profile record from the latest query; stays null until it arrives, which keeps the edit
	 * button inert.
	 */
	private AVUser obj;

	/**
	 * Photo files of the user, replaced on each checkPic result and pruned of null entries by
	 * addPic.
	 */
	private ArrayList<AVFile> arrayList = new ArrayList<AVFile>();

	@Override
	public String setPagerName() {
		return "我的信息界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentView = LayoutInflater.from(this).inflate(R.layout.myinfo, null);
		setContentView(parentView);
		MyApplication.getInstance().addActivity(this);

		initViews();
	}

	private void initDatas() {

		// With no signed-in user nothing is queried and the views stay blank.
		user = AVUser.getCurrentUser();

		if (user != null) {

			AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
			query.whereEqualTo("objectId", user.getObjectId());
			query.findInBackground(new FindCallback<AVObject>() {

				@Override
				public void done(List<AVObject> list, AVException e) {
					// An error or empty result leaves the screen untouched, and checkPic is then
					// not called, so no grid or add tile appears.
					if (e == null && list.size() > 0) {
						obj = (AVUser) list.get(0);
						// user_head

						try {
							// A missing or unreadable avatar is caught here so the text fields
							// below still fill; the header shows a 200x200 thumbnail while
							// url_head keeps the full image.
							AVFile img = obj.getAVFile("user_head");

							if (img != null) {
								url_head = img.getUrl();
								mImageLoader.displayImage(
										img.getThumbnailUrl(true, 200, 200),
										header, mOptions);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						// user_name
						userName.setText(obj.getString("user_name"));

						// user_age
						userAge.setText(obj.getString("user_age"));

						// user_address
						if (obj.getString("user_address") != null
								&& !obj.getString("user_address")
										.equals("")) {
							// A null or empty address hides the row instead of showing a blank
							// line.
							userAdress.setVisibility(View.VISIBLE);
							userAdress.setText(obj
									.getString("user_address"));
						} else {
							userAdress.setVisibility(View.GONE);
						}

						// user_school
						userSchool.setText(obj
								.getString("user_school"));

						// user_email
						userEmail.setText(obj.getString("user_email"));

						// user_sign
						userQm.setText(obj.getString("user_sign"));

						// user_sex
						if (list.get(0).getString("user_sex").equals("0")) {
							// user_sex "0" picks the male icon and any other value the female
							// icon; it sits right of the age text at 25 by 25 pixels.
							Drawable drawable = getResources().getDrawable(
									R.mipmap.my_man);
							// 这一步必须要做,否则不会显示.
							drawable.setBounds(0, 0, 25, 25);
							userAge.setCompoundDrawables(null, null, drawable,
									null);
						} else {
							Drawable drawable = getResources().getDrawable(
									R.mipmap.my_woman);
							drawable.setBounds(0, 0, 25, 25);
							userAge.setCompoundDrawables(null, null, drawable,
									null);
						}

						// Sends the tapped avatar's on-screen position and size with position 0
						// and header "0"; overridePendingTransition(0, 0) turns off the default
						// switch animation.
						header.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (url_head != null) {

									Intent intent = new Intent(
											MyInfoActivity.this,
											SpaceImageDetailActivity.class);
									intent.putExtra("images", url_head);
									intent.putExtra("position", 0);
									int[] location = new int[2];
									v.getLocationOnScreen(location);
									intent.putExtra("locationX", location[0]);
									intent.putExtra("locationY", location[1]);

									intent.putExtra("header", "0");
									intent.putExtra("width", v.getWidth());
									intent.putExtra("height", v.getHeight());

									startActivity(intent);
									overridePendingTransition(0, 0);

								}

							}
						});

						// Photos load in a second query, after the profile fields are shown.
						checkPic(obj.getObjectId());

					}
				}
			});

		}
	}

	/**
	 * Reloads the same user by id with user_img included and hands the list to addPic; a failure
	 * is printed and passed to toJson, and no grid is built.
	 */
	private void checkPic(final String id) {
		AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
		query.whereEqualTo("objectId", id);
		query.include("user_img");
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {

					// A user without the user_img field gets an empty list, so the add tile shows.
					if (list.size() > 0) {
						arrayList = list.get(0).getList("user_img") != null
								? (ArrayList<AVFile>) list.get(0).getList("user_img")
								: new ArrayList<AVFile>();

						addPic(arrayList);
					}

				} else {
					e.printStackTrace();
					toJson(e.getMessage());
				}

			}
		});
	}

	/**
	 * Builds the grid into myinfo_auto_bj once per load. Example with five photos: i = 5 / 3 = 1,
	 * so rows j = 0 and 1; row 0 holds indices 0 to 2, row 1 holds 5 % 3 = 2 photos (indices 3 and
	 * 4) plus the add tile. With three photos, row 1 holds only the add tile.
	 */
	private void addPic(final List<AVFile> list) {

		if (isFirst) {
			autoBj = (LinearLayout) findViewById(R.id.myinfo_auto_bj);
			view = LayoutInflater.from(MyInfoActivity.this).inflate(
					R.layout.my_photo_item, autoBj, false);
			bigPhoto = (LinearLayout) view.findViewById(R.id.auto_photo_big_bj);

			// Removes null entries in place; p-- re-checks the element that shifts into the freed
			// slot, so two nulls in a row are both removed. This changes the caller's list, which
			// is arrayList.
			for (int p = 0; p < list.size(); p++) {

				if (list.get(p) == null) {
					list.remove(p);
					p--;
				}
			}

			// 如果存在照片
			if (list.size() > 0) {
				int i = list.size() / 3;

				for (int j = 0; j <= i; j++) {
					final View view = LayoutInflater.from(MyInfoActivity.this)
							.inflate(R.layout.my_photo_item, autoBj, false);
					LinearLayout bigPhoto = (LinearLayout) view
							.findViewById(R.id.auto_photo_big_bj);

					int y = 0;

					// Rows before the last are full; the last gets the remainder, which is 0 when
					// the count is a multiple of three.
					if (j != i) {
						y = 3;
					} else {
						y = list.size() % 3;
					}

					for (int k = 0; k < y; k++) {
						// On a 1080-pixel screen a tile is 270 wide with a 56 margin, so a row's
						// three tiles take 3 × 326 = 978 pixels.
						LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
								width / 4, width / 4);
						ImageView phono = new ImageView(MyInfoActivity.this);
						param1.setMargins(width / 19, 0, 0, 0);
						phono.setScaleType(ImageView.ScaleType.FIT_XY);
						Picasso.with(MyInfoActivity.this)
								.load(list.get(j * 3 + k)
										.getThumbnailUrl(true, 100, 100))
								.into(phono);
						// The tag keeps the photo's index in list, which the click handler uses to
						// find the file and pass its position.
						phono.setTag(j * 3 + k);
						phono.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Marks the screen for a reload when the user comes back from the
								// viewer.
								isrefresh = true;

								AVFile file = list.get((Integer) v.getTag());

								Intent intent = new Intent(MyInfoActivity.this,
										SpaceImageDetailActivity.class);
								intent.putExtra("images", file.getUrl());
								intent.putExtra("position",
										((Integer) v.getTag()).intValue());
								int[] location = new int[2];
								v.getLocationOnScreen(location);
								intent.putExtra("locationX", location[0]);
								intent.putExtra("locationY", location[1]);

								// Besides the URL the viewer gets the index twice, as position and
								// file, and the photo count as sum.
								intent.putExtra("file",
										((Integer) v.getTag()).intValue());
								intent.putExtra("sum", list.size());

								intent.putExtra("width", v.getWidth());
								intent.putExtra("height", v.getHeight());
								startActivity(intent);
								overridePendingTransition(0, 0);

							}
						});

						bigPhoto.addView(phono, param1);

					}

					// The add tile is appended to the last row only, and only while i is below 3,
					// that is, while there are fewer than 9 photos.
					if (j == i && list.size() % 3 == 0 && i < 3) {
						LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(
								width / 4, width / 4);
						ImageView addImage = new ImageView(MyInfoActivity.this);
						param3.setMargins(width / 19, 0, 0, 0);
						addImage.setScaleType(ImageView.ScaleType.FIT_XY);
						addImage.setImageResource(R.mipmap.my_pic);
						bigPhoto.addView(addImage, param3);
						addImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showPopwindow(R.id.myinfo_auto_bj);
							}
						});
					} else if (j == i && list.size() % 3 != 0 && i < 3) {
						LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
								width / 4, width / 4);
						ImageView addImage = new ImageView(MyInfoActivity.this);
						param2.setMargins(width / 19, 0, 0, 0);
						addImage.setScaleType(ImageView.ScaleType.FIT_XY);
						addImage.setImageResource(R.mipmap.my_pic);
						bigPhoto.addView(addImage, param2);
						addImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showPopwindow(R.id.myinfo_auto_bj);
							}
						});
					}

					// When full rows leave no room for the add tile (nine photos), the last row is empty and left out.
					if (bigPhoto.getChildCount() > 0) {
						autoBj.addView(view);
					}
				}
			} else {
				// With no photos, the field row view holds just the add tile, so the user can
				// still upload a first picture.
				LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
						width / 4, width / 4);
				ImageView addImage = new ImageView(MyInfoActivity.this);
				param1.setMargins(width / 19, 0, 0, 0);
				addImage.setScaleType(ImageView.ScaleType.FIT_XY);
				addImage.setImageResource(R.mipmap.my_pic);

				bigPhoto.addView(addImage, param1);
				autoBj.addView(view);

				addImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showPopwindow(R.id.myinfo_auto_bj);
					}
				});

			}

			isFirst = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored, so a cancelled pick or crop changes nothing.
		if (resultCode != RESULT_OK || resultCode == RESULT_CANCELED)
			return;

		switch (requestCode) {
		// 如果是直接从相册获取
		case 0:
			cropImg(data.getData());
			break;
		// 如果是拍照
		case 1:
			if (Tools.hasSdcard()) {
				// The camera case crops from the inherited imageUri rather than from data, and
				// only when Tools.hasSdcard reports storage.
				cropImg(imageUri);
			} else {
				Toast.makeText(MyInfoActivity.this, "未找到存储卡，无法存储照片！",
						Toast.LENGTH_LONG).show();
			}

			break;
		// Request 2 handles the cropped image; a null data skips the upload.
		case 2:
			if (data != null) {
				getImageToView();
			}
			break;
		}
	}

	/**
	 * Binds views and click handlers and records the screen width before initDatas starts the
	 * load, since the grid built later sizes its tiles from width.
	 */
	private void initViews() {
		int px = DisplayUtil.dip2px(MyInfoActivity.this, 35);
		// Avatar display options, built from 35dp converted to pixels for the current screen
		// density.
		mOptions = Options.getCircleOptions(px);

		back = (ImageView) findViewById(R.id.info_left);
		edit = (ImageView) findViewById(R.id.info_right);
		header = (ImageView) findViewById(R.id.info_head_image);
		userName = (TextView) findViewById(R.id.info_name);
		userAge = (TextView) findViewById(R.id.info_age);
		userAdress = (TextView) findViewById(R.id.info_loction);
		userSchool = (TextView) findViewById(R.id.info_school_name);
		userEmail = (TextView) findViewById(R.id.info_email_name);
		userQm = (TextView) findViewById(R.id.info_qm_name);
		autoBj = (LinearLayout) findViewById(R.id.myinfo_auto_bj);

		back.setOnClickListener(this);
		edit.setOnClickListener(this);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		width = display.getWidth();

		initDatas();
		Log.e("width", width + "/");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads only after a visit to the viewer or editor; the first load comes from onCreate.
		if (isrefresh) {
			refresh();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_left:
			finish();
			break;
		case R.id.info_right:
			// The editor saves into the loaded profile, so it opens only once obj is loaded.
			if (obj == null) {
				break;
			}
			Intent intent = new Intent();
			intent.setClass(MyInfoActivity.this, EditInfoActivity.class);
			// The loaded profile goes to EditInfoActivity as the "user" extra, and isrefresh makes
			// onResume reload after editing.
			intent.putExtra("user", obj);
			isrefresh = true;
			startActivity(intent);
			break;
		}
	}

	/**
	 * Reads the cropped image from imageCropUri, adds a copy to the media store, writes it as
	 * temp_crop.jpg through FileHelper, then uploads it; a successful upload goes to updateImg.
	 * The popup is dismissed whether or not the upload starts.
	 */
	@SuppressWarnings("deprecation")
	private void getImageToView() {

		Bitmap photo = null;
		try {
			InputStream in = getContentResolver().openInputStream(imageCropUri);
			photo = BitmapFactory.decodeStream(in);
			in.close();
			MediaStore.Images.Media.insertImage(getContentResolver(), photo,
					"", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		String url = "file:/"
				+ FileHelper.saveFile(MyInfoActivity.this, null,
						"temp_crop.jpg", photo);

		try {
			// The upload reads this fixed path under external storage, so it needs the file
			// written above to be there; a missing file is printed and passed to toJson.
			final AVFile file = AVFile.withAbsoluteLocalPath("temp_crop.jpg",
					Environment.getExternalStorageDirectory()
							+ "/tsWifi/tmp/temp_crop.jpg");

			file.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {

						Log.e("url", file.getUrl());

						updateImg(file);

					} else {
						e.printStackTrace();
					}

				}
			});

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			toJson(e.getMessage());
		}

		if (popWindow.isShowing()) {
			popWindow.dismiss();
		}

	}

	/**
	 * Appends the uploaded file to the user_img array of user, the object initDatas set, and saves
	 * that user; on success it shows a toast and calls refresh to rebuild the grid.
	 */
	private void updateImg(AVFile file) {
		AVSaveOption avSaveOption = new AVSaveOption();

		AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
		query.whereEqualTo("objectId", user.getObjectId());
		user.add("user_img", file);

		avSaveOption.query(query);

		user.saveInBackground(new SaveCallback() {

			@Override
			public void done(AVException e) {
				if (e == null) {
					toast("照片上传成功！");
					refresh();
				} else {
					e.printStackTrace();
					toJson(e.getMessage());
				}

			}
		});

	}

	/**
	 * Built as a field while the activity is created, so it runs on that thread, where views may
	 * be touched; message 0 resets isFirst, clears the grid container and calls initDatas, so
	 * addPic builds the grid again from fresh data.
	 */
	Handler hander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The picture popup is closed here only when isrefresh is false.
				if (!isrefresh) {
					if (popWindow.isShowing()) {
						popWindow.dismiss();
					}
				}

				isFirst = true;

				autoBj.removeAllViewsInLayout();

				initDatas();

				autoBj.invalidate();
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Posts message 0 to hander from a new thread; the view work itself happens in the handler.
	 */
	private void refresh() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Message msg = new Message();
					msg.what = 0;
					hander.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		thread.start();

	}
}
