/*
 * Lists the users whose stored location lies within 10 km of the device's position. The position
 * comes from the latitude and longitude held by the application object. The optional "wifi"
 * parcelable from the launching intent is handed to the adapter together with the query results.
 * The list view gets its adapter only after the background query returns without error.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.adapters.AroudShareAdapter;
import com.peltevan.tswifi.untils.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近朋友界面
 *
 */
public class AroundFriendsActivity extends BaseActivity {


    private ImageView back;
    private ProgressBar bar;
    private ListView listView;
    private List<AVObject> datas = new ArrayList<>();
    private AroudShareAdapter aroudShareAdapter;
    /**
     * Stays null when the launching intent carries no "wifi" extra; the adapter receives it either
     * way.
     */
    private AVObject wifi;
    private MyApplication application;

    @Override
    public String setPagerName() {
        return "附近朋友界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_friends);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.aroud_people_left);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.around_listview);
        initDatas();
    }

    private void initDatas() {
        if (getIntent().getParcelableExtra("wifi") != null) {
            wifi = getIntent().getParcelableExtra("wifi");
        }

        application = (MyApplication) getApplication();
        AVQuery<AVObject> avQuery = new AVQuery<>("_User");
        AVGeoPoint avGeoPoint = new AVGeoPoint(application.getLat(), application.getLon());
        // Matches users whose "user_adressobject" geo point lies within 10 kilometres of the
        // coordinates held by the application object.
        avQuery.whereWithinKilometers("user_adressobject", avGeoPoint, 10);
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // On a query error nothing is logged or shown, and the list view stays without an
                // adapter.
                if (e == null) {
                    Log.e("whereCreated", "--->" + list.size());
                    // The returned list replaces the initial empty list, and a new adapter is
                    // built on it.
                    datas = list;
                    if (datas != null) {
                        aroudShareAdapter = new AroudShareAdapter(AroundFriendsActivity.this, wifi, datas);
                        listView.setAdapter(aroudShareAdapter);
                    }
                }
            }
        });
    }
}
