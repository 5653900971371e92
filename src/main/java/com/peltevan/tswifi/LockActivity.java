/*
 * Joins a chosen Wi-Fi network with a typed password and, once online, records the unlock in the
 * cloud backend. A tap on the connect button disconnects the current network, adds a configuration
 * for the SSID passed in the intent, and waits four seconds on a worker thread. The handler then
 * checks the result, retrying once with a different configuration type before sending the user to
 * LockWifiMapActivity. When the phone joins the expected BSSID and a ping succeeds, a chain of
 * background callbacks runs: check, then getGroup or commitWifi, then checkGroup, commitLocked and
 * updateMoney, each step starting the next from its callback. The fields psd, SSID, isError and
 * isAvble carry state between these steps.
 */
package com.peltevan.tswifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.WifiAdmin;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：解锁WIFI的界面
 */
public class LockActivity extends BaseActivity {

    private ImageView back;

    private EditText inputPsd;

    private TextView Connect;// 连接按钮

    private WifiAdmin mWifiadmin;// wifi控制对象

    private WifiManager mWifiManager;// wifi控制对象

    private MyApplication application;

    /**
     * Set once the first connection attempt fails; a second failure with this flag set ends the
     * attempt instead of retrying again. It is reset to false on each connect tap.
     */
    private boolean isError = false;//是否出现错误

    /**
     * Written by pingIpAddress on a worker thread and read by the handler's case 1 after that
     * thread posts its message.
     */
    private boolean isAvble = false;//是否ping动通

    /**
     * Default only; onClick replaces it with the "SSID" extra whenever an intent is present.
     */
    private String SSID = "天神WIFI";

    /**
     * The typed password, captured on the connect tap. It is stored in wifi_pwd when a new wifi
     * record is created and written again in updateMoney.
     */
    private String psd;

    private Intent intent;

    @Override
    public String setPagerName() {
        return "解锁wifi界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_hearts_beaty);
        initViews();
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.lock_hearts_left);
        inputPsd = (EditText) findViewById(R.id.edit_lock_code);
        Connect = (TextView) findViewById(R.id.lock_hearts_next);
        Connect.setOnClickListener(this);
        back.setOnClickListener(this);
        intent = getIntent();
        application = (MyApplication) getApplication();
        mWifiadmin = new WifiAdmin(this);
        // Wi-Fi is switched on here if it is off, so the connect tap can add and enable networks
        // without another check.
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * 判斷WIFI是否已添加
     * @param macAddress
     */
    private void check(final String macAddress) {
        // Looks up the wifi record by the connected BSSID passed as macAddress. A match goes on to
        // getGroup with the first record. No match and a query error both lead to commitWifi,
        // which creates a new record.
        AVQuery<AVObject> query = new AVQuery<>("tswifi_wifi");
        query.whereEqualTo("wifi_mac", macAddress);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {//wifi已经存在就判断群是否存在
                        getGroup(list.get(0));
                    } else {//wifi不存在直接去创建
                        commitWifi(macAddress);
                    }
                } else {
                    commitWifi(macAddress);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取WIFI群
     * @param wifi
     */
    private void getGroup(final AVObject wifi) {
        // Group records point at the wifi object, so the query matches on the object itself. An
        // existing group skips straight to commitLocked; no group or a failed query goes to
        // checkGroup to create one.
        AVQuery<AVObject> query = new AVQuery<>("tswifi_group");
        query.whereEqualTo("wifi_id", wifi);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        commitLocked(wifi);
                    } else {//群不存在
                        checkGroup(wifi);
                    }
                } else {
                    e.printStackTrace();
                    checkGroup(wifi);
                }
            }
        });
    }

    /**
     * 新增Wifi
     * @param mac
     */
    private void commitWifi(final String mac) {
        // The new wifi record stores the typed password and the intent's "SSID" extra, with the
        // location taken from the application's latitude and longitude. Only after the save
        // succeeds does checkGroup run, since the group request needs this object's id.
        final AVObject obj = new AVObject("tswifi_wifi");
        obj.put("wifi_name", "天神WIFI");
        obj.put("wifi_mac", mac);
        obj.put("wifi_pwd", psd);
        obj.put("wifi_ssid", intent.getStringExtra("SSID"));
        obj.put("wifi_state", "1");
        obj.put("wifi_share", "2");
        if (application != null) {
            AVGeoPoint point = new AVGeoPoint();
            point.setLatitude(application.getLat());
            point.setLongitude(application.getLon());
            obj.put("wifi_adressobject", point);
        }
        obj.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    checkGroup(obj);
                } else {
                    toJson(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 创建群
     * @param obj
     */
    private void checkGroup(final AVObject obj) {
        //创建群
        RequestParams param = new RequestParams();
        // The group name is the SSID with a suffix appended, and wifi_id is the saved object's id.
        // commitLocked runs only when the HTTP status is 200 and the JSON field res equals 1. Any
        // other result just logs and ends the chain; the dialog was already dismissed in the
        // handler.
        param.put("group_name", intent.getStringExtra("SSID") + "群");
        param.put("wifi_id", obj.getObjectId());
        HttpClientHelper.post(this, MyKeys.GREAT_GROUP, param, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("fail", "----->" + String.valueOf(errorResponse));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("API", "----->" + response.toString());
                if (statusCode == 200) {
                    try {
                        if (response.getInt("res") == 1) {
                            commitLocked(obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //记录解锁记录
    private void commitLocked(final AVObject wifi) {
        // Saves one unlock record linking the current user and the wifi object. On success
        // updateMoney continues the chain; on failure the error message is passed to toJson.
        AVObject obj = new AVObject("tswifi_unlockwifi");
        obj.put("user_id", AVUser.getCurrentUser());
        obj.put("wifi_id", wifi);
        obj.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    Log.e("success", "--->su");
                    updateMoney(wifi);
                } else {
                    toJson(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    //更新豆子信息
    private void updateMoney(final AVObject wifi) {
        // Loads the current user's beans row. On a successful query the wifi's wifi_pwd is
        // overwritten with the typed password and saved, whether or not a row exists. Only when a
        // row exists is beans_count raised by one, for example 5 becomes 6. In that case
        // MainActivity is started with the wifi object and refresh flags, and this activity
        // finishes.
        AVQuery<AVObject> query = new AVQuery<>("tswifi_beans");
        query.whereEqualTo("user_id", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    wifi.put("wifi_pwd", psd);
                    wifi.saveInBackground();
                    if (list.size() > 0) {
                        // getNumber returns a Number, and the cast requires the stored value to be
                        // an Integer.
                        list.get(0).put("beans_count", ((Integer) list.get(0).getNumber("beans_count")).intValue() + 1);
                        list.get(0).saveInBackground();
                        Intent intent = new Intent();
                        intent.putExtra("FRESH_WIFI", "FRESH_WIFI");//刷新
                        intent.putExtra("lock", "ok");
                        intent.putExtra("wifi", wifi);
                        intent.setClass(LockActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    toJson(e.getMessage());
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_hearts_left:
                finish();
                // 返回
                break;
            case R.id.lock_hearts_next:
                // The button stays disabled until the handler reaches a final outcome of the
                // connection step. This stops a second tap from starting another connection while
                // one is pending.
                Connect.setEnabled(false);
                Connect.setFocusable(false);
                showRoundProcessDialog(this, R.layout.login_process_dialog_anim);
                if (intent != null) {
                    SSID = intent.getStringExtra("SSID");
                }
                psd = inputPsd.getText().toString();// wifi密码
                isError = false;
                if (isWifiConnected(LockActivity.this)) {
                    // Drops the current network first, so the later isWifiConnected check reflects
                    // the newly added configuration rather than the old one.
                    mWifiadmin.disconnectWifi(mWifiManager.getConnectionInfo().getNetworkId());
                }
                // The first attempt uses configuration type 3; the handler's retry uses type 1.
                connectWifi(3);
                // 确定
                break;

            default:
                break;
        }
    }

    /**
     * Adds a fresh configuration for SSID and psd of the given type. After a fixed four-second
     * wait on a worker thread, it posts message 0 so the handler can judge the outcome.
     */
    private void connectWifi(int type) {
        // a configuration already saved for this SSID gives way to the typed password
        if (mWifiadmin.IsExsits(SSID) != null) {
            mWifiManager.enableNetwork(mWifiadmin.IsExsits(SSID).networkId, true);
            // 第一个参数，是你连接的wifi网络的networkID,第二个参数，是是否disable掉其他的以及网络
            mWifiManager.removeNetwork(mWifiadmin.IsExsits(SSID).networkId);
            mWifiManager.saveConfiguration();
        }
        mWifiadmin.addNetwork(mWifiadmin.CreateWifiInfo(SSID, psd, type));
        Log.e("connect", "-->" + SSID);
        // Sleeping on a separate thread keeps the UI thread free while the network joins. The
        // result is read only after the delay, not from a connectivity callback.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = 0;
                hander.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Created as a field while the activity is constructed, so it is bound to the main looper and
     * its cases may touch views and dialogs. Case 0 handles the connection outcome and case 1 the
     * ping outcome.
     */
    private Handler hander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (isWifiConnected(LockActivity.this)) {
                        Log.e("tag", "-->" + intent.getStringExtra("WIFI_SSID") + "+" + mWifiManager.getConnectionInfo().getBSSID());
                        // Success needs the connected BSSID to equal the "WIFI_SSID" extra;
                        // joining any other network is treated as a failed unlock.
                        if (intent.getStringExtra("WIFI_SSID").equals(mWifiManager.getConnectionInfo().getBSSID())) {
                            checkNet(MyKeys.PING);
                        } else {//解锁失败的跳转
                            inTent(LockWifiMapActivity.class, null);
                        }
                        Connect.setEnabled(true);
                        Connect.setFocusable(true);
                    } else {
                        // The first failure sets isError and retries with type 1. The second
                        // failure re-enables the button, shows the wrong-password message and
                        // opens LockWifiMapActivity.
                        if (!isError) {
                            isError = true;
                            connectWifi(1);
                        } else {//错误的跳转
                            Connect.setEnabled(true);
                            Connect.setFocusable(true);
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            toast("密码错误");
                            inTent(LockWifiMapActivity.class, null);
                        }
                    }
                    Log.e("tag2", "-->" + intent.getStringExtra("WIFI_SSID") + "+" + mWifiManager.getConnectionInfo().getBSSID());

                    break;
                case 1:
                    if (mDialog.isShowing())
                        mDialog.dismiss();

                    // isAvble holds the result of the ping run in checkNet. Only a successful ping
                    // starts the backend chain, via check with the current BSSID as the MAC.
                    if (isAvble) {
                        toast("已连上WIFI网络");
                        check(mWifiManager.getConnectionInfo().getBSSID());
                    } else {
                        toast("手机网络错误，请检查网络!");
                    }
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Runs the system ping with two packets and a 100-second deadline; exit status 0 counts as
     * reachable. A non-zero status, an IOException and an interrupted wait all set isAvble to
     * false. The call blocks until ping ends, so it has to run off the UI thread.
     */
    private boolean pingIpAddress(String ipAddress) {
        try {
            Process process = Runtime.getRuntime().exec("/system/bin/ping -c 2 -w 100 " + ipAddress);
            int status = process.waitFor();
            if (status == 0) {
                isAvble = true;
            } else {
                isAvble = false;
            }
        } catch (IOException e) {
            isAvble = false;
            e.printStackTrace();
        } catch (InterruptedException e) {
            isAvble = false;
            e.printStackTrace();
        }
        return isAvble;
    }

    /**
     * 检查外网链接的方法
     *
     * @param ip 公网IP
     */
    private void checkNet(final String ip) {
        // Pings first and then waits four seconds before posting message 1, so isAvble is already
        // written when the handler reads it.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    pingIpAddress(ip);
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = 1;
                hander.sendMessage(msg);
            }
        });
        thread.start();
    }

}
