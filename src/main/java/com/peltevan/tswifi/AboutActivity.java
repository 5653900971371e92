/*
 * Fills the about screen with the app name from the string resources and the installed version
 * from the package manager. The back arrow closes the screen. If the package lookup fails, the
 * version view keeps its layout text. A null versionName shows just "版本 ".
 */
package com.peltevan.tswifi;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltevan.tswifi.untils.MyApplication;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {
    private ImageView back;
    private TextView name, version;

    @Override
    public String setPagerName() {
        return "关于界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Registers this screen with the shared MyApplication instance, as the other screens do on
        // create.
        MyApplication.getInstance().addActivity(this);
        back = (ImageView) findViewById(R.id.about_left);
        name = (TextView) findViewById(R.id.about_name);
        version = (TextView) findViewById(R.id.about_version);
        // Taps on the back arrow reach this class's onClick override, which BaseActivity's
        // listener interface allows.
        back.setOnClickListener(this);
        name.setText(getString(R.string.app_name));
        try {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText("版本 " + (v == null ? "" : v));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_left:
                finish();
                break;
        }
    }
}
