/*
 * Registers a new account from a phone number (passed in by the caller) plus a nickname and
 * password typed here. onClick starts a chain of background calls in which each success triggers
 * the next: AVUser sign-up, phone login, creation of a tswifi_beans record, a POST to
 * MyKeys.Huanxin, then an EMClient chat login that opens MainActivity. During the chain the
 * progress bar is shown and the confirm button is disabled. Each failure branch hides the bar and
 * re-enables the button so the user can retry.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;
import com.peltevan.tswifi.untils.MD5Tool;
import com.peltevan.tswifi.untils.MyApplication;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordActivity extends BaseActivity {

    private MyApplication application;
    private TextView setOk;
    private EditText nick, psd;
    private Intent intent;
    /**
     * Phone number from the launching intent's "num" extra; it serves as the AVUser username and
     * mobile number, as the name posted to MyKeys.Huanxin, and as the EMClient login name. It
     * stays null when there is no intent.
     */
    private String num;
    private ProgressBar bar;

    @Override
    public String setPagerName() {
        return "身份验证界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpsd);
        // Adds this screen to the application-wide activity list kept by MyApplication.
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {
        setOk = (TextView) findViewById(R.id.set_ok);
        nick = (EditText) findViewById(R.id.edit_re_tel);
        psd = (EditText) findViewById(R.id.edit_re_psd);
        bar = (ProgressBar) findViewById(R.id.setpsd_progress_bar);
        intent = getIntent();
        application = (MyApplication) getApplication();
        // The activity itself is the listener, so the confirm tap arrives in onClick below.
        setOk.setOnClickListener(this);
        if (intent != null) {
            num = intent.getStringExtra("num");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_ok:
                // Both fields must contain at least one character; whitespace counts, so a
                // nickname of " " passes.
                if (nick.getText().toString().length() > 0 && psd.getText().toString().length() > 0) {
                    savePsd(nick.getText().toString(), psd.getText().toString());
                } else {
                    toast("输入不合法");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The parameters shadow the nick and psd fields, so here they are plain strings, while
     * creatAccout and loginEM read the psd EditText again.
     */
    private void savePsd(String nick, String psd) {
        bar.setVisibility(View.VISIBLE);
        // The button stays disabled through the whole asynchronous chain so a second tap cannot
        // start a parallel sign-up; every failure branch below re-enables it.
        setOk.setEnabled(false);
        setOk.setFocusable(false);
        ArrayList<AVFile> images = new ArrayList<>();
        if (nick.length() > 0 && psd.length() > 0) {
            AVUser user = new AVUser();
            user.setMobilePhoneNumber(num);
            // The account password is the fixed MyKeys.PSD, not the typed one; login at the
            // success step uses the same constant, and the typed password goes only into user_pwd
            // as an MD5 hash.
            user.setPassword(MyKeys.PSD);
            user.setUsername(num);
            user.put("user_pwd", MD5Tool.getMd5(psd));
            user.put("user_sex", "0");
            user.put("user_age", "20");
            user.put("user_level", "0");
            user.put("user_name", nick);
            user.put("user_school", "");
            user.put("user_address", "");
            user.put("user_sign", "");
            // Starts as an empty list of image files.
            user.put("user_img", images);
            // Location comes from the coordinates held by MyApplication; if the application object
            // is missing, the user_adressobject field is simply not set.
            if (application != null) {
                AVGeoPoint point = new AVGeoPoint();
                point.setLatitude(application.getLat());
                point.setLongitude(application.getLon());
                user.put("user_adressobject", point);
            }
            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        // Sign-up succeeded, so log in with the same phone number and constant
                        // password to obtain the stored AVUser for the next step.
                        login(num, MyKeys.PSD);
                    } else {
                        e.printStackTrace();
                        toJson(e.getMessage());
                        bar.setVisibility(View.GONE);
                        setOk.setEnabled(true);
                        setOk.setFocusable(true);
                    }
                }
            });
        } else {
            toast("不能为空！");
            bar.setVisibility(View.GONE);
            setOk.setEnabled(true);
            setOk.setFocusable(true);
        }

    }

    /**
     * Creates the user's tswifi_beans record with a count of 0, pointing at the logged-in user,
     * and only then continues to creatAccout.
     */
    private void addMoney(AVUser user) {
        AVObject obj = new AVObject("tswifi_beans");
        obj.put("user_id", user);
        obj.put("beans_count", 0);
        obj.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    creatAccout();
                } else {
                    toJson(e.getMessage());
                    bar.setVisibility(View.GONE);
                    setOk.setEnabled(true);
                    setOk.setFocusable(true);
                }
            }
        });
    }

    /**
     * Posts name (the phone number) and pw (the typed password as entered, not hashed) to
     * MyKeys.Huanxin before the chat login.
     */
    private void creatAccout() {
        RequestParams param = new RequestParams();
        param.put("name", num);
        param.put("pw", psd.getText().toString());
        HttpClientHelper.post(SetPasswordActivity.this, MyKeys.Huanxin, param, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                bar.setVisibility(View.GONE);
                setOk.setEnabled(true);
                setOk.setFocusable(true);
                Log.e("API", "----->" + errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("API", "----->" + response.toString());
                try {
                    // Whether res is 1 or anything else, and even if the JSON has no readable res,
                    // the flow still goes on to loginEM; only onFailure ends the chain here.
                    if (statusCode == 200) {
                        if (response.getInt("res") == 1) {
                            loginEM();
                        } else {
                            Log.e("failed", "----->" + response.toString());
                            loginEM();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginEM();
                }
            }
        });
    }

    private void loginEM() {
        // The chat login uses the MD5 of the typed password rather than the raw text that
        // creatAccout sent.
        EMClient.getInstance().login(num, MD5Tool.getMd5(psd.getText().toString()), new EMCallBack() {
            @Override
            public void onSuccess() {
                // The callback's work is posted with runOnUiThread so the view updates and
                // activity start run on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Loads groups and conversations before MainActivity opens, so they are in
                        // memory when it starts.
                        EMClient.getInstance().groupManager().loadAllGroups();
                        EMClient.getInstance().chatManager().loadAllConversations();
                        Log.e("main", "登陆聊天服务器成功！");
                        inTent(MainActivity.class, null);
                        // Finishing removes this screen, so Back from MainActivity does not come
                        // back to registration.
                        finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        bar.setVisibility(View.GONE);
                        setOk.setEnabled(true);
                        setOk.setFocusable(true);
                    }
                });
                Log.d("main", "登陆聊天服务器失败！");
            }
        });
    }

    /**
     * The psd parameter shadows the EditText field; here it holds MyKeys.PSD.
     */
    private void login(String num, String psd) {
        AVUser.loginByMobilePhoneNumberInBackground(num, psd, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if (e == null) {
                    // An AVACL with public read and owner write is built for the logged-in user;
                    // the flow then goes on to addMoney.
                    AVACL acl = new AVACL();
                    acl.setPublicReadAccess(true);
                    acl.setWriteAccess(avUser, true);
                    addMoney(avUser);
                } else {
                    toJson(e.getMessage());
                    bar.setVisibility(View.GONE);
                    setOk.setEnabled(true);
                    setOk.setFocusable(true);
                }
            }
        });
    }
}
