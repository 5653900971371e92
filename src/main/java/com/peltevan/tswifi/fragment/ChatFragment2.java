/*
 * Lists chat groups tied to WiFi networks and opens a group chat when one is tapped. On resume
 * with a logged-in user, initDatas checks the WiFi link. When WiFi is connected, the access
 * point's BSSID is looked up and its first group fills the header, then the groups of the user's
 * followed networks fill the list below; without WiFi only that list loads. The followed networks
 * are kept in objList, which updateGroups reuses to filter the list by the search text, and
 * tapping the header or a row joins that group on a background thread and opens ChatActivity.
 */
package com.peltevan.tswifi.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.peltevan.tswifi.ChatActivity;
import com.peltevan.tswifi.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment2 extends Fragment {
	private SwipeRefreshLayout swipeRefresh;
	private LinearLayout titleBj,autoBj;
	/**
	 * Followed network records, refilled by loadFollowedWifi and read by updateGroups as the
	 * wifi_id filter, so a search only narrows the groups from the last successful load.
	 */
	private List<AVObject> objList = new ArrayList<AVObject>();
	private WifiManager mWifiManager;
	private ImageView groupImage;
	private TextView groupName;
	private AVObject myGroup;
/**
 * Header row for the list, inflated once and re-added at the top each time the rows are rebuilt.
 */
private View view;
private EditText search;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_one2, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the activity, so this must run once the fragment's layout is
		// attached, which holds by onActivityCreated.
		initViews();
	}

	private void initViews() {
		swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.chat_refresh_bj);
		titleBj = (LinearLayout) getActivity().findViewById(R.id.chat_linearLayout1);
		autoBj = (LinearLayout) getActivity().findViewById(R.id.chat_auto_bj);
		groupImage = (ImageView) getActivity().findViewById(R.id.chat_list_image);
		groupName = (TextView)getActivity().findViewById(R.id.chat_list_name);
		mWifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		// attachToRoot is false so the header is not added yet; getGroup and updateGroups add it
		// after clearing autoBj.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_group_title, autoBj,false);
TextView listTitle = (TextView)view.findViewById(R.id.chat_group_list_title);
		listTitle.setText("我关注的群聊");
		search = (EditText)getActivity().findViewById(R.id.chat2_search_edit);
		search.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable edit) {
				// Each edit fires a query; the check in its callback drops answers for text that
				// has since changed.
				updateGroups(edit.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}});
		
		// WiFi is switched on whenever it is found off while the views are set up.
		if(mWifiManager.isWifiEnabled()==false)
		{
			mWifiManager.setWifiEnabled(true);
		}
		
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped at once and the reload runs without it.
				if(swipeRefresh.isRefreshing()){
					swipeRefresh.setRefreshing(false);
					initDatas();
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Every load filters by the current user, so nothing is fetched until someone is logged
		// in.
		if (AVUser.getCurrentUser() != null) {
			initDatas();
		} 
	}

	
	private void updateGroups(final String key)
	{
		AVQuery<AVObject> q = new AVQuery<AVObject>("tswifi_group");
			// Only groups of followed networks are matched, combined with the name filter below;
			// an empty key gives the same set as getGroup.
			q.whereContainedIn("wifi_id", objList);
		AVQuery<AVObject> q2 = new AVQuery<AVObject>("tswifi_group");
		q.whereContains("group_name", key);
		List<AVQuery<AVObject>> queries = new ArrayList<AVQuery<AVObject>>();
		queries.add(q);
		queries.add(q2);
		AVQuery<AVObject> mainQuery = AVQuery.and(queries);
		mainQuery.include("wifi_id");
		mainQuery.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(final List<AVObject> list, AVException e) {
				// Only the answer for the current text is shown; it replaces whatever rows are there.
				if (getActivity() == null || !key.equals(search.getText().toString())) return;
				autoBj.removeAllViewsInLayout();
				autoBj.addView(view);
				if(e==null) {
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							// This local view is a row and shadows the header field of the same
							// name.
							View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_list_content, autoBj,false);
							TextView groupName = (TextView) view.findViewById(R.id.chat_list_name);
							groupName.setText(list.get(i).getString("group_name"));
							ImageView groupImage = (ImageView) view.findViewById(R.id.chat_list_image);
							
							try {
								// Any exception in this chain, such as a group without a network
								// or a network without an image, falls to the catch, which shows
								// the app icon.
								String url = list.get(i).getAVObject("wifi_id").getAVFile("wifi_img").getUrl();
								Picasso.with(getActivity()).load(url).into(groupImage);
							}
							catch(Exception ex){
								ex.printStackTrace();
								Picasso.with(getActivity()).load(R.mipmap.ic_launcher_app).into(groupImage);
							}
							
							
							autoBj.addView(view);
							// The tag holds the row's index into the callback's list, so each
							// click picks its own group.
							view.setTag(i);
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.e("groupid", list.get((Integer) v.getTag()).getString("groupid"));
									addGroupChat(list.get((Integer) v.getTag()));
								}
							});
						}
					}
					// A redraw is requested after the rows are added, even when the list came back
					// empty.
					new Thread(new GameThread()).start();
				}
				else
				{
					e.printStackTrace();
				}
			}
		});
	}
	private void initDatas() {
		// If WiFi is connected but getConnectionInfo returns null, nothing loads on this pass.
		if(isWifiConnected())
		{
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				// The BSSID is the access point's MAC and is matched against wifi_mac.
				String mac =wifiInfo.getBSSID();
				Log.e("Yes", "Yes");
				findWifi(mac);
			}
		}
		else
		{
			findAllMyGroup();
		}
	}

	/**
	 * Looks up the network record by its BSSID. A matching record continues to checkGroup; with no
	 * match, or a failed lookup, only the followed-group list loads.
	 */
	private void findWifi(final String mac)
	{
		// Old rows go and the header is hidden until checkGroup finds a group for this network.
		autoBj.removeAllViewsInLayout();
		titleBj.setVisibility(View.GONE);
		AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_wifi");
		query.whereEqualTo("wifi_mac", mac);
		// Pulls in the owner so checkGroup can test wifi.getAVUser("user_id").
		query.include("user_id");
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(final List<AVObject> avObjects, AVException e) {
				if (e == null) {
					if (avObjects.size() > 0) {
						checkGroup(avObjects.get(0));
					} else {
						findAllMyGroup();
					}
				} else {
					e.printStackTrace();
					findAllMyGroup();
				}
			}
		});
	}



	/**
	 * Fills the header with the first group bound to the current network, then always loads the
	 * followed groups, even if no group matched or the query failed.
	 */
	private void checkGroup(final AVObject wifi)
	{
		AVQuery<AVObject> queryGroup = new AVQuery<AVObject>("tswifi_group");
		queryGroup.whereEqualTo("wifi_id", wifi);
		queryGroup.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(final List<AVObject> list, AVException e) {
				if (getActivity() == null) return;
				if (e == null) {
					if (list.size() > 0) {
						myGroup = list.get(0);
						titleBj.setVisibility(View.VISIBLE);
						groupName.setText(list.get(0).getString("group_name"));
						// The network image is used only when the network has both an owner and an
						// image; otherwise the app icon is shown.
						if(wifi !=null && wifi.getAVUser("user_id")!=null && wifi.getAVFile("wifi_img")!=null) {
							Picasso.with(getActivity()).load(wifi.getAVFile("wifi_img").getUrl()).into(groupImage);
						}
						else
						{
							Picasso.with(getActivity()).load(R.mipmap.ic_launcher_app).into(groupImage);
						}
						// Tapping the header joins the first matched group.
						titleBj.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								addGroupChat(list.get(0));
							}
						});

					}
					findAllMyGroup();
				} else {
					e.printStackTrace();
					findAllMyGroup();
				}
			}

		});
	}
	private void findAllMyGroup() {
		loadFollowedWifi();
	}

	private void loadFollowedWifi() {
AVQuery<AVObject> q = new AVQuery<AVObject>("tswifi_followwifi");
		// Follow records of the current user; include makes mywifi_id return the full network
		// object, not just a pointer.
		q.whereEqualTo("user_id", AVUser.getCurrentUser());
		q.include("mywifi_id");
		q.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list.size() > 0) {
						// objList is cleared only when follows were found, so with zero follows
						// the old list stays and getGroup is not called.
						objList.clear();
						for (AVObject obj : list) {
							objList.add(obj.getAVObject("mywifi_id"));
						}
						getGroup(objList);
					}
				} else {
					e.printStackTrace();
				}

			}

		});
	}
	private void getGroup(List<AVObject> datas)
	{
		AVQuery<AVObject> q = new AVQuery<AVObject>("tswifi_group");
		// For example, with two followed networks, every group whose wifi_id is either of them
		// comes back, each with its network included.
		q.whereContainedIn("wifi_id",datas );
		q.include("wifi_id");
		q.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(final List<AVObject> list, AVException e) {
				if (getActivity() == null) return;
				if(e==null) {
					if(list.size()>0) {
						// An empty result leaves the current rows as they are.
						autoBj.removeAllViewsInLayout();
						autoBj.addView(view);
						for(int i=0;i<list.size();i++) {
							View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_list_content, autoBj,false);
							TextView groupName = (TextView) view.findViewById(R.id.chat_list_name);
							groupName.setText(list.get(i).getString("group_name"));
							ImageView groupImage = (ImageView) view.findViewById(R.id.chat_list_image);

							try {
								String url = list.get(i).getAVObject("wifi_id").getAVFile("wifi_img").getUrl();
								Picasso.with(getActivity()).load(url).into(groupImage);
							}
							catch(Exception ex){
								ex.printStackTrace();
								Picasso.with(getActivity()).load(R.mipmap.ic_launcher_app).into(groupImage);
							}
							autoBj.addView(view);
							view.setTag(i);
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.e("groupid",list.get((Integer)v.getTag()).getString("groupid"));
									addGroupChat(list.get((Integer)v.getTag()));
								}
							});
						}
					}
				}
				else
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Joining is a blocking network call, so it runs on its own thread. The chat screen opens with
	 * chatType 2 and the group id whether or not the join succeeds, unless the screen was left.
	 */
	private void addGroupChat(final AVObject obj)
	{

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Log.e("groupid", obj.getString("groupid"));
					EMClient.getInstance().groupManager().joinGroup(obj.getString("groupid"));
					// The join blocks, so the fragment may have been detached by now; without an
					// activity no chat is opened.
					if (getActivity() == null) return;
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							ChatActivity.class);
					intent.putExtra("chatType", 2);
					intent.putExtra("userId", obj.getString("groupid"));
					startActivity(intent);
				} catch (HyphenateException e) {
					// A failed join still opens the chat below, with the same extras as the
					// success path.
					e.printStackTrace();
					if (getActivity() == null) return;
					Intent intent = new Intent();
					intent.setClass(getActivity(),
							ChatActivity.class);
					intent.putExtra("chatType", 2);
					intent.putExtra("userId", obj.getString("groupid"));
					startActivity(intent);
				}
			}
		});
		thread.start();

	}
// Waits briefly, then asks the group list to redraw.
class GameThread implements Runnable {

	@Override
	public void run() {
		// An interrupt set before the sleep skips the redraw; an interrupt during the sleep
		// restores the flag and still redraws.
		if (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// postInvalidate may be called from this worker thread, unlike invalidate.
			autoBj.postInvalidate();
		}
	}
}





	/**
	 * Returns true only when the WiFi NetworkInfo reports connected; any exception, such as no
	 * activity or no WiFi info, gives false.
	 */
	public boolean isWifiConnected() {
		boolean isWifiConnect = true;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiConnect = wifiNetworkInfo.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
			isWifiConnect = false;
		}
		return isWifiConnect;
	}

}
