/*
 * Searches the user's existing chat conversations by display name. On creation it reads every
 * conversation from the Hyphenate chat client, splits them into single and group chats, and runs
 * two background AVOSCloud queries that turn them into BeanSearch rows appended to datas. Each
 * edit of the search box filters datas by title into curdatas and hands that list to the adapter.
 * Tapping a row opens ChatActivity for that user or group. The list stays empty until something is
 * typed, and typing before the queries return matches only the rows that have arrived so far.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.peltevan.tswifi.adapters.NewsSeatchAdapter;
import com.peltevan.tswifi.untils.BeanSearch;
import com.peltevan.tswifi.untils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchNewsActivity extends BaseActivity {
    private ImageView back;
    private EditText search;
    private ListView listview;
    /**
     * Full set of searchable rows, filled asynchronously by both queries in initDatas and never
     * cleared.
     */
    private List<BeanSearch> datas = new ArrayList<>();
    /**
     * Rows currently shown. It is replaced by a new list on every filter, and the click handler
     * indexes the list last given to the adapter.
     */
    private List<BeanSearch> curdatas = new ArrayList<>();
    private NewsSeatchAdapter adapter;

    @Override
    public String setPagerName() {
        return "\u67e5\u627e\u6d88\u606f\u754c\u9762";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_news);
        MyApplication.getInstance().addActivity(this);
        initViews();
        initDatas();
    }

    private void initViews() {
        back = (ImageView)findViewById(R.id.find_news_back);
        search = (EditText)findViewById(R.id.search_news_edit);
        listview = (ListView)findViewById(R.id.search_list);
        adapter = new NewsSeatchAdapter(this,curdatas);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BeanSearch user = curdatas.get(position);
                String username = user.getUsername();
                // A row whose username is the signed-in chat user shows a toast instead of opening
                // a chat with oneself.
                if (username.equals(EMClient.getInstance().getCurrentUser())){
                    Toast.makeText(SearchNewsActivity.this, R.string.Cant_chat_with_yourself, Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(SearchNewsActivity.this, ChatActivity.class);
                    // Type 2 rows are groups and get chatType 2; user rows leave chatType out of
                    // the intent.
                    if (user.getType() == 2){
                        intent.putExtra("chatType", 2);
                    }
                    // For groups the username field holds the group id, so userId carries
                    // whichever id the chat needs.
                    intent.putExtra("userId", username);
                    startActivity(intent);
                }
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String text = charSequence.toString().trim();
                // Empty or whitespace-only input clears the results rather than matching every
                // row.
                if (text.equals("")){
                    curdatas = new ArrayList<>();
                    adapter.refresh(curdatas);
                }else{
                    Filterdatas(text);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        back.setOnClickListener(this);
    }

    private void initDatas(){
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        List<String> chat = new ArrayList<>();
        List<String> groupchat = new ArrayList<>();
        // The map from the chat client is locked while it is iterated; the two queries are only
        // launched inside the lock, and their results arrive later on callbacks.
        synchronized (conversations){
            for (EMConversation conversation : conversations.values()) {
                // Every conversation type other than Chat is treated as a group and looked up in
                // tswifi_group by groupid.
                if (conversation.getType() == EMConversation.EMConversationType.Chat) {
                    chat.add(conversation.getUserName());
                } else {
                    groupchat.add(conversation.getUserName());
                }
            }
            // Look up the users of single chats
            AVQuery<AVUser> uquery = new AVQuery<>("_User");
            uquery.whereContainedIn("username", chat);
            uquery.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    List<BeanSearch> g = new ArrayList<BeanSearch>();
                    // A failed query gives a null list and adds nothing; the error is not
                    // reported, so those rows simply never appear.
                    if (list != null){
                        for (AVUser user:list) {
                            BeanSearch b = new BeanSearch();
                            b.setTitle(user.getString("user_name"));
                            AVFile file = user.getAVFile("user_head");
                            // Users without a head image get an empty image string.
                            b.setImg(file == null ? "" : file.getUrl());
                            b.setUsername(user.getString("username"));
                            b.setType(1);
                            g.add(b);
                        }
                    }
                    datas.addAll(g);
                }
            });
            // Look up the groups of group chats
            AVQuery<AVObject> gquery = new AVQuery<>("tswifi_group");
            gquery.whereContainedIn("groupid", groupchat);
            // include fetches each group's linked wifi object in the same request, so wifi_img can
            // be read below without another query.
            gquery.include("wifi_id");
            gquery.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    List<BeanSearch> g = new ArrayList<BeanSearch>();
                    if (list != null){
                        for (AVObject group:list) {
                            BeanSearch b = new BeanSearch();
                            b.setTitle(group.getString("group_name"));
                            AVFile file = group.getAVObject("wifi_id").getAVFile("wifi_img");
                            b.setImg(file == null ? "" : file.getUrl());
                            b.setUsername(group.getString("groupid"));
                            b.setType(2);
                            g.add(b);
                        }
                    }
                    datas.addAll(g);
                }
            });
        }
    }

    /**
     * Filters datas by the text in the search box
     * @param text
     */
    private void Filterdatas(String text){
        curdatas = new ArrayList<BeanSearch>();
        for (BeanSearch user:datas) {
            // Matching is a case-sensitive substring test on the title: "ab" matches "xaby" but
            // not "AB".
            if (user.getTitle().contains(text)) {
                curdatas.add(user);
            }
        }
        adapter.refresh(curdatas);
        Log.d("asfasfas", "Filterdatas: "+curdatas.toString());
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.find_news_back:
                finish();
                break;
        }
    }
}
