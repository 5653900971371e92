/*
 * Builds the list of conversations on each resume and whenever the tab is shown again. initDatas
 * sorts all local Hyphenate conversations by last message time, newest first, and records that
 * order. It adds fixed rows for the invitation and manager-review accounts. Single chat usernames
 * then go to a _User query and group ids to a tswifi_group query. Each callback adds rows to the
 * map, and show redraws in conversation order, leaving out conversations with no row. A tap opens
 * InviteActivity, RequestSuccessActivity with the last message's data attribute, or ChatActivity.
 */
package com.peltevan.tswifi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.peltevan.tswifi.ChatActivity;
import com.peltevan.tswifi.InviteActivity;
import com.peltevan.tswifi.R;
import com.peltevan.tswifi.RequestSuccessActivity;
import com.peltevan.tswifi.adapters.NewsSeatchAdapter;
import com.peltevan.tswifi.untils.BeanSearch;
import com.peltevan.tswifi.untils.Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * News tab: the user's conversations, most recent first, as BeanSearch rows built the way
 * SearchNewsActivity builds them. The backend's invitation and manager-decision accounts get
 * rows of their own titles.
 */
public class NewsFargment extends Fragment {
    private ListView listview;
    private NewsSeatchAdapter adapter;
    /**
     * Replaced by each show; the click listener reads the current list, so positions match what
     * the adapter shows.
     */
    private List<BeanSearch> datas = new ArrayList<>();
    // Conversation ids, most recent first, and the rows found for them so far.
    private List<String> order = new ArrayList<>();
    private Map<String, BeanSearch> rows = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_fragment, container, false);
        listview = (ListView) view.findViewById(R.id.news_list);
        listview.setEmptyView(view.findViewById(R.id.news_empty));
        adapter = new NewsSeatchAdapter(getActivity(), datas);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRow(datas.get(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initDatas();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initDatas();
        }
    }

    private void openRow(BeanSearch row) {
        String username = row.getUsername();
        Intent intent = new Intent();
        // The two fixed accounts open their own screens with a username extra; every other row
        // opens a chat.
        if (username.equals(Constant.NEW_FRIENDS_USERNAME)) {
            intent.setClass(getActivity(), InviteActivity.class);
        } else if (username.equals(Constant.GROUP_USERNAME)) {
            intent.setClass(getActivity(), RequestSuccessActivity.class);
            EMMessage last = EMClient.getInstance().chatManager().getConversation(username).getLastMessage();
            // Passes the "data" attribute of the latest message in that conversation, or "" when
            // there is none.
            intent.putExtra("data", last == null ? "" : last.getStringAttribute("data", ""));
        } else {
            intent.setClass(getActivity(), ChatActivity.class);
            // Only rows built from the group query have type 2; otherwise chatType is left out and
            // ChatActivity defaults to a single chat.
            if (row.getType() == 2) {
                intent.putExtra("chatType", 2);
            }
            intent.putExtra("userId", username);
            startActivity(intent);
            // Returns early because the chat intent carries userId rather than the username extra
            // set below.
            return;
        }
        intent.putExtra("username", username);
        startActivity(intent);
    }

    private void initDatas() {
        // Nothing loads until both an AVUser and an EMClient user are logged in; the list keeps
        // its previous rows.
        if (AVUser.getCurrentUser() == null || EMClient.getInstance().getCurrentUser() == null) {
            return;
        }
        List<EMConversation> conversations = new ArrayList<>(EMClient.getInstance().chatManager().getAllConversations().values());
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                // Comparing b before a sorts newest first. For example, last times 500 and 900 put
                // the 900 conversation on top, and conversations with no messages count as 0 and
                // sink to the end.
                return Long.compare(lastTime(b), lastTime(a));
            }
        });
        // Each load starts a new order and a new map instead of clearing the old ones.
        order = new ArrayList<>();
        rows = new HashMap<>();
        List<String> chat = new ArrayList<>();
        List<String> groupchat = new ArrayList<>();
        for (EMConversation conversation : conversations) {
            String name = conversation.getUserName();
            order.add(name);
            if (name.equals(Constant.NEW_FRIENDS_USERNAME)) {
                rows.put(name, row("圈子邀请", "", name, 1));
            } else if (name.equals(Constant.GROUP_USERNAME)) {
                rows.put(name, row("管理员审核", "", name, 1));
            } else if (conversation.getType() == EMConversation.EMConversationType.Chat) {
                chat.add(name);
            } else {
                groupchat.add(name);
            }
        }
        // The first redraw lists only the fixed rows, since the user and group queries have not
        // returned yet.
        show();
        // found pins this load's map. A late callback from an earlier load writes into that load's
        // own map, which show no longer reads.
        final Map<String, BeanSearch> found = rows;
        // Look up the users of single chats
        AVQuery<AVUser> uquery = new AVQuery<>("_User");
        uquery.whereContainedIn("username", chat);
        uquery.findInBackground(new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> list, AVException e) {
                if (list != null) {
                    for (AVUser user : list) {
                        AVFile file = user.getAVFile("user_head");
                        // A user without user_head gets an empty image URL, so the adapter shows
                        // the app icon.
                        found.put(user.getString("username"), row(user.getString("user_name"), file == null ? "" : file.getUrl(), user.getString("username"), 1));
                    }
                }
                show();
            }
        });
        // Look up the groups of group chats
        AVQuery<AVObject> gquery = new AVQuery<>("tswifi_group");
        gquery.whereContainedIn("groupid", groupchat);
        gquery.include("wifi_id");
        gquery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (list != null) {
                    for (AVObject group : list) {
                        AVObject wifi = group.getAVObject("wifi_id");
                        AVFile file = wifi == null ? null : wifi.getAVFile("wifi_img");
                        // A group's image is the wifi_img of its included wifi_id pointer. Type 2
                        // makes a tap open a group chat.
                        found.put(group.getString("groupid"), row(group.getString("group_name"), file == null ? "" : file.getUrl(), group.getString("groupid"), 2));
                    }
                }
                show();
            }
        });
    }

    private static long lastTime(EMConversation conversation) {
        EMMessage last = conversation.getLastMessage();
        // A conversation with no last message counts as time 0.
        return last == null ? 0 : last.getMsgTime();
    }

    private static BeanSearch row(String title, String img, String username, int type) {
        BeanSearch b = new BeanSearch();
        b.setTitle(title);
        b.setImg(img);
        b.setUsername(username);
        b.setType(type);
        return b;
    }

    /** Lists the rows found so far in conversation order. */
    private void show() {
        datas = new ArrayList<>();
        for (String name : order) {
            // Conversations whose query has not returned, or that matched no user or group, are
            // skipped.
            if (rows.containsKey(name)) {
                datas.add(rows.get(name));
            }
        }
        adapter.refresh(datas);
    }
}
