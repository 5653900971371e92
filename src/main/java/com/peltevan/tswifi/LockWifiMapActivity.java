/*
 * Map screen that LockActivity opens when an unlock fails. The back image finishes it. Tapping the
 * title either starts LockActivity again or simply closes this screen, depending on the boolean
 * "isError" extra of the intent that launched it.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 类描述：wifi地图界面
 */
public class LockWifiMapActivity extends BaseActivity {

    private ImageView back;//返回
    private TextView go_lock;//转到锁页面


    @Override
    public String setPagerName() {
        return "wifi地图界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_wifi_map_detail);
        initViews();
    }

    private void initViews(){
        back = (ImageView) findViewById(R.id.wifi_hearts_left);
        go_lock = (TextView) findViewById(R.id.lock_hearts_title);
        back.setOnClickListener(this);
        go_lock.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()){
            case R.id.wifi_hearts_left:
                finish();
                break;
            case R.id.lock_hearts_title:
                // Only when the launching intent set isError to true is a new LockActivity
                // started. It carries over the SSID and WIFI_SSID extras that LockActivity reads
                // to retry the same network. A missing flag defaults to false and just finishes
                // this screen.
                if(getIntent().getBooleanExtra("isError",false)){
                    i = new Intent();
                    i.putExtra("SSID", getIntent().getStringExtra("SSID"));
                    i.putExtra("WIFI_SSID", getIntent().getStringExtra("WIFI_SSID"));
                    i.setClass(this, LockActivity.class);
                    // 转到下一个界面
                    startActivity(i);
                }else{
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
