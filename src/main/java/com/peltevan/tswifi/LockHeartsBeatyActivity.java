/*
 * Confirmation screen for an unlock, using the same layout as LockActivity. On creation it
 * registers itself with MyApplication's activity list and wires its two controls to onClick. The
 * back image finishes this screen. The next button opens UnLockHeartsBeatyActivity through inTent
 * with null as the second argument, so no values from this screen, including the code field, are
 * handed over there.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltevan.tswifi.untils.MyApplication;

/**
 * 类描述：确认解锁的界面
 */
public class LockHeartsBeatyActivity extends BaseActivity {

    private ImageView back;

    private TextView unlock;

    private EditText pwd;

    @Override
    public String setPagerName() {
        return "确认解锁界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_hearts_beaty);
        MyApplication.getInstance().addActivity(LockHeartsBeatyActivity.this);
        initViews();
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.lock_hearts_left);
        unlock = (TextView) findViewById(R.id.lock_hearts_next);
        pwd = (EditText) findViewById(R.id.edit_lock_code);
        back.setOnClickListener(this);
        unlock.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_hearts_left:
                finish();
                break;
            case R.id.lock_hearts_next:
                inTent(UnLockHeartsBeatyActivity.class, null);
                break;
            default:
                break;
        }
    }
}
