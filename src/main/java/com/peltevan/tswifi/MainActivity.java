/*
 * Hosts the app's four bottom tabs and swaps between them by showing or hiding fragments tagged
 * with the tab view id. tabMap maps each tab view id to its fragment. onCreate tints translucent
 * bars, builds the views and tab map, and loads chat groups and conversations. It then picks a
 * silent or a UI-driven update check from the "wifi_setting" preferences. Tab clicks go through
 * onClick to clickSwitchContent, which switches the fragment and rebuilds the title bar for that
 * tab. Touch events go to registered MyTouchListeners before normal dispatch, and two back presses
 * within two seconds exit the app.
 */
package com.peltevan.tswifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.avos.avoscloud.AVUser;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.peltevan.tswifi.fragment.ChatFargment;
import com.peltevan.tswifi.fragment.IndexFragment;
import com.peltevan.tswifi.fragment.NewsFargment;
import com.peltevan.tswifi.fragment.PersonalFragment;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.views.DisplayUtil;
import com.peltevan.tswifi.views.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements OnClickListener {
	/**
	 * Keys are tab view ids; the same id, turned into a string, is the fragment's tag in the
	 * FragmentManager.
	 */
	private SparseArray<Fragment> tabMap = new SparseArray<Fragment>();
	public FragmentManager fm;
	/**
	 * Id of the tab last shown; replaceFragment updates it, and initData shows this tab at
	 * startup.
	 */
	int cur_id = R.id.tab_item_index;
	private TextView Title;
	// 设置
	SharedPreferences sp_setting;
	private MyApplication application;

	private AVUser user;
	private TextView titleLeft;
	private TextView titleRight;
	private ImageView header;
	private ImageView left;
	private ImageView right;
	public Dialog mDialog;
	private ProgressDialog dialog;

	/**
	 * Holds a single listener; a later call replaces the earlier one.
	 */
	public void setOnMainListener(OnMainListener buttonClickedListener) {
		this.listener = buttonClickedListener;
	}

	public interface OnMainListener {
		public void onMainAction(boolean falg);
	}

	private OnMainListener listener;
	/**
	 * Listeners are called in registration order; one added twice is called twice, and remove
	 * drops a single occurrence.
	 */
	private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

	public void registerMyTouchListener(MyTouchListener listener) {
		myTouchListeners.add(listener);
	}

	public void unRegisterMyTouchListener(MyTouchListener listener) {
		myTouchListeners.remove(listener);
	}

	public interface MyTouchListener {
		public void onTouchEvent(MotionEvent event);
	}

	/**
	 * 分发触摸事件给所有注册了MyTouchListener的接口
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each listener sees the event before the view tree but cannot consume it, since the
		// result always comes from super. A listener must not register or unregister from inside
		// onTouchEvent, because changing the list during this loop throws
		// ConcurrentModificationException.
		for (MyTouchListener listener : myTouchListeners) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which setContentViews calls
		// further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		// enable navigation bar tint
		tintManager.setNavigationBarTintEnabled(true);
		// The translucent status and navigation flags exist only from KitKat on, so older devices
		// keep opaque bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		application = (MyApplication) getApplication();
		MyApplication.getInstance().addActivity(this);
		setContentViews();
		// 初始化图片加载器
		mImageLoader.init(ImageLoaderConfiguration.createDefault(this));
		EMClient.getInstance().groupManager().loadAllGroups();
		EMClient.getInstance().chatManager().loadAllConversations();
		sp_setting = getSharedPreferences("wifi_setting", MODE_PRIVATE);
		sp_setting_editor = sp_setting.edit();
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		// Both keys default to true. If wifi_upgrade is true, a silent update runs. Otherwise, if
		// launch_upgrade is true, the spinner shows and a UI update check runs. With both false,
		// no check runs.
		if (sp_setting.getBoolean("wifi_upgrade", true)) {
			BDAutoUpdateSDK.silenceUpdateAction(this);
		} else {
			if (sp_setting.getBoolean("launch_upgrade", true)) {
				dialog.show();
				BDAutoUpdateSDK.uiUpdateAction(this, new MyUICheckUpdateCallback());
			}
		}
	}

	/**
	 * Closes the spinner that was shown before uiUpdateAction, once the check finishes.
	 */
	private class MyUICheckUpdateCallback implements UICheckUpdateCallback {
		@Override
		public void onCheckComplete() {
			dialog.dismiss();
		}
	}

	private void setContentViews() {
		fm = getSupportFragmentManager();
		setContentView(R.layout.activity_main);
		Title = (TextView) findViewById(R.id.title_name);
		left = (ImageView) findViewById(R.id.title_left);
		right = (ImageView) findViewById(R.id.title_right);
		titleLeft = (TextView) findViewById(R.id.title_left_name);
		titleRight = (TextView) findViewById(R.id.title_right_text);
		header = (ImageView) findViewById(R.id.title_right_header);

		// Opens MyInfoActivity only when both the AVUser and EMClient sessions exist and the
		// AVUser has a username; every other case goes to LoginActivity. The index branch of
		// clickSwitchContent installs an identical listener.
		right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (AVUser.getCurrentUser() == null || EMClient.getInstance().getCurrentUser() == null) {
					inTent(LoginActivity.class, null);
				} else {
					if (AVUser.getCurrentUser().getUsername() != null) {
						inTent(MyInfoActivity.class, null);
					} else {
						inTent(LoginActivity.class, null);
					}
				}

			}
		});
		// Clearing first leaves only the four tabs mapped below; each call creates new fragment
		// instances.
		tabMap.clear();
		maptabToFragment(R.id.tab_item_index, new IndexFragment());
		maptabToFragment(R.id.tab_item_chat, new ChatFargment());
		maptabToFragment(R.id.tab_item_news, new NewsFargment());
		maptabToFragment(R.id.tab_item_person, new PersonalFragment());
		// Runs after the map is filled, because its replaceFragment call looks the fragment up in
		// tabMap.
		initData();

	}

	private void initData() {
		try {
			if (application != null) {
				// The literal string "null" means no address was found, and the label then stays
				// hidden. A null return would throw here and be swallowed by the catch, so
				// replaceFragment below still runs.
				if (!application.getAddress().equals("null")) { // 判断是否从定位中获取到当前地址
					titleLeft.setText("" + application.getAddress());
					titleLeft.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(this, "请开启定位权限！", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		replaceFragment(fm, cur_id);
		// The 18 dp value is converted through DisplayUtil.dip2px and passed to
		// Options.getCircleOptions. The resulting mOptions are used when the title avatar loads in
		// clickSwitchContent.
		int px = DisplayUtil.dip2px(this, 18);
		mOptions = Options.getCircleOptions(px);

	}

	@Override
	public void onClick(View view) {
		clickSwitchContent(view);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		ShareSDK.stopSDK(this);
	}

	// 添加点击事件及显示到map集合
	private void maptabToFragment(int resId, Fragment fragment) {
		View view = findViewById(resId);
		view.setOnClickListener(this);
		view.setSelected(false);
		tabMap.put(resId, fragment);
	}

	/**
	 * Shows the fragment for resId, hides every other tab's fragment in one transaction, and marks
	 * only resId's tab view as selected. If the manager already holds a fragment tagged with
	 * resId, that one is shown instead of the instance in tabMap. Example: switching from index to
	 * chat adds or shows the chat fragment under tag String.valueOf(R.id.tab_item_chat) and hides
	 * the index fragment.
	 */
	public void replaceFragment(FragmentManager fm, int resId) {
		String tag = String.valueOf(resId);
		Bundle bundle = new Bundle();
		bundle.putInt("id", resId);
		FragmentTransaction trans = fm.beginTransaction();
		if (fm.findFragmentByTag(tag) == null) {
			trans.add(R.id.cf_content_fragment, tabMap.get(resId), tag);
		} else {
			trans.show(fm.findFragmentByTag(tag));
		}

		int size = tabMap.size();
		for (int i = 0; i < size; i++) {
			int key = tabMap.keyAt(i);
			String mtag = String.valueOf(key);
			if (key == resId) {
				findViewById(resId).setSelected(true);
			} else {
				findViewById(key).setSelected(false);
				if (fm.findFragmentByTag(mtag) != null) {
					trans.hide(fm.findFragmentByTag(mtag));
				}
			}
		}
		cur_id = resId;
		trans.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The user read here decides, in clickSwitchContent, whether the personal tab shows the
		// avatar or the login text.
		user = AVUser.getCurrentUser();
		// isChat is a one-shot flag that is cleared before switching, so the chat tab is forced
		// once each time the flag is set. This path switches only the fragment and the tab
		// selection; the title bar keeps whatever the last tab click set.
		if (sp_setting.getBoolean("isChat", false)) {
			sp_setting_editor.putBoolean("isChat", false).apply();
			replaceFragment(fm, cur_id = R.id.tab_item_chat);
			Log.e("isChat", "isChat");
		}

	}

	/**
	 * Returns true once a mapped tab is handled, including a click on the already selected tab,
	 * which changes nothing. Returns false for views that are not tabs, and for the news tab while
	 * logged out, which opens LoginActivity instead.
	 */
	private boolean clickSwitchContent(View view) {
		boolean flag = false;
		int id = view.getId();
		if (tabMap.indexOfKey(id) >= 0) {
			if (AVUser.getCurrentUser() == null && id == R.id.tab_item_news) {
				inTent(LoginActivity.class, null);
			} else {
				if (!view.isSelected()) {

					cur_id = id;
					replaceFragment(getSupportFragmentManager(), id);
					// Each branch sets every title-bar view it relies on, because the previous tab
					// may have left them in any state, and reassigns the right icon's click
					// listener where that icon is used.
					if (id == R.id.tab_item_index) {
						Title.setText(getResources().getString(R.string.app_name));
						titleLeft.setVisibility("null".equals(application.getAddress()) ? View.GONE : View.VISIBLE);
						titleLeft.setText(application.getAddress());
						left.setVisibility(View.VISIBLE);
						header.setVisibility(View.GONE);
						right.setVisibility(View.VISIBLE);
						right.setImageResource(R.mipmap.index_user);
						titleRight.setVisibility(View.GONE);
						right.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (AVUser.getCurrentUser() == null || EMClient.getInstance().getCurrentUser() == null) {
									inTent(LoginActivity.class, null);
								} else {
									if (AVUser.getCurrentUser().getUsername() != null) {
										inTent(MyInfoActivity.class, null);
									} else {
										inTent(LoginActivity.class, null);
									}
								}

							}
						});

					} else if (id == R.id.tab_item_chat) {
						Title.setText(getResources().getString(R.string.app_chat));
						titleLeft.setVisibility(View.GONE);
						left.setVisibility(View.GONE);
						header.setVisibility(View.GONE);
						right.setVisibility(View.GONE);
						titleRight.setVisibility(View.GONE);

					} else if (id == R.id.tab_item_news) {
						if (AVUser.getCurrentUser() != null) {
							Title.setText(getResources().getString(R.string.app_news));
							titleLeft.setVisibility(View.GONE);
							header.setVisibility(View.GONE);
							left.setVisibility(View.GONE);
							right.setVisibility(View.VISIBLE);
							right.setImageResource(R.mipmap.search_wihte);
							titleRight.setVisibility(View.GONE);
							right.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									inTent(SearchNewsActivity.class, null);
								}
							});
						}

					} else if (id == R.id.tab_item_person) {
						Title.setText(getResources().getString(R.string.app_personal2));
						right.setVisibility(View.VISIBLE);
						titleLeft.setVisibility(View.GONE);
						left.setVisibility(View.GONE);
						right.setVisibility(View.GONE);
						titleRight.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								inTent(LoginActivity.class, null);
							}
						});
						// With a user loaded in onResume, the avatar appears and tapping it asks
						// to log out. Without one, the right-hand text appears and opens
						// LoginActivity.
						if (user != null) {
							header.setVisibility(View.VISIBLE);
							titleRight.setVisibility(View.GONE);
							header.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									onExit();
								}
							});

							if (user.getAVFile("user_head") != null) {
								Log.e("URL", "---->" + user.getAVFile("user_head").getUrl());
								// Requests a 100x100 thumbnail of the user_head file and displays
								// it with the circular options.
								mImageLoader.displayImage(user.getAVFile("user_head").getThumbnailUrl(true, 100, 100),
										header, mOptions);
							} else {
								mImageLoader.displayImage("https://leancloud.cn/", header, mOptions);
							}

						} else {
							header.setVisibility(View.GONE);
							titleRight.setVisibility(View.VISIBLE);
						}

					}

				}
				flag = true;

			}
		}
		return flag;
	}

	/**
	 * The button labelled "取消" does nothing, and the one labelled "确定" logs out of EMClient. On
	 * success the AVUser session is closed too. On error this activity finishes and LoginActivity
	 * opens, but the AVUser session is left as it is.
	 */
	private void onExit() {
		new AlertDialog.Builder(this).setTitle("确认注销吗？").setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EMClient.getInstance().logout(true, new EMCallBack() {
							@Override
							public void onSuccess() {
								finish();
								AVUser.logOut();
								inTent(LoginActivity.class, null);
							}

							@Override
							public void onError(int i, String s) {
								finish();
								inTent(LoginActivity.class, null);
							}

							@Override
							public void onProgress(int i, String s) {

							}
						});

					}
				}).show();
	}

	/**
	 * Starts the given activity, attaching the bundle's extras only when a bundle is passed.
	 */
	protected void inTent(Class<?> clss, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, clss);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means no such
	 * press yet.
	 */
	private long mExitTime = 0; // 退出程序倒计时
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	public Toast mToast;
	public DisplayImageOptions mOptions;
	SharedPreferences.Editor sp_setting_editor;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With exit_notify on, a press at t=0 shows the toast. A second press before t=2000 ms
		// cancels the toast and exits; a later one shows the toast again and restarts the window.
		// With exit_notify off, the first branch never runs, so a single press exits.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - mExitTime) > 2000 && sp_setting.getBoolean("exit_notify", true)) {
				mToast = Toast.makeText(getApplicationContext(), "再次点击返回键将退出程序！", Toast.LENGTH_SHORT);
				mToast.show();
				mExitTime = System.currentTimeMillis();
			} else {
				if (sp_setting.getBoolean("exit_notify", true)) {
					mToast.cancel();
				}
				MyApplication.getInstance().exit(0);
			}
			// Back presses are always consumed here, so the default finish behaviour never runs.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
