/*
 * Shows and sends one Hyphenate conversation, either single or group, including beans messages
 * tied to tswifi_sharebeans rows. Each onResume reloads the local conversation and marks it read.
 * It then queries _User for any sender names not yet in names and redraws when they arrive. send
 * sets the group chat type when needed, sends, and reloads. The beans button opens
 * SendbeanActivity; on its result, the share rows are saved and, after the last save succeeds, the
 * marker message is sent. Tapping another user's beans message opens GetBeansActivity with that
 * message's time and sender.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.peltevan.tswifi.untils.BeanHelper;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.MyKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天界面. Extras: userId (the other account's username, or the group id), chatType (2 for a
 * group, else single) and userNick (title for a single chat).
 */
public class ChatActivity extends BaseActivity {
    /** Message attribute holding the objectId of the user who sent a beans message. */
    public static final String BEAN_USER = "bean_userid";
    /**
     * Request code for SendbeanActivity, checked first in onActivityResult.
     */
    private static final int SEND_BEAN = 1;

    private String userId;
    private int chatType;
    private TextView title;
    private EditText input;
    private ListView listview;
    /**
     * The adapter reads the messages field directly, so reassigning messages and calling
     * notifyDataSetChanged is enough to redraw.
     */
    private MsgAdapter adapter = new MsgAdapter();
    /**
     * Replaced on each loadMessages by the conversation's message list, or by an empty list when
     * no conversation exists yet.
     */
    private List<EMMessage> messages = new ArrayList<>();
    // username -> user_name of the senders shown
    private Map<String, String> names = new HashMap<>();

    @Override
    public String setPagerName() {
        return "聊天界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        MyApplication.getInstance().addActivity(this);
        userId = getIntent().getStringExtra("userId");
        // Defaults to 1, so any value but 2 is handled as a single chat.
        chatType = getIntent().getIntExtra("chatType", 1);
        title = (TextView) findViewById(R.id.chat_title);
        input = (EditText) findViewById(R.id.chat_input);
        listview = (ListView) findViewById(R.id.chat_msg_list);
        listview.setAdapter(adapter);
        findViewById(R.id.chat_back).setOnClickListener(this);
        findViewById(R.id.chat_send).setOnClickListener(this);
        findViewById(R.id.chat_bean_btn).setOnClickListener(this);
        View groupInfo = findViewById(R.id.chat_group_info);
        groupInfo.setOnClickListener(this);
        String nick = getIntent().getStringExtra("userNick");
        // Falls back to userId when no userNick came. A group title is replaced by group_name once
        // the tswifi_group query returns; a single chat title is replaced by the looked-up
        // user_name.
        title.setText(nick != null ? nick : userId);
        // For a group, the conversation id is the group id, so the group is found by its groupid
        // column.
        if (chatType == 2) {
            groupInfo.setVisibility(View.VISIBLE);
            AVQuery<AVObject> query = new AVQuery<>("tswifi_group");
            query.whereEqualTo("groupid", userId);
            query.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject group, AVException e) {
                    if (e == null && group != null) {
                        title.setText(group.getString("group_name"));
                    }
                }
            });
        } else if (nick != null) {
            // Seeding names with the nick means loadMessages will not query the partner's name.
            names.put(userId, nick);
        }
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMMessage msg = messages.get(position);
                // Only messages carrying the beans attribute react to taps; its value is the send
                // time as a decimal string.
                String time = msg.getStringAttribute(MyKeys.BEANTAG, null);
                // The sender's own beans messages are not claimable here, and the adapter labels
                // them as sent.
                if (time != null && !msg.getFrom().equals(EMClient.getInstance().getCurrentUser())) {
                    Intent intent = new Intent(ChatActivity.this, GetBeansActivity.class);
                    intent.putExtra("userid", msg.getStringAttribute(BEAN_USER, ""));
                    // The string was written with String.valueOf(time) in onActivityResult, so it
                    // parses back to the same long saved as sharebeans_time on the share rows.
                    intent.putExtra("time", Long.parseLong(time));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up messages received or sent while another screen, such
        // as SendbeanActivity or GetBeansActivity, was in front.
        loadMessages();
    }

    private void loadMessages() {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userId);
        messages = conversation == null ? new ArrayList<EMMessage>() : conversation.getAllMessages();
        if (conversation != null) {
            conversation.markAllMessagesAsRead();
        }
        // Collects usernames without a display name: the partner in a single chat, plus each
        // distinct sender. The contains check keeps duplicates out of the query.
        List<String> unknown = new ArrayList<>();
        if (chatType != 2 && !names.containsKey(userId)) {
            unknown.add(userId);
        }
        for (EMMessage msg : messages) {
            if (!names.containsKey(msg.getFrom()) && !unknown.contains(msg.getFrom())) {
                unknown.add(msg.getFrom());
            }
        }
        // Redraws at once with the names already known; unknown senders show their raw username
        // until the query returns.
        adapter.notifyDataSetChanged();
        if (!unknown.isEmpty()) {
            AVQuery<AVUser> query = new AVQuery<>("_User");
            query.whereContainedIn("username", unknown);
            query.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    // On a query error the list is null, so names are unchanged, but the list is
                    // still redrawn.
                    if (list != null) {
                        for (AVUser user : list) {
                            names.put(user.getString("username"), user.getString("user_name"));
                        }
                    }
                    // Only a single chat's title becomes the partner's user_name; a group title
                    // comes from the tswifi_group query.
                    if (chatType != 2 && names.containsKey(userId)) {
                        title.setText(names.get(userId));
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void send(EMMessage msg) {
        // createTxtSendMessage builds a single chat message, so group mode switches the type
        // before sending.
        if (chatType == 2) {
            msg.setChatType(EMMessage.ChatType.GroupChat);
        }
        EMClient.getInstance().chatManager().sendMessage(msg);
        // Reloading right after sending shows the new message in the list.
        loadMessages();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_back:
                finish();
                break;
            case R.id.chat_send:
                String text = input.getText().toString().trim();
                // The text is trimmed first, so input of only spaces gets the empty-input toast
                // instead of being sent.
                if (text.equals("")) {
                    toast(MyKeys.ERROR_NULL);
                } else {
                    input.setText("");
                    send(EMMessage.createTxtSendMessage(text, userId));
                }
                break;
            case R.id.chat_bean_btn:
                Intent intent = new Intent(this, SendbeanActivity.class);
                // SendbeanActivity only ever receives 2 or 1.
                intent.putExtra("chatType", chatType == 2 ? 2 : 1);
                startActivityForResult(intent, SEND_BEAN);
                break;
            case R.id.chat_group_info:
                Intent info = new Intent(this, ChatGroupActivity.class);
                info.putExtra("groupId", userId);
                startActivity(info);
                break;
        }
    }

    /**
     * SendbeanActivity has already taken the beans off the sender's count. Here one
     * tswifi_sharebeans row is saved per share, all with one time; once all are saved a message
     * carries that time (MyKeys.BEANTAG) and the sender's objectId (BEAN_USER).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a confirmed SendbeanActivity result that carries data.
        if (requestCode != SEND_BEAN || resultCode != RESULT_OK || data == null) {
            return;
        }
        int beannum = data.getIntExtra("beannum", 0);
        // In a group, BeanHelper.getSharebeans splits beannum across beanbag shares. In a single
        // chat there is one share of the whole count; for example, 30 beans gives one row with
        // count 30.
        List<?> shares = chatType == 2 ? BeanHelper.getSharebeans(beannum, data.getIntExtra("beanbag", 1)) : Arrays.asList(beannum);
        final long time = System.currentTimeMillis();
        // A one-element array lets each anonymous callback count down the same total. The message
        // goes out when the count reaches zero, after every row has saved.
        final int[] left = {shares.size()};
        for (Object count : shares) {
            AVObject share = new AVObject(MyKeys.TsWifi_Sharebeans.sharebeans_table);
            share.put(MyKeys.TsWifi_Sharebeans.user_id, AVUser.getCurrentUser());
            share.put(MyKeys.TsWifi_Sharebeans.sharebeans_count, count);
            share.put(MyKeys.TsWifi_Sharebeans.sharebeans_isget, "0");
            share.put(MyKeys.TsWifi_Sharebeans.sharebeans_time, time);
            share.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // A failed save shows the error and is not counted, so left never reaches zero
                    // and no beans message is sent.
                    if (e != null) {
                        toJson(e.getMessage());
                    } else if (--left[0] == 0) {
                        // The body text is only a placeholder, because the adapter replaces the
                        // shown text for any message with the beans attribute.
                        EMMessage msg = EMMessage.createTxtSendMessage("[仙豆]", userId);
                        msg.setAttribute(MyKeys.BEANTAG, String.valueOf(time));
                        msg.setAttribute(BEAN_USER, AVUser.getCurrentUser().getObjectId());
                        send(msg);
                    }
                }
            });
        }
    }

    /**
     * Each row shows the sender and the text. The sender is "我" for own messages, otherwise the
     * user_name from names, or the raw username when none is known yet.
     */
    private class MsgAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_msg_item, parent, false);
            }
            EMMessage msg = messages.get(position);
            boolean mine = msg.getFrom().equals(EMClient.getInstance().getCurrentUser());
            String from = mine ? "我" : names.containsKey(msg.getFrom()) ? names.get(msg.getFrom()) : msg.getFrom();
            // The body is read as a text body, the kind createTxtSendMessage produces.
            String text = ((EMTextMessageBody) msg.getBody()).getMessage();
            if (msg.getStringAttribute(MyKeys.BEANTAG, null) != null) {
                text = mine ? "[仙豆] 已送出" : "[仙豆] 点击领取";
            }
            ((TextView) convertView.findViewById(R.id.chat_msg_from)).setText(from);
            ((TextView) convertView.findViewById(R.id.chat_msg_text)).setText(text);
            return convertView;
        }
    }
}
