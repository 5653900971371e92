/*
 * Confirms a request to become a group manager. The caller passes the group as a parcelable
 * AVObject under the "groupId" extra, and tapping next saves a tswifi_groupmanager record that
 * links the current user to that group with state "0". When the save succeeds,
 * NoRequestMangerActivity opens; if the extra is absent, the next button does nothing.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.MyApplication;

public class RequestManagerActivity extends BaseActivity{
    private ImageView back;
    private TextView go;

    @Override
    public String setPagerName() {
        return "\u786e\u8ba4\u7533\u8bf7\u754c\u9762";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_manager);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {
        back = (ImageView)findViewById(R.id.hearts_left);
        go = (TextView)findViewById(R.id.hearts_next);
        go.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.hearts_left:
                finish();
                break;
            case R.id.hearts_next:
                // The extra holds the whole group AVObject, not an id string.
                if (getIntent().getParcelableExtra("groupId") != null){
                    commitManager((AVObject)getIntent().getParcelableExtra("groupId"));
                }
                break;
        }
    }

    /*
    * Submits a group manager application
    * */
    private void commitManager(AVObject group) {
        Log.e("id",group.getString("groupid"));
        AVObject obj = new AVObject("tswifi_groupmanager");
        // Both fields store object references, so the record can be queried by user or by group.
        obj.put("user_id",AVUser.getCurrentUser());
        obj.put("group_id",group);
        // "0" is the only state value written here, and it marks a new application.
        obj.put("state","0");
        obj.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null){
                    // The next screen opens only after the save succeeds; on failure the user
                    // stays here and can tap again.
                    inTent(NoRequestMangerActivity.class,null);
                }else {
                    toJson(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
}
