/*
 * Drives phone-number registration. The user enters an 11-digit number and requests an SMS code
 * through AVOSCloud, ticks the agreement box, then submits the code, and a successful check opens
 * SetPasswordActivity with the number. The resend countdown is kept in DataSaver's static
 * remain_time and mCountDownTimer rather than in this activity, so reopening the screen resumes a
 * running countdown instead of starting a new one. remain_time equal to 60000 means no countdown
 * is active, and any other value is the milliseconds left.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.peltevan.tswifi.untils.DataSaver;
import com.peltevan.tswifi.untils.MyApplication;

public class RegisterActivity extends BaseActivity{
    private TextView registerNext,readXy,back,sendCode;
    private EditText phoneEdit,codeEdit;
    private CheckBox box;
    /**
     * Mirrors the agreement checkbox; onClick refuses to verify while it is false.
     */
    private boolean isChecked = false;
    /**
     * Set only when an SMS code request from this screen succeeds; until then tapping next does
     * nothing, not even a toast.
     */
    private boolean isVer = false;
    /**
     * Copy of DataSaver.remain_time, used as the length of a newly built countdown.
     */
    private long mSecondRemailTime;

    @Override
    public String setPagerName() {
        return "\u6ce8\u518c\u754c\u9762";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reigster);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {

        registerNext = (TextView) findViewById(R.id.register_next);
        readXy = (TextView) findViewById(R.id.register_read_xy);
        back = (TextView) findViewById(R.id.register_back);
        box = (CheckBox)findViewById(R.id.select_all);
        phoneEdit = (EditText)findViewById(R.id.edit_register_tel);
        codeEdit = (EditText)findViewById(R.id.edit_register_code);
        sendCode = (TextView)findViewById(R.id.register_sendCode);
        registerNext.setOnClickListener(this);
        back.setOnClickListener(this);
        readXy.setOnClickListener(this);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (buttonView != null){
                    isChecked = isCheck;
                }
            }
        });
        sendCode.setOnClickListener(this);
        // Any value other than the 60000 sentinel means an earlier countdown, possibly started by
        // a previous instance of this screen, is still pending, so a timer is built for just the
        // remaining time. The old timer is cancelled first because its callbacks still update the
        // old instance's sendCode view.
        if (DataSaver.remain_time != 60000) {
            mSecondRemailTime = DataSaver.remain_time;
            if (DataSaver.mCountDownTimer != null) {
                DataSaver.mCountDownTimer.cancel();
            }
            DataSaver.mCountDownTimer = new CountDownTimer(mSecondRemailTime, 1000) {
                @Override
                public void onTick(final long millisUntilFinished) {
                    // Each tick disables the button, shows whole seconds left (42999 ms shows 42),
                    // and writes the time back to DataSaver so a later screen can resume from it.
                    sendCode.setClickable(false);
                    sendCode.setText((millisUntilFinished / 1000) + "\u79d2");
                    DataSaver.remain_time = millisUntilFinished;
                }
                @Override
                public void onFinish() {
                    sendCode.setClickable(true);
                    sendCode.setText("\u53d1\u9001\u9a8c\u8bc1\u7801");
                    // Restoring the sentinel marks the countdown as over, so the next screen will
                    // not resume one.
                    DataSaver.remain_time = 60 * 1000;
                }
            };
            DataSaver.mCountDownTimer.start();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.register_sendCode:
                checkPhone(phoneEdit.getText().toString());
                break;
            case R.id.register_read_xy:
                inTent(UserXyActivity.class,null);
                break;
            case R.id.register_next:
                // The agreement check comes only after a code was requested, and a missing tick is
                // the only case here that shows a message.
                if (isVer){
                    if (isChecked){
                        String code = codeEdit.getText().toString();
                        PhoneVerified(code);
                    }else{
                        toast("\u8bf7\u786e\u5b9a\u5df2\u9605\u8bfb\u7528\u6237\u534f\u8bae\uff01");
                    }
                }
                break;
            case R.id.register_back:
                finish();
                break;
        }
    }

    private void checkPhone(String num) {
        // Only the length is checked, so any 11-character string is sent to the SMS request.
        if (num.length() == 11){
            send_code(num);
        }else {
            toast("\u624b\u673a\u53f7\u7801\u683c\u5f0f\u4e0d\u6b63\u786e\uff01");
        }
    }

    /*
    * Requests an SMS verification code
    * */
    private void send_code(String num) {
        AVOSCloud.requestSMSCodeInBackground(num, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null){
                    isVer = true;
                    // A countdown starts only if none is active; otherwise the running one keeps
                    // going, though isVer is still set and the success toast still shows.
                    if (DataSaver.remain_time == 60000){
                        mSecondRemailTime = DataSaver.remain_time;
                        if (DataSaver.mCountDownTimer != null) {
                            DataSaver.mCountDownTimer.cancel();
                        }
                        DataSaver.mCountDownTimer = new CountDownTimer(mSecondRemailTime,1000) {
                            @Override
                            public void onTick(final long millisUntilFinished) {
                                sendCode.setClickable(false);
                                sendCode.setText((millisUntilFinished / 1000) + "s");
                                DataSaver.remain_time = millisUntilFinished;
                            }
                            @Override
                            public void onFinish() {
                                sendCode.setClickable(true);
                                sendCode.setText("\u53d1\u9001\u9a8c\u8bc1\u7801");
                                DataSaver.remain_time = 60 * 1000;
                            }
                        };
                        DataSaver.mCountDownTimer.start();
                    }
                    toast("\u9a8c\u8bc1\u7801\u53d1\u9001\u6210\u529f\uff0c\u8bf7\u6ce8\u610f\u67e5\u770b\uff01");
                }else {
                    // The error message goes to toJson and no countdown starts, so the user can
                    // request again at once.
                    toJson(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /*
    * Verifies the SMS code for the entered phone number
    * */
    private void PhoneVerified(String code){
        // The number is read again from the field at submit time, so edits made after requesting
        // the code change the number being verified.
        String username = phoneEdit.getText().toString();
        AVOSCloud.verifySMSCodeInBackground(code, username, new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                if (e == null){
                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this,SetPasswordActivity.class);
                    // The value passed on as "num" is read from the same field, so it matches the
                    // number just verified.
                    intent.putExtra("num",phoneEdit.getText().toString());
                    startActivity(intent);
                }else{
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        });

    }
}
