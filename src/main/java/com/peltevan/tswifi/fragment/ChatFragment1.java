/*
 * Lists the members of the chat group tied to the Wi-Fi network the phone is on, and filters them
 * by name. Loading is a chain of background queries: the access point's BSSID finds a tswifi_wifi
 * row by wifi_mac, that row finds a tswifi_group by wifi_id, and that group's tswifi_groupmember
 * rows give the users shown. The chain runs on every onResume and on pull-to-refresh, and each
 * query callback that ends the chain stops the refresh spinner. Typing in the search box queries
 * _User by name and keeps only the users found among the group's members, replacing the list.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.OtherInfoActivity;
import com.peltevan.tswifi.R;
import com.peltevan.tswifi.adapters.GroupMemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatFragment1 extends Fragment {
    private ListView listview;
    private SwipeRefreshLayout refresh;
    private GroupMemAdapter adapter;
    private List<String> members=new ArrayList<>();
    /**
     * Users now shown. Each load or search result puts a new list here and hands it to the
     * adapter, so the click listener, which reads this field, indexes the same list the adapter
     * shows.
     */
    private List<AVObject> datas=new ArrayList<>();
    /**
     * Group found by the last load. The search filter uses it to limit results to this group's
     * members.
     */
    private AVObject group;
    private EditText search;
    private WifiManager mWifiManager;
    private ConnectivityManager connectivityManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not applied against a
        // container. The views are looked up later through the activity.
        View view = inflater.inflate(R.layout.chat_one1, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity has its content, because initViews finds views through
        // getActivity() and not through this fragment's own view.
        initViews();
    }

    private void initViews() {
        listview= (ListView) getActivity().findViewById(R.id.chat1_list);
        refresh= (SwipeRefreshLayout) getActivity().findViewById(R.id.chat_group_refresh);
        mWifiManager= (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        search= (EditText) getActivity().findViewById(R.id.chat1_search_edit);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts its own background query. Only the answer for the text still in
                // the box is shown.
                updateUsers(s.toString());
            }
        });

        // Turns Wi-Fi on when it is off, since the list depends on the connected access point. The
        // switch is not awaited, so the first load may still find no Wi-Fi connection.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the chosen user's profile, passing that user's mobilePhoneNumber under the
                // key username.
                if (null != view) {
                    Intent intent=new Intent();
                    intent.setClass(getActivity(), OtherInfoActivity.class);
                    intent.putExtra("username",datas.get(position).getString("mobilePhoneNumber"));
                    startActivity(intent);
                }
            }
        });


        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a logged-in user, no load starts and the spinner stops at once.
                if (AVUser.getCurrentUser() != null) {
                    initDatas();
                } else {
                    if(refresh.isRefreshing()){
                        refresh.setRefreshing(false);
                    }
                }
            }
        });
        // The adapter starts with the initial empty list. Later loads give it new lists through
        // refresh.
        adapter=new GroupMemAdapter(getActivity(),datas);
        listview.setAdapter(adapter);

    }

    /**
     * Matches users whose user_name contains the typed text. On an error or with no match nothing
     * happens, so the list keeps its previous rows.
     */
    private void updateUsers(final String s) {
        AVQuery<AVObject> query = new AVQuery<>("_User");
        query.whereContains("user_name", s);
        query.include("user_id");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if(e==null){
                    if(list.size()>0){
                        getfriends(list, s);
                    }
                }

            }
        });
    }

    /**
     * Keeps only those matched users who are members of the current group. group is assigned only
     * in checkGroup. An error yields an empty list. An answer for a text no longer in the box is
     * dropped.
     */
    private void getfriends(List<AVObject> list, final String s) {
        AVQuery<AVObject> query1 = new AVQuery<>("tswifi_groupmember");
        query1.whereEqualTo("group_id",group);
        AVQuery<AVObject> query2 = new AVQuery<>("tswifi_groupmember");
        query2.whereContainedIn("user_id",list);

        // Joins both conditions with AND: membership rows of the current group whose user_id is
        // one of the matched users.
        AVQuery<AVObject> query3 = AVQuery.and(Arrays.asList(query1, query2));
        query3.include("user_id");
        query3.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (!s.equals(search.getText().toString())) return;
                datas = new ArrayList<>();
                if(e==null){
                    if(list.size()>0){
                        for (AVObject object:list){
                            // Each membership row becomes its user, which include("user_id")
                            // fetched along with the row.
                            datas.add(object.getAVUser("user_id"));
                        }
                    }
                }else{
                    e.printStackTrace();
                }
                adapter.refresh(datas);
            }
        });


    }

    private void initDatas() {
        // Empties the list before the chain starts, so the screen stays empty while queries run
        // and after a chain that finds nothing.
        datas=new ArrayList<>();
        adapter.refresh(datas);
        if (isWifiConnected()) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // The BSSID, the access point's MAC address, is the key looked up in tswifi_wifi.
                // A null connection info ends the load without stopping the spinner.
                findWifi(wifiInfo.getBSSID());
            }
        } else {
            Log.e("wifi", "no");
            if (refresh.isRefreshing()) {
                refresh.setRefreshing(false);
            }
        }
    }
    public boolean isWifiConnected() {
        try {
            connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Needs both a connected Wi-Fi network and an available active network. Any exception
            // counts as not connected.
            if (mWiFiNetworkInfo.isConnected() && mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                // wifi网络可用
                return true;
            } else {
                // wifi网络不可用
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    private void findWifi(String bssid) {
        AVQuery<AVObject> query = new AVQuery<>("tswifi_wifi");
        query.whereEqualTo("wifi_mac", bssid);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        // When several Wi-Fi rows share the BSSID, only the first is used.
                        checkGroup(list.get(0));
                    } else {
                        if(refresh.isRefreshing()){
                            refresh.setRefreshing(false);
                        }
                    }
                } else {
                    if(refresh.isRefreshing()){
                        refresh.setRefreshing(false);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkGroup(AVObject wifi) {
        AVQuery<AVObject> query = new AVQuery<>("tswifi_group");
        query.whereEqualTo("wifi_id", wifi);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        // The first group for this Wi-Fi becomes the group that the search filter
                        // works within.
                        group=list.get(0);
                        getMembers(group);
                    } else {
                        if(refresh.isRefreshing()){
                            refresh.setRefreshing(false);
                        }
                    }
                } else {
                    e.printStackTrace();
                    if(refresh.isRefreshing()){
                        refresh.setRefreshing(false);
                    }
                }
            }
        });
    }
    private void getMembers(AVObject group) {
        AVQuery<AVObject> query = new AVQuery<>("tswifi_groupmember");
        query.whereEqualTo("group_id",group);
        query.include("user_id");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // A failed query still replaces the list with an empty one and stops the spinner.
                datas = new ArrayList<>();
                if(e==null){
                    if(list.size()>0){
                        for (AVObject object:list){
                            datas.add(object.getAVUser("user_id"));
                        }
                    }
                }else{
                    e.printStackTrace();
                }
                if(refresh.isRefreshing()){
                    refresh.setRefreshing(false);
                }
                adapter.refresh(datas);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen returns, so the list follows the Wi-Fi network the phone is
        // on now.
        initDatas();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
