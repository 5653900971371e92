/*
 * Lists the users who follow the current user. initDatas queries tswifi_fans rows that point at
 * the current user. It includes the fans_user pointer, so each follower's fields arrive in the
 * same response, and passes the followers to a GroupMemAdapter. The empty view shows while there
 * are no rows. A tap passes the follower's username to OtherInfoActivity.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.adapters.GroupMemAdapter;
import com.peltevan.tswifi.untils.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The users who follow the current user: tswifi_fans rows whose user_id is the current user,
 * fans_user being the follower. Tapping one opens that user's page.
 */
public class MyFensiActivity extends BaseActivity {
    private ImageView back;
    private ListView listView;
    private TextView empty;
    /**
     * The adapter is built on this empty list; a successful query replaces the list and hands the
     * new one to adapter.refresh.
     */
    private List<AVObject> fans = new ArrayList<AVObject>();
    private GroupMemAdapter adapter;

    @Override
    public String setPagerName() {
        return "我的粉丝界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_fensi);
        MyApplication.getInstance().addActivity(this);
        initViews();
        initDatas();
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.fensi_left);
        listView = (ListView) findViewById(R.id.fensi_list);
        empty = (TextView) findViewById(R.id.fensi_empty);
        listView.setEmptyView(empty);
        adapter = new GroupMemAdapter(this, fans);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyFensiActivity.this, OtherInfoActivity.class);
                // After a load, fans is the same list the adapter holds, so the tapped position
                // picks the matching follower.
                intent.putExtra("username", fans.get(position).getString("username"));
                startActivity(intent);
            }
        });
        back.setOnClickListener(this);
    }

    private void initDatas() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_fans");
        query.whereEqualTo("user_id", AVUser.getCurrentUser());
        query.include("fans_user");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // Rows whose fans_user pointer is null are skipped, so there can be fewer
                    // followers than rows.
                    fans = new ArrayList<AVObject>();
                    for (AVObject row : list) {
                        if (row.getAVObject("fans_user") != null) {
                            fans.add(row.getAVObject("fans_user"));
                        }
                    }
                    adapter.refresh(fans);
                } else {
                    e.printStackTrace();
                    // On failure the shown list keeps its previous contents, and the error message
                    // goes to toJson.
                    toJson(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fensi_left:
                finish();
                break;
        }
    }
}
