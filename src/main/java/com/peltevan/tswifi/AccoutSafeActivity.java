/*
 * Shows the account-security screen. It masks the signed-in user's mobile number, shows the stored
 * email or an "unbound" label, and opens the phone, password or email binding screens when their
 * rows are tapped. Views are looked up once in onCreate, but the user data is reloaded in every
 * onResume, so values changed on a binding screen appear when the user comes back.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.peltevan.tswifi.untils.MyApplication;

/**
 * 账号安全界面
 *
 */
public class AccoutSafeActivity extends BaseActivity {

    private ImageView back;

    private RelativeLayout emailBj1;
    private RelativeLayout psdBj1;
    private RelativeLayout telBj;

    private TextView phone;
    private TextView email;

    private TextView psd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accout_safe);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    @Override
    public String setPagerName() {
        return "账号安全界面";
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.account_left);
        emailBj1 = (RelativeLayout) findViewById(R.id.account_email_bj);
        psdBj1 = (RelativeLayout) findViewById(R.id.account_psd_bj);
        telBj = (RelativeLayout) findViewById(R.id.account_tel_bj);
        phone=(TextView)findViewById(R.id.account_tel_num);
        email= (TextView) findViewById(R.id.account_email_text);

        // The activity itself is the click listener for all four views, and onClick routes each
        // tap by view id.
        back.setOnClickListener(this);
        emailBj1.setOnClickListener(this);
        psdBj1.setOnClickListener(this);
        telBj.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current user is read here rather than in onCreate so that the phone and email shown
        // are refreshed each time a binding screen finishes and this one resumes.
        initDatas(AVUser.getCurrentUser());

    }

    private void initDatas(AVUser avUser) {
        // With no signed-in user, both text views keep their layout defaults.
        if (avUser != null) {
            if (avUser.getMobilePhoneNumber() != null) {
                // Keeps the first three characters and everything from index 7 on, and puts four
                // asterisks in place of indexes 3 to 6; for example, 13812345678 becomes
                // 138****5678.
                String p = avUser.getMobilePhoneNumber().substring(0, 3) + "****" + avUser.getMobilePhoneNumber().substring(7, avUser.getMobilePhoneNumber().length());
                phone.setText(p);
            }
            // The address comes from the custom "user_email" field of the user record, which
            // BindingEmailActivity writes.
            if (avUser.getString("user_email")!=null){
                email.setText(avUser.getString("user_email"));
            }else {
                email.setText("未绑定");
            }
        }
    }

    /**
     * 监听
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_left:
                finish();
                break;
            case R.id.account_tel_bj:
                inTent(BindingTelActivity.class, null);
                break;
            case R.id.account_psd_bj:
                inTent(BindingPsdActivity.class, null);
                break;
            case R.id.account_email_bj:
                inTent(BindingEmailActivity.class, null);
                break;
        }
    }
}
