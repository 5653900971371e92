/*
 * Shows invitation entries taken from the chat conversation with one user. onCreate reads the
 * "username" extra and binds an InviteAdapter to the datas list. It then walks every message of
 * that user's conversation, parses each message's "data" attribute as JSON into a BeanInvite, and
 * finally hands the filled list to the adapter through refresh. The back image just finishes the
 * activity.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.peltevan.tswifi.adapters.InviteAdapter;
import com.peltevan.tswifi.untils.BeanInvite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：邀请详情页面
 */
public class InviteActivity extends BaseActivity {

    private ImageView back;

    private ListView listView;

    /**
     * The same list instance goes to the adapter constructor and later to refresh, so the beans
     * added during onCreate are the rows the list shows.
     */
    private List<BeanInvite> datas = new ArrayList<>();

    private InviteAdapter adapter;

    private String toChatusername;//发送邀请消息的对象

    @Override
    public String setPagerName() {
        return "邀请详情界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_notify);
        toChatusername = getIntent().getStringExtra("username");
        listView = (ListView) findViewById(R.id.request_listview);
        // Besides the list, the adapter receives the chat partner's username, read from the
        // "username" extra just above.
        adapter = new InviteAdapter(datas, InviteActivity.this, toChatusername);
        back = (ImageView) findViewById(R.id.lock_hearts_left);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setAdapter(adapter);

        //获取属性
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatusername);
        // Only messages already loaded into the local conversation are read here; the loop keeps
        // their order.
        List<EMMessage> messages = conversation.getAllMessages();
        for (EMMessage msg : messages) {
            BeanInvite bean = new BeanInvite();
            try {
                // A message without a "data" attribute, or whose JSON lacks any of the five keys,
                // throws before datas.add is reached. That message is skipped and the loop
                // continues with the next one.
                JSONObject m = new JSONObject(msg.getStringAttribute("data"));
                bean.setGroupid(m.getString("group_id"));
                bean.setGroupname(m.getString("group_name"));
                bean.setImg(m.getString("wifi_img"));
                bean.setUserid(m.getString("username"));
                bean.setUsername(m.getString("user_name"));
                // The chat message id is stored with the parsed fields, so each row stays tied to
                // the message it came from.
                bean.setMsgid(msg.getMsgId());
                datas.add(bean);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (HyphenateException e) {
                e.printStackTrace();
            }
        }
        adapter.refresh(datas);
    }

}
