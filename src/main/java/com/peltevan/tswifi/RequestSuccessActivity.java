/*
 * Shows the outcome of a group-manager request, which arrives as a JSON string in the "data"
 * extra. When "res" is "1" it shows the group name and a button that opens a group chat for that
 * group id; otherwise it shows a not-passed message and hides the button. In either case it marks
 * every message in the conversation named by the "username" extra as read.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSuccessActivity extends BaseActivity{

    private ImageView back;
    private LinearLayout btn;
    private TextView textname;
    private TextView notify;
    private String groupid;
    private String groupname;

    @Override
    public String setPagerName() {
        return "wifi\u6210\u529f\u901a\u8fc7\u5ba1\u6838\u754c\u9762";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_manager_access);
        btn = (LinearLayout) findViewById(R.id.manager_btn);
        textname = (TextView) findViewById(R.id.lock_hearts_title);
        notify = (TextView) findViewById(R.id.slock_hearts_title);
        back = (ImageView) findViewById(R.id.hearts_left);
        back.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View view) {
                        finish();
                    }
            }
        );

        Intent i = getIntent();
        // An empty payload calls finish(), but finish() only schedules the close, so the rest of
        // onCreate still runs.
        if (i.getStringExtra("data").equals("")){
            finish();
        }

        // When res is not "1", or parsing throws, groupid and groupname stay null, so the title is
        // set from a null name and shows empty text.
        try {
            JSONObject  datas = new JSONObject(i.getStringExtra("data"));
            if (datas.getString("res").equals("1")){
                groupid = datas.getString("group_id");
                groupname = datas.getString("group_name");
            }else{
                notify.setText(R.string.nopass_request);
                btn.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        textname.setText(groupname);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RequestSuccessActivity.this, ChatActivity.class);
                // chatType 2 is the value these screens use for group chats, with userId carrying
                // the group id.
                intent.putExtra("chatType", 2);
                intent.putExtra("userId",groupid);
                startActivity(intent);
            }
        });

        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(i.getStringExtra("username"));
        conversation.markAllMessagesAsRead();

    }

}
