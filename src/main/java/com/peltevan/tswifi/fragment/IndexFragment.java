/*
 * Builds a list of nearby wifi networks, marks the ones found in a cloud wifi table, and shows the
 * registered network the device is connected to in a header panel. At startup one thread pings
 * MyKeys.PING and another waits 3000 ms, and each posts message 0 to hander. When the ping has set
 * isAvble, hander reads the scan results and starts an asynchronous chain: isTsWifi, initAll,
 * loadAround, commitWifi, getFollowWifi, comperaWifi, toLoading. comperaWifi writes flags into
 * each matched ScanResult's frequency and capabilities and fills jsonArray and jsonNum by scan
 * index, and toLoading reads them to draw rows and route taps. Connectivity broadcasts and
 * pull-to-refresh run the scan again.
 */
package com.peltevan.tswifi.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.HeartsBeatyActivity;
import com.peltevan.tswifi.LockActivity;
import com.peltevan.tswifi.OtherInfoActivity;
import com.peltevan.tswifi.R;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;
import com.peltevan.tswifi.untils.MyApplication;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexFragment extends Fragment {

	/**
	 * Header view of the nearby list, inflated once in initViews and added back to autoBj at the
	 * start of every toLoading pass.
	 */
	private View view;
	private TextView titleContent;
	private LinearLayout bjFirst, autoBj;
	private TextView wifiName, lookPwd;
	private ProgressBar bar;

	private WifiManager mWifiManager;
	/**
	 * Latest scan results. comperaWifi overwrites frequency with 1 or 2 and capabilities with a
	 * stored name, so matched entries no longer carry radio data. Real frequencies are in MHz, so
	 * the values 1 and 2 do not clash with them.
	 */
	private List<ScanResult> mWifiList;
	private List<AVObject> avObect;
	private ConnectivityManager connectivityManager;
	/**
	 * Set by pingIpAddress and cleared by toJson; hander reads it to choose between the query
	 * chain and the offline list.
	 */
	private boolean isAvble = false;
	private boolean isManager = false;
	/**
	 * Cloud record of the connected network, set by isTsWifi and passed on to HeartsBeatyActivity
	 * when present.
	 */
	private AVObject Mywifi = null;
	private boolean isTs = false;
	private String psd, myMac = "";// 密码，以及当前连接wifi的Mac
	/**
	 * jsonArray and jsonNum are indexed like mWifiList: entry k holds the image URL and the owner
	 * username for scan result k, written by comperaWifi.
	 */
	private JSONArray jsonArray = new JSONArray();
	private JSONArray jsonNum = new JSONArray();
	private List<String> macString = new ArrayList<String>();
	private List<AVObject> attendsWifi = new ArrayList<AVObject>();// 关注或登录或管理的wifi
	private MyApplication appAppliction;
	/**
	 * Lets toLoading trigger at most one extra silent refresh, after the first online pass.
	 */
	private boolean isFisrtLoder = true;
	/**
	 * Time of the last accepted row tap; any tap within 3000 ms of it is ignored.
	 */
	private long mExitTime = 0L;

	private SwipeRefreshLayout refreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This local shadows the field; the field view later holds the list header, not this
		// layout.
		View view = inflater.inflate(R.layout.index, container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initViews finds views through getActivity(), so it runs here, once the activity's layout
		// and this fragment's view exist.
		super.onActivityCreated(savedInstanceState);
		/**
		 * 初始化视图并开始扫描附近wifi
		 */
		initViews();
	}

	/**
	 * 确定当前连接wifi为天商wifi还是其他wifi并根据地址和状态以及类型
	 * 
	 * @param mCurrentAddress
	 * @return
	 */
	private boolean isTsWifi(final String mCurrentAddress) {
		// The lookup finishes in the background, so the value returned is whatever isTs held
		// before this call; the result is acted on inside done() through initAll. Cached results
		// younger than the 1800 max age are used before the network.
		AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
		query.whereEqualTo("wifi_mac", mCurrentAddress);
		query.include("user_id");
		query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.setMaxCacheAge(1800L);
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				// done() can arrive after the fragment is detached; without this check the
				// getActivity() calls below would fail.
				if (getActivity() == null) return;
				if (e == null) {
					if (list.size() > 0) {
						// Only the first matching record is used when several rows share a MAC.
						psd = list.get(0).getString("wifi_pwd");
						myMac = list.get(0).getString("wifi_mac");
						Mywifi = list.get(0);
						isTs = true;
					} else {
						isTs = false;
					}
					initAll(isTs);
				} else {
					e.printStackTrace();
					// toJson treats a message that is not JSON as a network failure and rebuilds
					// the list offline; initAll is not called on this path.
					toJson(e.getMessage());
					isTs = false;
				}
			}

		});
		return isTs;
	}

	/**
	 * 根据当前wifi是否为天商wifi初始化顶部信息
	 * 
	 * @param isTs
	 */
	private void initAll(boolean isTs) {
		// Hides the header unless the connected network is registered and its wifi_state is "1";
		// in that case it fills the name and image and wires the password button. Every path ends
		// in loadAround, so the nearby list is built either way.
		bjFirst = (LinearLayout) getActivity().findViewById(R.id.linearLayout1);
		if (!isTs) {
			bjFirst.setVisibility(View.GONE);
		} else {
			if ("1".equals(Mywifi.getString("wifi_state"))) {
				final String wifiNameString = Mywifi.getString("wifi_name");
				bjFirst.setVisibility(View.VISIBLE);
				lookPwd = (TextView) getActivity().findViewById(R.id.index_list_right_txt);
				wifiName = (TextView) getActivity().findViewById(R.id.index_list_wifi_name);
				wifiName.setText(wifiNameString);

				ImageView Images = (ImageView) getActivity().findViewById(R.id.index_list_images);
				if (Mywifi.getAVFile("wifi_img") != null) {
					// Picasso loads the stored file URL into the header image; without a file the
					// launcher icon is shown.
					Picasso.with(getActivity()).load(Mywifi.getAVFile("wifi_img").getUrl()).into(Images);
				} else {
					Picasso.with(getActivity()).load(R.mipmap.ic_launcher_app).into(Images);
				}

				lookPwd.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (AVUser.getCurrentUser() != null) {
							// The progress bar stays visible until the response handler in
							// commitAdmin hides it, on success or on failure.
							bar.setVisibility(View.VISIBLE);
							commitAdmin(Mywifi.getObjectId());
						} else {
							Toast.makeText(getActivity(), "未登录!", Toast.LENGTH_SHORT).show();
						}

					}
				});
			} else {
				bjFirst.setVisibility(View.GONE);
			}
		}
		loadAround();
	}

	/**
	 * 查看密码验证从而查找密码
	 * 
	 * @param wifiId
	 */
	private void commitAdmin(String wifiId) {
		// Posts the user id, the wifi id and type "a" to MyKeys.LOOKPSD; on status 200 the
		// server's data string is shown as a toast. A response without "data" only logs the
		// JSONException.
		RequestParams param = new RequestParams();
		param.put("user_id", AVUser.getCurrentUser().getObjectId());
		param.put("wifi_id", wifiId);
		param.put("type", "a");
		HttpClientHelper.post(getActivity(), MyKeys.LOOKPSD, param, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// This path does not check getActivity(); it only hides the bar.
				bar.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (getActivity() == null) return;
				String datas = null;
				// 响应中含有wifi密码，只记录状态码
				Log.e("API", "----->" + statusCode);
				if (statusCode == 200) {
					try {
						datas = response.getString("data");
						Toast.makeText(getActivity(), datas, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				bar.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * 对于返回错误信息进行转义
	 * 
	 * @param json
	 */
	public void toJson(String json) {

		// Expects a JSON message with an error field, so {"error":"x"} shows x. A null message
		// shows an empty toast, and any parse failure switches the screen to its offline state and
		// shows a network error text.
		String result = "";
		if (json != null) {
			try {
				if (!json.equals("")) {
					JSONObject object = new JSONObject(json);
					result = object.getString("error");
				}
			} catch (Exception e) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				bjFirst.setVisibility(View.GONE);
				// toLoading runs before isAvble is cleared, so its toast and its first-load
				// refresh check still see the earlier value.
				toLoading();
				isAvble = false;
				result = "手机网络错误，请检查网络!";
				e.printStackTrace();
			}

		}
		Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 实现转场
	 * 
	 * @param cls
	 * @param b
	 */
	protected void inTent(Class<?> cls, Bundle b) {
		// Starts cls from the host activity and copies b's extras when b is non-null.
		Intent mIntent = new Intent();
		mIntent.setClass(getActivity(), cls);

		if (b != null) {
			mIntent.putExtras(b);
		}

		startActivity(mIntent);
	}

	/**
	 * 获取本地Mac地址，昵称，天商Mac
	 */
	private void initDatas() {
		// isManager runs in the background on its own and does not gate the rest. With wifi
		// connected, the chain starts at isTsWifi using the access point's BSSID; otherwise the
		// header is hidden and nearby networks are queried directly.
		isManager();

		if (isWifiConnected()) {
			Log.e("有WIFI", "是的");
			WifiInfo info = mWifiManager.getConnectionInfo();
			myMac = info.getBSSID();
			isTsWifi(myMac);
		} else {
			Log.e("没有WIFI", "是的");
			bjFirst.setVisibility(View.GONE);
			loadAround();
		}
	}

	/**
	 * 查询附近wifi
	 */
	private void loadAround() {
		// Does nothing when no scan has been read yet; otherwise it collects every scan BSSID and
		// sends the list to commitWifi.
		if (mWifiList != null) {
			for (ScanResult info : mWifiList) {
				macString.add(info.BSSID);
			}
			commitWifi(macString);
		}
	}

	/**
	 * 附近wifi中状态为可用
	 * 
	 * @param macString
	 */
	private void commitWifi(List<String> macString) {
		// An empty MAC list skips the query and draws the rows from the scan alone. On a query
		// error or a null list, toLoading runs without the registered-network data.
		if (!isWifiConnected()) {
			bjFirst.setVisibility(View.GONE);
		}
		if (macString.size() > 0) {
			AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
			// whereContainedIn matches records whose wifi_mac equals any collected BSSID; include
			// loads each record's owner user so comperaWifi can read the username.
			query.whereContainedIn("wifi_mac", macString);
			query.include("user_id");
			query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
			query.setMaxCacheAge(1800L);
			query.findInBackground(new FindCallback<AVObject>() {

				@Override
				public void done(List<AVObject> list, AVException e) {
					if (getActivity() == null) return;
					if (e == null) {
						if (list != null) {
							avObect = list;
							Log.e("commitWifi", "---->" + avObect.size());
							getFollowWifi(avObect);
						} else {
							toLoading();
						}
					} else {
						e.printStackTrace();
						Log.d("IndexFragment", "no");
						toLoading();
					}
				}
			});
		} else {
			toLoading();
		}
	}

	/**
	 * 得到关注wifi
	 * 
	 * @param list
	 */
	private void getFollowWifi(final List<AVObject> list) {
		// AVQuery.and joins two conditions: follow rows that point at one of the found wifi
		// records, and that belong to the current user. comperaWifi runs after the callback
		// whether or not the query fails.
		AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_followwifi");
		query.whereContainedIn("mywifi_id", list);
		AVQuery<AVObject> query2 = new AVQuery<AVObject>("tswifi_followwifi");
		query2.whereEqualTo("user_id", AVUser.getCurrentUser());
		List<AVQuery<AVObject>> queries = Arrays.asList(query, query2);
		AVQuery<AVObject> query3 = AVQuery.and(queries);
		query3.include("mywifi_id");
		query3.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query3.setMaxCacheAge(1800L);
		query3.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> datas, AVException e) {
				if (getActivity() == null) return;
				if (e == null) {
					if (datas != null) {
						for (AVObject obj : datas) {
							// attendsWifi collects the followed wifi records; toLoading compares
							// their wifi_mac with each scan BSSID to add the like icon.
							attendsWifi.add(obj.getAVObject("mywifi_id"));
							// wifiName is set only when initAll showed the header, so the like
							// icon goes on the header only for a followed, connected network.
							if (!myMac.equals("") && wifiName != null) {
								try {
									if (myMac.equals(obj.getAVObject("mywifi_id").getString("wifi_mac"))) {
										Drawable drawable = getResources().getDrawable(R.mipmap.index_like);
										drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
										wifiName.setCompoundDrawables(null, null, drawable, null);
									}
								} catch (Resources.NotFoundException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				} else {
					e.printStackTrace();
				}
				comperaWifi(list);
			}
		});
	}

	/**
	 * 更新页面数据，全状态显示
	 */
	private void toLoading() {
		// Rebuilds autoBj from scratch: the header first, then one row per scan result in scan
		// order, so row index i, the row's tags and entry i of jsonArray and jsonNum line up. Only
		// Resources.NotFoundException is caught here.
		if (!isAvble) {
			Toast.makeText(getActivity(), "网络不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
		}
		try {
			autoBj.removeAllViewsInLayout();
			autoBj.addView(view);
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			for (int i = 0; i < mWifiList.size(); i++) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.index_list_around, autoBj, false);
				RelativeLayout bj = (RelativeLayout) view.findViewById(R.id.index_unlocked_bj);
				ImageView lock = (ImageView) view.findViewById(R.id.index_list_right_unlock);
				TextView title = (TextView) view.findViewById(R.id.index_list_name);
				title.setText(mWifiList.get(i).SSID);

				TextView title2 = (TextView) view.findViewById(R.id.index_list_right);

				ImageView image = (ImageView) view.findViewById(R.id.index_list_content_image);
				if (jsonArray != null) {
					String url = "";
					try {
						// When comperaWifi was skipped, jsonArray may have no entry i;
						// getJSONObject then throws and the row keeps its layout's default image.
						// The text "url" is the default comperaWifi writes when no stored image
						// exists.
						url = jsonArray.getJSONObject(i).getString("image");
						if (!url.equals("url")) {
							Picasso.with(getActivity()).load(jsonArray.getJSONObject(i).getString("image")).into(image);
						} else {
							Picasso.with(getActivity()).load(R.mipmap.ic_launcher_app).into(image);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				/**
				 * 判断是否显示关注
				 */
				if (attendsWifi != null) {
					for (AVObject object : attendsWifi) {
						if (object.getString("wifi_mac").equals(mWifiList.get(i).BSSID)) {
							Drawable drawable = getResources().getDrawable(R.mipmap.index_like);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							title.setCompoundDrawables(null, null, drawable, null);
						}
					}
				}

				autoBj.addView(view);

				// Tag记录列表位置，点击时据此取对应的Wifi
				image.setTag(i);
				bj.setTag(i);

				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Image taps act only on registered rows (frequency 1) and open
						// OtherInfoActivity with the owner username from jsonNum at the row index.
						if (mWifiList.get((Integer) v.getTag()).frequency == 1) {
							if (jsonNum != null) {
								try {
									String num = jsonNum.getJSONObject((Integer) v.getTag()).getString("num");
									Intent intent = new Intent();
									intent.setClass(getActivity(), OtherInfoActivity.class);
									intent.putExtra("username", num);// 【此处用用户名代替用户手机】
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Intent intent = new Intent();
								intent.setClass(getActivity(), LockActivity.class);
								intent.putExtra("SSID", mWifiList.get((Integer) v.getTag()).SSID);
								intent.putExtra("WIFI_SSID", mWifiList.get((Integer) v.getTag()).BSSID);
								startActivity(intent);
							}
						}
					}
				});

				// calculateSignalLevel with 3 levels returns 0 to 2: the strongest bucket, 2,
				// shows index_wifi3 and bucket 0 shows index_wifi1.
				if (WifiManager.calculateSignalLevel(mWifiList.get(i).level, 3) == 2) {
					Drawable drawable = getResources().getDrawable(R.mipmap.index_wifi3);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					title2.setCompoundDrawables(null, null, drawable, null);
				} else if (WifiManager.calculateSignalLevel(mWifiList.get(i).level, 3) == 1) {
					Drawable drawable = getResources().getDrawable(R.mipmap.index_wifi2);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					title2.setCompoundDrawables(null, null, drawable, null);
				} else if (WifiManager.calculateSignalLevel(mWifiList.get(i).level, 3) == 0) {
					Drawable drawable = getResources().getDrawable(R.mipmap.index_wifi1);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					title2.setCompoundDrawables(null, null, drawable, null);
				}

				// Rows with frequency 1 show the stored name (held in capabilities) and a lock
				// icon. Rows with frequency 2 are already added but skip the tap listener and the
				// first-load check below.
				if (mWifiList.get(i).frequency == 1) {
					title2.setText("已解锁");
					lock.setImageDrawable(getResources().getDrawable(R.mipmap.index_lock));
					title.setText(mWifiList.get(i).capabilities);

				} else if (mWifiList.get(i).frequency == 2) {
					continue;
				}

				bj.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With mExitTime at 8000, a tap at 10000 is ignored because 2000 is not
						// over 3000; a tap at 11500 passes and resets mExitTime. The first tap
						// always passes because mExitTime starts at 0.
						if ((System.currentTimeMillis() - mExitTime) > 3000) {
							mExitTime = System.currentTimeMillis();
							if (AVUser.getCurrentUser() != null) {
								// Unregistered networks go to LockActivity with NoTs "0";
								// registered ones are checked by getState before anything opens.
								if (mWifiList.get((Integer) v.getTag()).frequency != 1) {
									Intent intent = new Intent();
									intent.setClass(getActivity(), LockActivity.class);
									intent.putExtra("SSID", mWifiList.get(((Integer) v.getTag())).SSID);
									intent.putExtra("WIFI_SSID", mWifiList.get(((Integer) v.getTag())).BSSID);
									intent.putExtra("NoTs", "0");
									startActivity(intent);
								} else {
									getState(v, mWifiList.get((Integer) v.getTag()).BSSID);
								}
							} else {
								Toast.makeText(getActivity(), "未登录!", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				// This sits inside the row loop, so it fires on the first row that reaches it; the
				// flag limits it to one silent refresh.
				if (isFisrtLoder && isAvble) {
					refresh(false);
					isFisrtLoder = false;
				}

			}

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		Log.e("initDatas", "one");
	}

	/**
	 * 判断wifi的状态是否可用状态
	 * 
	 * @param v
	 * @param wifiMac
	 */
	private void getState(final View v, String wifiMac) {
		// Looks up the record for the tapped MAC. A wifi_share of "1" shows a refusal toast; any
		// other value opens HeartsBeatyActivity with the record, Mywifi if known, the row's SSID
		// and BSSID, and NoTs "1". v's tag gives the row index, and an empty result does nothing.
		AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
		query.whereEqualTo("wifi_mac", wifiMac);
		query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.setMaxCacheAge(1800L);
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				if (getActivity() == null) return;
				if (e == null) {
					if (list != null && list.size() > 0) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), HeartsBeatyActivity.class);
						String share = list.get(0).getString("wifi_share");
						Log.e("state", list.size() + "<----");
						if (share.equals("1")) {
							Toast.makeText(getActivity(), "禁止连接！", Toast.LENGTH_SHORT).show();
						} else {
							intent.putExtra("public", list.get(0));
							if (Mywifi != null) {
								intent.putExtra("wifi", Mywifi);
							}
							intent.putExtra("SSID", mWifiList.get((Integer) v.getTag()).SSID);
							intent.putExtra("WIFI_SSID", mWifiList.get((Integer) v.getTag()).BSSID);
							intent.putExtra("NoTs", "1");
							startActivity(intent);
						}
					}
				} else {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 与附近的wifi对比是否为天商wifi
	 * 
	 * @param avObect
	 */
	private void comperaWifi(List<AVObject> avObect) {
		// For each scan index k, default entries are written first so both arrays have entry k,
		// then every fetched record with the same MAC overrides them. Example: with scans A and B
		// and one record for B with wifi_state "1", an image and owner x, jsonArray becomes
		// [{image:url},{image:file URL}], jsonNum entry 1 holds x, and B gets frequency 1. A
		// matching record with another state sets frequency 2.
		if (avObect.size() > 0) {
			for (int k = 0; k < mWifiList.size(); k++) {
				JSONObject json = new JSONObject();
				JSONObject Num = new JSONObject();
				try {
					json.put("image", "url");
					Num.put("num", "123456");
					jsonArray.put(k, json);
					jsonNum.put(k, Num);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				for (int i = 0; i < avObect.size(); i++) {

					if (mWifiList.get(k).BSSID.equals(avObect.get(i).getString("wifi_mac"))) {
						if ("1".equals(avObect.get(i).getString("wifi_state"))) {
							// toLoading and the tap listeners read this flag and name from the
							// ScanResult.
							mWifiList.get(k).frequency = 1;
							mWifiList.get(k).capabilities = avObect.get(i).getString("wifi_name");

							if (avObect.get(i).getAVUser("user_id") != null) {
								JSONObject json1 = new JSONObject();
								JSONObject json2 = new JSONObject();
								try {
									Log.e("H3c", "wifiState1");
									if (avObect.get(i).getAVFile("wifi_img") != null) {
										Log.e("H3c", "wifiState2");
										json1.put("image", avObect.get(i).getAVFile("wifi_img").getUrl());
										jsonArray.put(k, json1);
									}
									if (avObect.get(i).getAVUser("user_id") != null) {
										json2.put("num", avObect.get(i).getAVUser("user_id").getUsername());
										jsonNum.put(k, json2);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else {
							mWifiList.get(k).frequency = 2;
						}

					}
				}
			}
		}
		toLoading();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made by registerReceiver in initViews.
		getActivity().unregisterReceiver(wifiReceiver);
	}

	/**
	 * Registers the broadcast receiver, finds views in the activity layout, and starts two paths
	 * that each post message 0: a ping of MyKeys.PING and refresh(true). The ping thread sets
	 * isAvble before it posts, so if the 3000 ms wait in refresh ends first, hander sees the old
	 * isAvble.
	 */
	private void initViews() {
		registerReceiver();

		bjFirst = (LinearLayout) getActivity().findViewById(R.id.linearLayout1);
		autoBj = (LinearLayout) getActivity().findViewById(R.id.index_auto_bj);
		view = LayoutInflater.from(getActivity()).inflate(R.layout.index_list_item, autoBj, false);
		titleContent = (TextView) view.findViewById(R.id.index_list_title);
		titleContent.setText(getActivity().getResources().getString(R.string.index_around_wifi));
		bar = (ProgressBar) getActivity().findViewById(R.id.progress_bar);

		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.index_refresh_bj);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The swipe spinner stops at once; the loading dialog from refresh(true) shows
				// progress instead.
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
					refresh(true);
				}
			}
		});

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					pingIpAddress(MyKeys.PING);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 0;
				hander.sendMessage(msg);
			}
		});
		thread.start();
		refresh(true);
	}

	/**
	 * Turns the wifi radio on if it is off and optionally shows the loading dialog. After a 3000
	 * ms wait on a worker thread it posts message 0, so the scan is read on the main thread.
	 */
	private void refresh(boolean isData) {
		mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		if (isData) {
			showRoundProcessDialog(getActivity(), R.layout.loading_process_dialog_anim);
		}

		if (mWifiManager.isWifiEnabled() == false) {
			mWifiManager.setWifiEnabled(true);
		}

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 0;
				hander.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Created without a Looper on the fragment's thread, so messages from the worker threads are
	 * handled on the main thread, where views can change. For message 0 it reads the scan; when
	 * online it runs initDatas, and when offline it closes the dialog and draws the plain scan
	 * list.
	 */
	private Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return;
			switch (msg.what) {
			case 0:
				mWifiList = mWifiManager.getScanResults();
				if (isAvble) {
					initDatas();
				} else {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
					bjFirst.setVisibility(View.GONE);
					toLoading();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A new dialog replaces it on each showRoundProcessDialog call; toLoading, toJson and hander
	 * dismiss it.
	 */
	public Dialog mDialog;

	/**
	 * The key listener consumes HOME and SEARCH and passes other keys on. setContentView comes
	 * after show() because AlertDialog installs its own layout when first shown, which would
	 * replace earlier content.
	 */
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

	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			// The filter registers three actions, but only connectivity changes trigger a silent
			// refresh.
			if (broadcastAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				refresh(false);
				Log.e("refresh", "change");
			}
		}
	};

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(wifiReceiver, intentFilter);
	}

	/**
	 * Returns true only when the wifi network is connected and an active, available network
	 * exists; any exception gives false.
	 */
	public boolean isWifiConnected() {
		boolean flag = false;
		NetworkInfo wifiNetworkInfo;
		try {
			connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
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
	 * 判断是否为管理员
	 * 
	 * @return
	 */
	private boolean isManager() {
		// The query runs in the background, so the return value is isManager as it stood before
		// this call. For the current user's first group-manager row with state "1", the group's
		// wifi record goes to updateWifi. When no user is logged in, nothing is queried.
		if (AVUser.getCurrentUser() != null) {
			AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_groupmanager");
			query.whereEqualTo("user_id", AVUser.getCurrentUser());
			query.whereEqualTo("state", "1");
			query.include("group_id");
			query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
			query.setMaxCacheAge(1800L);
			query.findInBackground(new FindCallback<AVObject>() {

				@Override
				public void done(List<AVObject> list, AVException e) {
					if (e == null) {
						if (list.size() > 0) {
							if (list.get(0).getAVObject("group_id").getAVObject("wifi_id") != null) {
								updateWifi(list.get(0).getAVObject("group_id").getAVObject("wifi_id"));
							}
						} else {
							isManager = false;
						}
					} else {
						e.printStackTrace();
						isManager = false;
					}
				}

			});
		}
		return isManager;
	}

	/**
	 * 将该群的wifi归属到当前群管理员
	 * 
	 * @param avObject
	 */
	private void updateWifi(AVObject avObject) {

		// Fetches the wifi record by objectId and saves it with user_id set to the current user;
		// only the first result is changed.
		AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
		query.whereEqualTo("objectId", avObject.getObjectId());
		query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.setMaxCacheAge(1800L);
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						list.get(0).put("user_id", AVUser.getCurrentUser());
						list.get(0).saveInBackground();
					}
				} else {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs the system ping binary and blocks on waitFor, which is why it is called from a worker
	 * thread. Exit status 0 sets isAvble to true, a nonzero status leaves isAvble as it was, and
	 * an exception clears it.
	 */
	private boolean pingIpAddress(String ipAddress) {
		try {
			// -c 发送的次数，-w 超时的时间
			Process process = Runtime.getRuntime().exec("/system/bin/ping -c 2 -w 100 " + ipAddress);
			int status = process.waitFor();
			if (status == 0) {
				return isAvble = true;
			}
		} catch (Exception e) {
			isAvble = false;
			e.printStackTrace();
		}
		return isAvble;
	}
}
