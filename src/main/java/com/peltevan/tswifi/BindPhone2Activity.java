/*
 * Binds a new mobile number to the signed-in user. Tapping send checks that the number has 11
 * characters and that no user already has it, then requests an SMS code and starts a 60-second
 * resend countdown. Tapping save verifies the code, writes the number to the current user with a
 * cloud query, and then logs in again with the new number. The countdown lives in the static
 * DataSaver fields, so it survives recreation of this activity and is shared with the email
 * binding screen, which uses the same fields.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.peltevan.tswifi.untils.DataSaver;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.MyKeys;

/**
 * 绑定手机第二个界面
 *
 */
public class BindPhone2Activity extends BaseActivity {

    private ImageView back;
    private TextView bind;
    private TextView sendCode;

    private EditText phone;

    private EditText code;
    /**
     * The number of milliseconds the countdown starts from, copied from DataSaver.remain_time.
     */
    private long mSecondRemailTime;

    @Override
    public String setPagerName() {
        return "绑定手机第二个界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binding_phone);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.binding_phone_left);
        sendCode = (TextView) findViewById(R.id.register_sendCode);
        bind = (TextView) findViewById(R.id.binding_phone_save);

        phone = (EditText) findViewById(R.id.edit_phone_tel);

        code = (EditText) findViewById(R.id.edit_bing_code);


        back.setOnClickListener(this);
        bind.setOnClickListener(this);
        sendCode.setOnClickListener(this);

        //倒计时没有结束或重新创建了Activity
        if (DataSaver.remain_time != 60 * 1000) {
            mSecondRemailTime = DataSaver.remain_time;
            // Cancelling the earlier timer stops it from overwriting remain_time and from updating
            // a button that belongs to the previous activity instance.
            if (DataSaver.mCountDownTimer != null)
                DataSaver.mCountDownTimer.cancel();
            DataSaver.mCountDownTimer = new CountDownTimer(mSecondRemailTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendCode.setClickable(false);
                    sendCode.setText(millisUntilFinished / 1000 + "秒");
                    // Each tick stores the time left, so a recreated screen can resume from it.
                    DataSaver.remain_time = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    sendCode.setClickable(true);
                    sendCode.setText("发送验证码");
                    DataSaver.remain_time = 60 * 1000;
                }
            };
            DataSaver.mCountDownTimer.start();


        }
    }

    private void send_code(String phoneNum) {
        AVOSCloud.requestSMSCodeInBackground(phoneNum, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // A new countdown starts only when none is running; if one is already
                    // counting, the success toast still appears and the existing timer carries on.
                    if (DataSaver.remain_time == 60 * 1000) {
                        mSecondRemailTime = DataSaver.remain_time;
                        if (DataSaver.mCountDownTimer != null)
                            DataSaver.mCountDownTimer.cancel();
                        DataSaver.mCountDownTimer = new CountDownTimer(mSecondRemailTime, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                sendCode.setClickable(false);
                                sendCode.setText(millisUntilFinished / 1000 + "s");
                                DataSaver.remain_time = millisUntilFinished;
                            }

                            @Override
                            public void onFinish() {
                                sendCode.setClickable(true);
                                sendCode.setText("发送验证码");
                                DataSaver.remain_time = 60 * 1000;
                            }
                        };
                        DataSaver.mCountDownTimer.start();


                    }
                    toast("验证码发送成功，请注意查看！");
                } else {
                    // On failure the server message goes to toJson and no countdown is started.
                    toJson(e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_sendCode:
                // Only an 11-character number goes on to the existence check; shorter or longer
                // input shows a format error.
                if (phone.getText().toString().length() == 11) {
                    getUser(phone.getText().toString());
                } else if (phone.length() < 11 || phone.length() > 11) {
                    toast("手机格式不正确!");
                }
                break;
            case R.id.binding_phone_left:
                finish();
                break;
            case R.id.binding_phone_save:
                // Any non-empty code is sent for verification, and the server decides whether it
                // is correct.
                if (code.getText().toString().length() > 0) {
                    PhoneVerified(code.getText().toString(), phone.getText().toString());
                } else {
                    toast("验证码不能为空！!");
                }
                break;
        }
    }

    /**
     * 查找此手机号是否存在
     *
     * @param phone
     */
    private void getUser(String phone) {
        AVQuery<AVUser> userAVQuery = new AVQuery<>("_User");
        userAVQuery.whereEqualTo("mobilePhoneNumber", phone);
        userAVQuery.getFirstInBackground(new GetCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if (e == null) {
                    if (avUser == null) {
                        // Reads the phone field again rather than using the parameter, so text
                        // edited while the query ran is what receives the SMS.
                        send_code(BindPhone2Activity.this.phone.getText().toString());
                    } else {
                        toast("此用户已在平台上注册！");
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 更新手机号码
     *
     * @param phone
     */
    private void updatePhone(final String phone) {
        // The two placeholders are filled in order by the arguments passed after the callback: the
        // new number, then the current user's objectId.
        String cql = "update _User set mobilePhoneNumber=? where objectId=?";
        AVQuery.doCloudQueryInBackground(cql, new CloudQueryCallback<AVCloudQueryResult>() {
            @Override
            public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                if (e == null) {
                    toLogin(phone);
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        }, phone, AVUser.getCurrentUser().getObjectId());
    }

    private void toLogin(String phone) {
        // Logs in again with the new number and the fixed MyKeys.PSD password; the screen closes
        // only when that login succeeds.
        AVUser.loginByMobilePhoneNumberInBackground(phone, MyKeys.PSD, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if (e == null) {
                    toast("绑定成功！");
                    finish();
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        });
    }

    /**
     * Runs the chain in order: verify the SMS code for this number, then updatePhone, then
     * toLogin. A failure at any step stops the chain and is reported through toJson.
     */
    private void PhoneVerified(final String code, final String phone) {
        AVOSCloud.verifySMSCodeInBackground(code, phone, new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    updatePhone(phone);
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        });
    }
}
