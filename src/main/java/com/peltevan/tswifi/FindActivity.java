/*
 * Resets a forgotten password in two stages shown in one layout: phone verification, then
 * new-password entry. A send-code tap checks for an 11-character number, confirms that a user with
 * that mobilePhoneNumber exists, and requests an SMS code. It then runs a 60-second countdown on
 * the send button. The countdown state lives in static DataSaver fields, so it survives leaving
 * and reopening this screen. After the SMS code verifies, the first panel is hidden and the second
 * shown; matching non-empty passwords are written as an MD5 hash by a cloud query, followed by a
 * sign-in and a jump to MainActivity.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.peltevan.tswifi.untils.MD5Tool;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.MyKeys;

public class FindActivity extends BaseActivity{
    private LinearLayout oneBj;
    private LinearLayout twoBj;
    private TextView title;
    private TextView next;
    private TextView ok;
    private EditText phone;
    private EditText code;
    private TextView sendCode;
    private ImageView find_back;
    private EditText firstPsd;
    private EditText secondPsd;
    /**
     * Milliseconds the countdown is built with; copied from DataSaver.remain_time just before each
     * timer is created.
     */
    private long mSecondRemailTime;

    @Override
    public String setPagerName() {
        return "发现界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    private void initViews(){
        oneBj = (LinearLayout) findViewById(R.id.find_auth_bj);
        twoBj =(LinearLayout) findViewById(R.id.find_repeat_bj);
        title = (TextView) findViewById(R.id.find_title_name);
        next = (TextView) findViewById(R.id.find_next);
        ok = (TextView) findViewById(R.id.find_ok);
        phone = (EditText) findViewById(R.id.edit_find_tel);
        code = (EditText) findViewById(R.id.edit_find_code);
        sendCode = (TextView) findViewById(R.id.find_sendCode);
        find_back = (ImageView) findViewById(R.id.find_back);
        find_back.setVisibility(View.VISIBLE);
        firstPsd = (EditText) findViewById(R.id.edit_find_pwd);
        secondPsd = (EditText) findViewById(R.id.edit_find_pwd2);
        title.setOnClickListener(this);
        next.setOnClickListener(this);
        ok.setOnClickListener(this);
        sendCode.setOnClickListener(this);
        find_back.setOnClickListener(this);
        //如果验证码没到时，打开时应该做相应处理
        if(DataSaver.remain_time != 60000) {
            mSecondRemailTime = DataSaver.remain_time;
            if (DataSaver.mCountDownTimer != null) {
                // Cancels the timer left by the previous screen instance, which still points at
                // that screen's old send button, so only one timer updates the shared remainder.
                DataSaver.mCountDownTimer.cancel();
            }
            DataSaver.mCountDownTimer = new CountDownTimer(mSecondRemailTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendCode.setClickable(false);
                    sendCode.setText((millisUntilFinished / 1000)+"秒");
                    // Saving the remainder on every tick is what lets a later instance resume the
                    // count.
                    DataSaver.remain_time = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    sendCode.setClickable(true);
                    sendCode.setText("发送验证码");
                    DataSaver.remain_time = 60000;
                }
            };
            DataSaver.mCountDownTimer.start();
        }
    }

    private void checkPhone(String num){
        // Only the length is checked, not the characters, so any 11-character input passes to the
        // user lookup.
        if(num.length()==11){
            getUser(num);
        }else{
            toast("手机号码格式不正确！");
        }
    }

    private void getUser(String num){
        // Looks the number up in the built-in user table, so codes are sent only to registered
        // numbers; a query error is only printed.
        AVQuery<AVUser> query = new AVQuery<AVUser>("_User");
        query.whereEqualTo("mobilePhoneNumber", num);
        query.getFirstInBackground(new GetCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if(e==null){
                    if(avUser!=null){
                        // Sends to the phone field's current text rather than the checked number,
                        // so both match only if the field is not edited while the query runs.
                        send_code(phone.getText().toString());
                    }else{
                        toast("此用户未在平台上注册！");
                    }
                }else{
                    e.printStackTrace();
                }
            }
        });
    }

    private void send_code(String num){
        AVOSCloud.requestSMSCodeInBackground(num, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                if(e==null){
                    // The SMS request has already been made at this point. If a countdown is still
                    // running, no new timer is started and no success toast is shown.
                    if(DataSaver.remain_time==60000){
                        mSecondRemailTime = DataSaver.remain_time;
                        if (DataSaver.mCountDownTimer != null) {
                            DataSaver.mCountDownTimer.cancel();
                        }
                        DataSaver.mCountDownTimer = new CountDownTimer(mSecondRemailTime, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                sendCode.setClickable(false);
                                sendCode.setText((millisUntilFinished/1000)+"s");
                                DataSaver.remain_time = millisUntilFinished;
                            }

                            @Override
                            public void onFinish() {
                                sendCode.setClickable(true);
                                sendCode.setText("发送验证码");
                                DataSaver.remain_time = 60000;
                            }
                        };
                        DataSaver.mCountDownTimer.start();
                        toast("验证码发送成功，请注意查看！");
                    }
                }else{
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        });
    }

    private void PhoneVerified(String code){
        // The verification uses the phone field as it is when tapped; a wrong or expired code
        // leaves the first panel visible and shows the error through toJson.
        AVOSCloud.verifySMSCodeInBackground(code, phone.getText().toString(), new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                if(e==null){
                    oneBj.setVisibility(View.GONE);
                    twoBj.setVisibility(View.VISIBLE);
                    title.setText(getResources().getString(R.string.find_set));
                    // Hides the back arrow once the user reaches the new-password panel.
                    find_back.setVisibility(View.GONE);
                }else{
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.find_back:
                finish();
                break;
            case R.id.find_sendCode:
                checkPhone(phone.getText().toString());
                break;
            case R.id.find_next:
                PhoneVerified(code.getText().toString());
                break;
            case R.id.find_ok:
                // The two entries must match before emptiness is checked, so two empty fields
                // reach the empty-password toast.
                if(firstPsd.getText().toString().equals(secondPsd.getText().toString())){
                    if(firstPsd.getText().toString().length()>0){
                        reRuest(code.getText().toString(), firstPsd.getText().toString());
                    }else{
                        toast("密码不能为空");
                    }
                }else{
                    toast("两次密码输入不相等！！");
                }
                break;
        }
    }

    private void reRuest(String code, String psd){
        // Updates the user_pwd column with the MD5 of the new password for the row whose
        // mobilePhoneNumber equals the phone field; the arguments fill the two ? placeholders in
        // order.
        AVQuery.doCloudQueryInBackground("update _User set user_pwd=? where mobilePhoneNumber=?", new CloudQueryCallback<AVCloudQueryResult>() {
            @Override
            public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                if (e == null) {
                    toast("密码重置成功！");
                    login(phone.getText().toString());
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        }, MD5Tool.getMd5(psd), phone.getText().toString());
    }

    private void login(String phone){
        // Signs in by phone number using the fixed MyKeys.PSD value, not the password just
        // entered; any failure shows the same network-fault toast.
        AVUser.loginByMobilePhoneNumberInBackground(phone, MyKeys.PSD, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if(e==null){
                    inTent(MainActivity.class,null);
                }else{
                    toast("网络故障！");
                }
            }
        });
    }
}
