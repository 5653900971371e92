/*
 * Settings screen that keeps seven on/off preferences in the "wifi_setting" SharedPreferences file
 * and links to the about and feedback screens. Each ToggleButton is first set from its stored key
 * and then given a listener that writes the new value back through one shared Editor. Two toggles
 * also have side effects: show_icon posts or cancels a status-bar notification with id 9, and
 * wifi_default opens the system Wi-Fi settings or clears this package's preferred-activity
 * defaults. Back, about and feedback taps go through onClick, and feedback first checks for a
 * logged-in AVUser.
 */
package com.peltevan.tswifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVUser;
import com.peltevan.tswifi.untils.MyApplication;

public class SettingActivity extends BaseActivity {

    /**
     * set_bj9 (feelBack) and set_bj8 (about) are the two rows that open other screens from
     * onClick.
     */
    private RelativeLayout feelBack, about;
    private ToggleButton toggleButton1, toggleButton2,
            toggleButton3, toggleButton4, toggleButton5, toggleButton6,
            toggleButton7;
    private ImageView back;

    // 声明SharedPreferences
    SharedPreferences sp_setting;
    // 声明Editor
    SharedPreferences.Editor sp_setting_editor;

    @Override
    public String setPagerName() {
        return "设置界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set);
        MyApplication.getInstance().addActivity(this);
        // MODE_PRIVATE keeps the file readable only by this app; any other screen using the same
        // name and keys will see these values.
        sp_setting = getSharedPreferences("wifi_setting",
                Context.MODE_PRIVATE);
        sp_setting_editor = sp_setting.edit();
        initViews();
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.set_left);
        feelBack = (RelativeLayout) findViewById(R.id.set_bj9);
        about = (RelativeLayout) findViewById(R.id.set_bj8);
        toggleButton1 = (ToggleButton) findViewById(R.id.toggle_bt1);
        // setChecked runs before the listener is attached, so loading the stored state does not
        // write it back or trigger side effects such as posting the notification.
        toggleButton1
                .setChecked(sp_setting.getBoolean("auto_link", false));
        toggleButton1
                .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // 当开关状态改变时调用
                        if (isChecked) {
                            sp_setting_editor.putBoolean("auto_link", true);
                        } else {
                            sp_setting_editor.putBoolean("auto_link",
                                    false);
                        }
                        sp_setting_editor.apply();
                    }
                });

        toggleButton2 = (ToggleButton) findViewById(R.id.toggle_bt2);
        // Like the other toggles, this reads its stored value before the listener is attached, so
        // restoring an "on" state does not post the notification again.
        toggleButton2
                .setChecked((sp_setting.getBoolean("show_icon", false)));
        toggleButton2
                .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // 当开关状态改变时调用
                        if (isChecked) {
                            sp_setting_editor.putBoolean("show_icon", true);
                            // Turning this on posts the notification at once. The stored flag
                            // alone does not re-post it after it is cancelled elsewhere.
                            show_icon();
                        } else {
                            sp_setting_editor.putBoolean("show_icon",
                                    false);
                            close_icon();
                        }
                        sp_setting_editor.apply();
                    }
                });

        toggleButton3 = (ToggleButton) findViewById(R.id.toggle_bt3);
        // launch_upgrade and wifi_upgrade, unlike most keys, default to true, so a fresh install
        // shows both as on.
        toggleButton3
                .setChecked(sp_setting.getBoolean("launch_upgrade", true));
        toggleButton3
                .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // 当开关状态改变时调用
                        if (isChecked) {
                            sp_setting_editor.putBoolean("launch_upgrade",
                                    true);
                        } else {
                            sp_setting_editor.putBoolean("launch_upgrade",
                                    false);
                        }
                        sp_setting_editor.apply();
                    }
                });

        toggleButton4 = (ToggleButton) findViewById(R.id.toggle_bt4);
        toggleButton4
                .setChecked(sp_setting.getBoolean("wifi_upgrade", true));
        toggleButton4
                .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // 当开关状态改变时调用
                        if (isChecked) {
                            sp_setting_editor.putBoolean("wifi_upgrade",
                                    true);
                        } else {
                            sp_setting_editor.putBoolean("wifi_upgrade",
                                    false);
                        }
                        sp_setting_editor.apply();
                    }
                });

        toggleButton5 = (ToggleButton) findViewById(R.id.toggle_bt5);
        toggleButton5
                .setChecked(sp_setting.getBoolean("wifi_default", false));
        toggleButton5
                .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // 当开关状态改变时调用
                        if (isChecked) {
                            sp_setting_editor.putBoolean("wifi_default",
                                    true);
                            // Turning this on opens the system Wi-Fi settings screen. No default
                            // is changed in code here; the stored flag only records the switch
                            // position.
                            setDefault();
                        } else {
                            sp_setting_editor.putBoolean("wifi_default",
                                    false);
                            // Turning this off clears this app's preferred-activity defaults,
                            // whatever the user picked while the toggle was on.
                            delDefault();
                        }
                        sp_setting_editor.apply();
                    }
                });

        toggleButton6 = (ToggleButton) findViewById(R.id.toggle_bt6);
        toggleButton6.setChecked(sp_setting.getBoolean("found_notify", false));
        toggleButton6
                .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // 当开关状态改变时调用
                        if (isChecked) {
                            sp_setting_editor.putBoolean("found_notify",
                                    true);
                        } else {
                            sp_setting_editor.putBoolean("found_notify",
                                    false);
                        }
                        sp_setting_editor.apply();
                    }
                });

        toggleButton7 = (ToggleButton) findViewById(R.id.toggle_bt7);
        // exit_notify defaults to true, while found_notify above defaults to false.
        toggleButton7.setChecked(sp_setting.getBoolean("exit_notify", true));
        toggleButton7
                .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // 当开关状态改变时调用
                        if (isChecked) {
                            sp_setting_editor.putBoolean("exit_notify", true);
                        } else {
                            sp_setting_editor.putBoolean("exit_notify", false);
                        }
                        sp_setting_editor.apply();
                    }
                });

        back.setOnClickListener(this);
        feelBack.setOnClickListener(this);
        about.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_left:
                finish();
                break;
            case R.id.set_bj8:
                inTent(AboutActivity.class, null);
                break;
            case R.id.set_bj9:
                // Feedback needs a logged-in user; with no current AVUser the login screen opens
                // instead of FeelBackActivity.
                if (AVUser.getCurrentUser() != null) {
                    inTent(FeelBackActivity.class, null);
                } else {
                    inTent(LoginActivity.class, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a notification that reopens MainActivity in a new task when tapped. It cancels itself
     * on tap and uses the fixed id 9, so each call replaces the one already shown instead of
     * adding another.
     */
    public void bar_notify(String title, String content) {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity and
        // refreshes its extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setAutoCancel(true).setTicker("天神WIFI")
                .setSmallIcon(R.drawable.notify_icon).setContentTitle(title)
                .setContentText(content).setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent).build();

        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);

        // The id 9 must match the value close_icon passes to cancel_notify, or the icon would not
        // be removed.
        mNotificationManager.notify(9, notification);
    }

    /**
     * Removes the notification posted under the given id. Cancelling an id that is not showing has
     * no effect.
     */
    public void cancel_notify(int num) {// 取消通知
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(num);
    }

    /**
     * Uses the text "正在运行" by default, and switches to the connected network's SSID when the Wi-Fi
     * network reports itself connected. For example, a network named Home gives 已连接WIFI["Home"],
     * because getSSID usually returns the name wrapped in quotes.
     */
    public void show_icon() {
        String notify = "正在运行";
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = manager.getConnectionInfo();
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Both checks are needed: isConnected says Wi-Fi is up, and the WifiInfo supplies the SSID
        // to show.
        if (networkInfo.isConnected() && wifiinfo != null) {
            notify = "已连接WIFI[" + wifiinfo.getSSID() + "]";
        }
        bar_notify("天神WIFI", notify);
    }

    public void close_icon() {
        cancel_notify(9);
    }

    /**
     * Only launches the system Wi-Fi settings activity; any change there is made by the user.
     */
    public void setDefault() {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_WIFI_SETTINGS);

        startActivity(intent);
    }

    /**
     * clearPackagePreferredActivities only affects defaults held by the package named, which here
     * is this app's own package.
     */
    public void delDefault() {
        PackageManager pm = getPackageManager();
        pm.clearPackagePreferredActivities(getApplication().getPackageName());
    }

}
