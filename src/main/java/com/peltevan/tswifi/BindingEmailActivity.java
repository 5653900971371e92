/*
 * Binds an email address to the signed-in user. Tapping send checks the address format, generates
 * a six-digit code on the device and posts the address and code to the MyKeys.EMAIL endpoint.
 * Tapping save compares the typed code and address with the ones remembered at send time, writes
 * the address into the user's "user_email" field with a cloud query, and then logs in again by
 * mobile number. The 60-second resend countdown uses the same static DataSaver fields as the phone
 * binding screen, so a countdown started on either screen resumes here.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.LogInCallback;
import com.peltevan.tswifi.untils.DataSaver;
import com.peltevan.tswifi.untils.MyKeys;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyApplication;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 绑定邮箱界面
 *
 */
public class BindingEmailActivity extends BaseActivity {

    private ImageView back;
    private TextView bind;
    private TextView sendCode;
    private EditText email;
    private EditText code;
    private long mSecondRemailTime;
    /**
     * The last code generated by send_code. It is null until a code has been generated, so save
     * fails the comparison if pressed before any send.
     */
    private String codeString;
    /**
     * The address the last code was generated for; save accepts the code only while the email
     * field still holds exactly this text.
     */
    private String codeEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binding_email);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    @Override
    public String setPagerName() {
        return "绑定邮箱界面";
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.binding_email_left);
        sendCode = (TextView) findViewById(R.id.register_sendCode);
        bind = (TextView) findViewById(R.id.binding_save);
        email = (EditText) findViewById(R.id.edit_email_tel);
        code = (EditText) findViewById(R.id.edit_bing_code);

        back.setOnClickListener(this);
        bind.setOnClickListener(this);
        sendCode.setOnClickListener(this);

        //倒计时没有结束或重新创建了Activity
        if (DataSaver.remain_time != 60 * 1000) {
            mSecondRemailTime = DataSaver.remain_time;
            if (DataSaver.mCountDownTimer != null)
                DataSaver.mCountDownTimer.cancel();
            DataSaver.mCountDownTimer = new CountDownTimer(mSecondRemailTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendCode.setClickable(false);
                    sendCode.setText(millisUntilFinished / 1000 + "秒");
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


    /**
     * 邮箱格式是否正确
     * @param eMail
     * @return
     */
    private boolean isNameAdressFormat(String eMail) {
        boolean isExist = false;
        Pattern p;
        Matcher m;
        String regex = "[\\w.+-]+@([\\w-]+\\.)+[a-zA-Z]{2,}";
        p = Pattern.compile(regex);
        m = p.matcher(eMail);
        boolean b = m.matches();
        if (b==true) {
            isExist=true;
        }else {
            toast("无效邮件地址");
        }
        return isExist;
    }

    private void send_code(String email) {
        // The code and address are stored before the format check, so even an invalid address
        // replaces the earlier code, and a code emailed before no longer matches.
        codeString = random();
        codeEmail = email;
        if (isNameAdressFormat(email)) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("address", email);
            requestParams.put("code", codeString);

            // The code reaches the user only through this endpoint. A failure callback shows a
            // toast, and success starts the countdown only when the status is 200.
            HttpClientHelper.post(this, MyKeys.EMAIL, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    toast("验证码发送失败！");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e("API", "----->" + response.toString());
                    if (statusCode == 200) {
                        // A new countdown starts only when none is running; unlike the phone
                        // screen, no success toast is shown.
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
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.binding_email_left:
                finish();
                break;
            case R.id.register_sendCode:
                // Only emptiness is checked here; send_code performs the format check.
                if (email.getText().toString().length() > 0) {
                    send_code(email.getText().toString());
                } else {
                    toast("邮箱不能为空！");
                }
                break;
            case R.id.binding_save:
                // The code holds only for the address it was sent to.
                if (code.getText().toString().equals(codeString) && email.getText().toString().equals(codeEmail)) {
                    updateEmail(email.getText().toString());

                } else {
                    toast("验证码不正确!");
                }
                break;
        }
    }

    /**
     * 更新邮件地址
     *
     * @param email
     */
    private void updateEmail(final String email) {
        // The two placeholders are filled in order by the arguments after the callback: the new
        // address, then the current user's objectId.
        String cql = "update _User set user_email=? where objectId=?";
        AVQuery.doCloudQueryInBackground(cql, new CloudQueryCallback<AVCloudQueryResult>() {
            @Override
            public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                if (e == null) {
                    toLogin();
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        }, email, AVUser.getCurrentUser().getObjectId());
    }


    private void toLogin() {
        // Logs in again with the current user's mobile number and the fixed MyKeys.PSD password;
        // the screen closes only when that login succeeds.
        AVUser.loginByMobilePhoneNumberInBackground(AVUser.getCurrentUser().getMobilePhoneNumber(), MyKeys.PSD, new LogInCallback<AVUser>() {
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
     * 生成六位随机码
     *
     */
    private String random() {
        // Each of the six digits is drawn on its own from 0 to 9 by SecureRandom and appended as
        // text, so leading zeros are kept (for example "047193") and the result always has exactly
        // six characters.
        String c = "";
        Random random = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            int r = random.nextInt(10);
            c += r;
        }
        return c;
    }
}
