/*
 * Shows one wifi record from "tswifi_wifi", found by the objectId in the "wifi" intent extra, and
 * loads it only when a user is signed in. Each onResume runs the query again and fills the name,
 * password, icon, background, share mode label and on/off toggle. The edit button passes the
 * loaded AVObject on to EditPersonWifiActivity, and the reload on resume shows any edits when the
 * user comes back.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.untils.MyApplication;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PersonWifiActivity extends BaseActivity{
    private ImageView back, edit, wifiImg,wifiBg;
    private TextView wifiName, wifiType, wifiPsd;
    private Intent intent;
    /**
     * Null until the query returns, so a tap on edit before that sends no loaded record.
     */
    private AVObject wifiObj;
    private String wifi;
    /**
     * Label taken from the wifi_share code; it keeps its previous value when the code matches none
     * of the known cases.
     */
    private String connectType;
    private ToggleButton toggle;
    @Override
    public String setPagerName() {
        return "wifi管理界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_wifi_info);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    private void initViews(){
        back= (ImageView) findViewById(R.id.person_wifi_left);
        edit= (ImageView) findViewById(R.id.person_wifi_right);
        wifiImg= (ImageView) findViewById(R.id.person_wifi_image);
        wifiBg= (ImageView) findViewById(R.id.person_wifi__bg_image);
        wifiName= (TextView) findViewById(R.id.person_wifi_info_editName);
        wifiType= (TextView) findViewById(R.id.person_wifi_edit_fs_text);
        wifiPsd= (TextView) findViewById(R.id.person_wifi_edit_psd_text);
        toggle= (ToggleButton) findViewById(R.id.person_wifi_toggle_bt2);
        back.setOnClickListener(this);
        edit.setOnClickListener(this);
        // The intent is read once here; initdatas reads the "wifi" extra from it again on each
        // resume.
        intent=getIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initdatas();
    }

    private void initdatas(){
        wifi=intent.getStringExtra("wifi");
        getWifi();
    }

    private void getWifi(){
        // With no signed-in user nothing is queried and no message is shown.
        if(AVUser.getCurrentUser()!=null){
            AVQuery<AVObject> query=new AVQuery<AVObject>("tswifi_wifi");
            query.whereEqualTo("objectId",wifi);
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if(e==null){
                        if(list.size()>0){
                            wifiObj=list.get(0);
                            wifiName.setText(list.get(0).getString("wifi_name"));
                            wifiPsd.setText(list.get(0).getString("wifi_pwd"));
                            if (list.get(0).getAVFile("wifi_img")!=null){
                                Picasso.with(PersonWifiActivity.this).load(list.get(0).getAVFile("wifi_img").getUrl()).into(wifiImg);
                            }
                            if (list.get(0).getAVFile("wifi_background")!=null){
                                Picasso.with(PersonWifiActivity.this).load(list.get(0).getAVFile("wifi_background").getUrl()).into(wifiBg);
                            }
                            // Codes "0", "1" and "2" map to the public, blocked and password
                            // labels.
                            if(list.get(0).getString("wifi_share").equals("0")){
                                connectType="公开";
                            }else if(list.get(0).getString("wifi_share").equals("1")){
                                connectType="禁止";
                            } else if (list.get(0).getString("wifi_share").equals("2")) {
                                connectType="密码";
                            }
                            wifiType.setText(connectType);
                            // Writing "0".equals keeps this safe when wifi_state is null: only "0"
                            // turns the toggle off, and null or any other value turns it on.
                            if("0".equals(list.get(0).getString("wifi_state"))){
                                toggle.setChecked(false);
                            }else {
                                toggle.setChecked(true);
                            }
                        }else {
                            // Shown when no record has the given objectId.
                            toast("对不起，您还没没有自己的WIFI！");
                        }
                    }else {
                        e.printStackTrace();
                        toJson(e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.person_wifi_left:
                finish();
                break;
            case R.id.person_wifi_right:
                Intent intent=new Intent();
                intent.setClass(PersonWifiActivity.this,EditPersonWifiActivity.class);
                // Passes the whole loaded record, not just its id, to the edit screen.
                intent.putExtra("wifi",wifiObj);
                startActivity(intent);
                break;
        }
    }
}
