/*
 * Signs a user in by phone number and password against two services in turn. login first fetches
 * the _User record by phone and compares its stored user_pwd with the MD5Tool hash of the typed
 * password. On a match, loginEM signs into the Hyphenate chat client with that hash and loads
 * local groups and conversations. toLogin then signs into the AVUser account and stores its object
 * id in the "wifi_setting" preferences. Every failure re-enables the login button; the progress
 * dialog is dismissed either at that point or earlier in loginEM's success callback.
 */
package com.peltevan.tswifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.peltevan.tswifi.untils.MD5Tool;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.untils.MyKeys;

import java.util.List;

/**
 * 类描述：登陆页面
 */
public class LoginActivity extends BaseActivity {

    private TextView login;//登陆

    private TextView back;//返回

    private TextView noAccount;//没有账号

    private EditText tel;//手机

    private EditText psd;//密码

    private TextView find;//找回密码

    SharedPreferences sp_setting;//配制文件

    /**
     * Created once in onCreate and reused by toLogin to store the user id.
     */
    SharedPreferences.Editor sp_setting_editor;//配制文件

    @Override
    public String setPagerName() {
        return "登录界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        MyApplication.getInstance().addActivity(this);
        sp_setting = getSharedPreferences("wifi_setting", Context.MODE_PRIVATE);
        sp_setting_editor = sp_setting.edit();
        initViews();
    }

    private void initViews() {
        login = (TextView) findViewById(R.id.login_next);
        noAccount = (TextView) findViewById(R.id.login_noAccount);
        tel = (EditText) findViewById(R.id.edit_login_tel);
        psd = (EditText) findViewById(R.id.edit_login_psd);
        find = (TextView) findViewById(R.id.login_forget);
        back = (TextView) findViewById(R.id.login_back);
        back.setOnClickListener(this);
        login.setOnClickListener(this);
        noAccount.setOnClickListener(this);
        find.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_next:
                showRoundProcessDialog(this, R.layout.login_process_dialog_anim);
                login();
                break;
            case R.id.login_noAccount:
                inTent(RegisterActivity.class, null);
                break;
            case R.id.login_forget:
                inTent(FindActivity.class, null);
                break;
            case R.id.login_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * 登陆方法
     */
    private void login() {
        // The button stays disabled for the whole round trip; each branch below that ends the
        // attempt turns it back on.
        login.setEnabled(false);
        login.setFocusable(false);
        // Both fields must be non-empty. The phone text is not trimmed for this query but is
        // trimmed before the chat login.
        if (tel.getText().toString().length() > 0 && psd.getText().toString().length() > 0) {
            AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
            query.whereEqualTo("mobilePhoneNumber", tel.getText().toString());
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> avObjects, AVException e) {
                    if (e == null) {
                        if (avObjects.size() > 0) {
                            // The password check runs on the client: the first matching record's
                            // user_pwd must equal the MD5Tool hash of the typed text.
                            if (avObjects.get(0).getString("user_pwd").equals(MD5Tool.getMd5(psd.getText().toString()))) {
                                loginEM(tel.getText().toString().trim());
                            } else {
                                toast("密码错误");
                                mDialog.dismiss();
                                login.setEnabled(true);
                                login.setFocusable(true);
                            }
                        } else {
                            toast("用户不存在！");
                            mDialog.dismiss();
                            login.setEnabled(true);
                            login.setFocusable(true);
                        }
                    } else {
                        e.printStackTrace();
                        toJson(e.getMessage());
                        mDialog.dismiss();
                        login.setEnabled(true);
                        login.setFocusable(true);
                    }
                }
            });
        } else {
            mDialog.dismiss();
            toast("手机或密码不能为空！");
            login.setEnabled(true);
            login.setFocusable(true);
        }

    }

    // 登录AVUser账号
    private void toLogin() {
        // The account login uses the phone number with the MyKeys.PSD constant rather than the
        // typed password. It runs only after the chat login succeeded.
        AVUser.loginByMobilePhoneNumberInBackground(tel.getText().toString(), MyKeys.PSD, new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
                if (e == null) {
                    // 同时存入缓存
                    sp_setting_editor.putString("user_id", user.getObjectId());
                    sp_setting_editor.apply();
                    Log.e("main", "登陆聊天服务器成功！");
                    //注意顺序
                    MyApplication.getInstance().exit(0);
                    inTent(MainActivity.class, null);
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                    // Logging out of the chat client here undoes the session opened in loginEM, so
                    // a failed account login does not leave the chat side signed in.
                    EMClient.getInstance().logout(true, null);
                    login.setEnabled(true);
                    login.setFocusable(true);
                }
            }
        });
    }

    private void loginEM(String username) {
        // The chat password is the MD5Tool hash of the trimmed typed password, the same form
        // compared against user_pwd in login.
        EMClient.getInstance().login(username, MD5Tool.getMd5(psd.getText().toString().trim()), new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // Loading and the account login are posted to the UI thread because toLogin
                // touches views and the chat callback may arrive on another thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // 手动加载本地群组和会话
                        EMClient.getInstance().groupManager().loadAllGroups();
                        // Loaded right after the chat login so that conversations, such as the one
                        // InviteActivity reads, are available locally.
                        EMClient.getInstance().chatManager().loadAllConversations();
                        toLogin();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                // The error path also moves to the UI thread before touching the dialog and
                // button; the error code and message are not shown to the user.
                runOnUiThread(new Runnable() {
                    public void run() {
                        toast("网络状态不稳定，请稍后再试！");
                        mDialog.dismiss();
                        login.setEnabled(true);
                        login.setFocusable(true);
                    }
                });
            }
        });
    }
}
