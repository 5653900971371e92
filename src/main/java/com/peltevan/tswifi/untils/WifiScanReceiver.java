/*
 * When wifi is not connected, looks up the networks this user has unlocked whose SSIDs appear in
 * the latest scan. onReceive stores the context, preferences and WifiManager in fields, and
 * connect, connectBssid and bar_notify rely on them, so those helpers work only after onReceive
 * has run on the same instance. For each match the callback either auto-connects or posts a
 * notification, depending on the auto_link and found_notify settings. It then records a per-SSID
 * flag in wifi_setting, so each SSID is acted on only once while that flag stays set.
 */
package com.peltevan.tswifi.untils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CloudQueryCallback;
import com.peltevan.tswifi.MainActivity;
import com.peltevan.tswifi.R;

import java.util.ArrayList;
import java.util.List;

public class WifiScanReceiver extends BroadcastReceiver {
    Context context;
    String user_id;
    WifiManager wifiManager;
    SharedPreferences sp_setting;
    SharedPreferences.Editor sp_setting_editor;
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        sp_setting = context.getSharedPreferences("wifi_setting", Context.MODE_PRIVATE);
        sp_setting_editor = sp_setting.edit();
        // When these keys are missing both settings read false, so matches are only logged.
        final boolean auto_link = sp_setting.getBoolean("auto_link", false);
        final boolean found_notify = sp_setting.getBoolean("found_notify",false);
        user_id =  sp_setting.getString("user_id","");
        wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.getConnectionInfo();
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // While connected only a log line is written; the lookup runs only when disconnected.
        if (wifiNetworkInfo.isConnected()) {
            Log.e("wifi_state", "is connected");
        } else {
            // Starting with an empty-string literal keeps the IN list valid with no scan results:
            // zero results give in (''), and two results give in ('',?,?) with two SSIDs in
            // ssid_params.
            String query_str="''";
            List<Object> ssid_params = new ArrayList<Object>();
            List<ScanResult> results = wifiManager.getScanResults();
            for (ScanResult result: results) {
                // SSID 以占位参数传入查询语句
                query_str += ",?";
                ssid_params.add(result.SSID);
            }
            // include wifi_id makes each unlock row come back with its linked wifi object
            // embedded, so the callback reads SSID and password without a second query.
            String query_str_res="select include wifi_id,* from tswifi_unlockwifi where user_id = pointer('_User','"+user_id+
                        "') and wifi_id in (select * from tswifi_wifi where wifi_ssid in ("+query_str+"))";
            Log.e("query_str_res", query_str_res);
            // Runs asynchronously, so onReceive returns before done runs; done reads the settings
            // captured above.
            AVQuery.doCloudQueryInBackground(query_str_res, new CloudQueryCallback<AVCloudQueryResult>() {
                @Override
                public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                    if (avCloudQueryResult != null) {
                        Log.e("query_res", "count is " + avCloudQueryResult.getResults().size());
                        for (int i = 0; i < avCloudQueryResult.getResults().size(); i++) {
                            AVObject wifi_info = avCloudQueryResult.getResults().get(i);
                            String ssid = wifi_info.getAVObject(MyKeys.TsWifi_WIFI.wifi_id).get(MyKeys.TsWifi_WIFI.wifi_ssid).toString();
                            String pwd = wifi_info.getAVObject(MyKeys.TsWifi_WIFI.wifi_id).get(MyKeys.TsWifi_WIFI.wifi_pwd).toString();
                            Log.e("wifi_info",ssid);
                            // auto_link takes priority: while it is on, found_notify is not
                            // consulted.
                            if(auto_link){
                              // The flag is written before connecting, so an SSID is attempted
                              // once even if the connection then fails.
                              if(!sp_setting.getBoolean(ssid+"_auto",false)) {
                                sp_setting_editor.putBoolean(ssid+"_auto", true);
                                sp_setting_editor.apply();
                                connect(ssid, pwd);
                                bar_notify("天神WIFI", "自动连接WIFI[" + ssid + "]");
                              }
                            }
                            else{
                              if(found_notify){
                                // The notify flag is separate from the auto flag, so a network
                                // that has already been announced can still auto-connect later
                                // once auto_link is on.
                                if(!sp_setting.getBoolean(ssid+"_notify",false)) {
                                  sp_setting_editor.putBoolean(ssid+"_notify", true);
                                  sp_setting_editor.apply();
                                  bar_notify("天神WIFI", "发现可用WIFI");
                                }
                              }
                            }
                        }
                    } else {
                        Log.e("query_res", "is null");
                    }
                }
            }, ssid_params.toArray());
        }
        Log.e("scan:","have once");
    }

    /**
     * Reuses a saved configuration with the same quoted SSID, otherwise adds a new pre-shared-key
     * entry; enableNetwork with true also disables the other configured networks.
     */
    public void connect(String SSID,String password){
      List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
      if(existingConfigs!=null){
        for (WifiConfiguration existingConfig : existingConfigs) {
          // Saved SSIDs are wrapped in double quotes, so for SSID Home this compares against
          // "Home" with the quotes.
          if (existingConfig.SSID.equals("\""+SSID+"\"")) {
              wifiManager.enableNetwork(existingConfig.networkId, true);
              return;
          }
        }
      }
      WifiConfiguration conf = new WifiConfiguration();
      conf.SSID = "\"" + SSID + "\"";
      // The quotes mark the key as an ASCII passphrase rather than a hex key.
      conf.preSharedKey = "\""+password+"\"";
      int netId = wifiManager.addNetwork(conf);
      wifiManager.enableNetwork(netId, true);
    }

    public void connectBssid(String BSSID,String password){
      List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
      if(existingConfigs!=null){
        for (WifiConfiguration existingConfig : existingConfigs) {
          if (BSSID.equals(existingConfig.BSSID)) {
              wifiManager.enableNetwork(existingConfig.networkId, true);
              return;
          }
        }
      }
      WifiConfiguration conf = new WifiConfiguration();
      conf.BSSID = BSSID;
      // the network name of that address, from the scan
      for (ScanResult result : wifiManager.getScanResults()) {
        if (BSSID.equals(result.BSSID)) {
          conf.SSID = "\"" + result.SSID + "\"";
        }
      }
      conf.preSharedKey = "\""+password+"\"";
      int netId = wifiManager.addNetwork(conf);
      wifiManager.enableNetwork(netId, true);
    }

    public void bar_notify(String title,String content){
        Intent main_int = new Intent(context, MainActivity.class);
        // Needed because the context comes from a receiver, not an activity.
        main_int.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                main_int, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notify = new Notification.Builder(context)
                .setAutoCancel(true)
                .setTicker("天神WIFI")
                .setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pi)
                .build();

        // 获取NotificationManager实例
        NotificationManager notifyManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 发出通知
        notifyManager.notify(10, notify);
    }
}
