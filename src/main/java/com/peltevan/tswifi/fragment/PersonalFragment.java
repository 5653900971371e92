/*
 * Runs the profile menu screen. Each row opens another screen, and most rows first check that a
 * cloud user is signed in, sending the user to the login screen if not. The scan row gets camera
 * permission and then starts the capture screen for a result. onActivityResult then acts on the
 * scanned text: empty text shows a failure toast, web links open in a viewer, and JSON opens a
 * user profile or starts a chain of background calls. That chain runs getGroup → checkFans →
 * toAttent and ends in ChatGroupActivity. The `id` field carries the scanned groupId from the scan
 * to those later callbacks.
 */
package com.peltevan.tswifi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.AccoutSafeActivity;
import com.peltevan.tswifi.ChatGroupActivity;
import com.peltevan.tswifi.LoginActivity;
import com.peltevan.tswifi.MipcaActivityCapture;
import com.peltevan.tswifi.MoneyActivity;
import com.peltevan.tswifi.MyFensiActivity;
import com.peltevan.tswifi.MyInfoActivity;
import com.peltevan.tswifi.MyWifiActivity;
import com.peltevan.tswifi.OtherInfoActivity;
import com.peltevan.tswifi.R;
import com.peltevan.tswifi.SettingActivity;
import com.peltevan.tswifi.ShareActivity;
import com.peltevan.tswifi.ShopActivity;
import com.peltevan.tswifi.WifiMapActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout rowMyInfo;
    private RelativeLayout rowShop;
    private RelativeLayout rowMoney;
    private RelativeLayout rowMyWifi;
    private RelativeLayout rowFans;
    private RelativeLayout rowWifiMap;
    private RelativeLayout rowAccountSafe;
    private RelativeLayout rowScan;
    private RelativeLayout rowShare;
    private RelativeLayout rowSetting;
    /**
     * Holds the groupId (or username) from the last scanned JSON. The follow callbacks read it
     * when they open the chat, so a new scan before they finish changes which group opens.
     */
    private String id;

    /**
     * Null means no signed-in user. It is re-read in onResume, so a sign-in completed at
     * LoginActivity counts on the next click after returning.
     */
    private AVUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.personal, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the layout is inflated and attached, so the lookups through
        // getActivity() in initViews find the rows.
        initViews();
        onClickListen();
    }

    /**
     * Every row uses this fragment as its click listener, and onClick tells the rows apart by view
     * id. The shop row is person_bj10 even though it is declared second.
     */
    private void initViews() {
        rowMyInfo = (RelativeLayout) getActivity().findViewById(R.id.person_bj1);
        rowMoney = (RelativeLayout) getActivity().findViewById(R.id.person_bj2);
        rowMyWifi = (RelativeLayout) getActivity().findViewById(R.id.person_bj3);
        rowFans = (RelativeLayout) getActivity().findViewById(R.id.person_bj4);
        rowWifiMap = (RelativeLayout) getActivity().findViewById(R.id.person_bj5);
        rowAccountSafe = (RelativeLayout) getActivity().findViewById(R.id.person_bj6);
        rowScan = (RelativeLayout) getActivity().findViewById(R.id.person_bj7);
        rowShare = (RelativeLayout) getActivity().findViewById(R.id.person_bj8);
        rowSetting = (RelativeLayout) getActivity().findViewById(R.id.person_bj9);
        rowShop = (RelativeLayout) getActivity().findViewById(R.id.person_bj10);

        rowMyInfo.setOnClickListener(this);
        rowMoney.setOnClickListener(this);
        rowMyWifi.setOnClickListener(this);
        rowFans.setOnClickListener(this);
        rowWifiMap.setOnClickListener(this);
        rowAccountSafe.setOnClickListener(this);
        rowScan.setOnClickListener(this);
        rowShare.setOnClickListener(this);
        rowSetting.setOnClickListener(this);
        rowShop.setOnClickListener(this);
        initDatas();
    }

    private void initDatas() {
        user = AVUser.getCurrentUser();
    }

    /**
     * Builds an explicit intent from the host activity and copies extras only when bundle is
     * non-null. Every call in this class passes null.
     */
    protected void inTent(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        user = AVUser.getCurrentUser();
    }

    public void onClickListen() {
    }

    @Override
    public void onClick(View view) {
        // Rows bj1 to bj7 need user != null and otherwise open LoginActivity. Rows bj8 to bj10
        // open whatever the sign-in state.
        switch (view.getId()) {
            case R.id.person_bj1://我的信息
                if (user != null) {
                    inTent(MyInfoActivity.class, null);
                } else {
                    inTent(LoginActivity.class, null);
                }

                break;
            case R.id.person_bj2://我的钱包
                if (user != null) {
                    inTent(MoneyActivity.class, null);
                } else {
                    inTent(LoginActivity.class, null);
                }

                break;
            case R.id.person_bj3://我的wifi
                if (user != null) {
                    inTent(MyWifiActivity.class, null);
                } else {
                    inTent(LoginActivity.class, null);
                }

                break;
            case R.id.person_bj4://我的粉丝
                if (user != null) {
                    inTent(MyFensiActivity.class, null);
                } else {
                    inTent(LoginActivity.class, null);
                }

                break;
            case R.id.person_bj5://wifi地图
                if (user != null) {
                    inTent(WifiMapActivity.class, null);
                } else {
                    inTent(LoginActivity.class, null);
                }

                break;
            case R.id.person_bj6://账户安全
                if (user != null) {
                    inTent(AccoutSafeActivity.class, null);
                } else {
                    inTent(LoginActivity.class, null);
                }

                break;
            case R.id.person_bj7://扫一扫
                if (user != null) {
                    // With permission already held, capture starts at once. Otherwise the library
                    // asks the user, onGranted starts the same capture, and a denial is only
                    // logged.
                    boolean result = PermissionsManager.getInstance().hasPermission(getActivity(), android.Manifest.permission.CAMERA);
                    if (!result) {
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{android.Manifest.permission.CAMERA}, new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                Log.e("camera", "权限通过");
                                //用户赋予了相机权限
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), MipcaActivityCapture.class);
                                // Request code 0. onActivityResult never checks requestCode and
                                // relies only on resultCode.
                                startActivityForResult(intent, 0);
                            }

                            @Override
                            public void onDenied(String permission) {
                                Log.e("camera", permission);
                            }
                        });
                    } else {
                        //已有相机权限
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MipcaActivityCapture.class);
                        startActivityForResult(intent, 0);
                    }
                } else {
                    inTent(LoginActivity.class, null);
                }

                break;
            case R.id.person_bj8://分享吧
                inTent(ShareActivity.class, null);
                break;
            case R.id.person_bj9://设置
                inTent(SettingActivity.class, null);
                break;
            case R.id.person_bj10://商城
                inTent(ShopActivity.class, null);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果
        if (resultCode == Activity.RESULT_OK) {
            String result = data.getExtras().getString("result");
            if (result.equals("")) {
                Toast.makeText(getActivity(), "Scan failed!", Toast.LENGTH_SHORT).show();
            } else if (result.contains("http:") || result.contains("https:")) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri content_url = Uri.parse(result);
                intent.setData(content_url);
                startActivity(intent);
            } else {
                try {
                    // Text that is not a JSON object, or lacks "groupId" or "type", throws
                    // JSONException, which counts as a failed scan.
                    JSONObject obj = new JSONObject(result);
                    // "{}" has length 0 and does nothing. A non-empty object missing "groupId" or
                    // "type" throws from getString.
                    if (obj.length() > 0) {
                        // Stored in the field, not passed along, because the chat screen opened
                        // from the async callbacks reads it later.
                        id = obj.getString("groupId");
                        // Only types "0" and "1" act. For example {"groupId":"g1","type":"2"} sets
                        // id and then does nothing more.
                        if (obj.getString("type").equals("0")) {
                            addGroupChat(id);
                        } else if (obj.getString("type").equals("1")) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OtherInfoActivity.class);
                            // For type "1" the value under "groupId" is passed as the username.
                            intent.putExtra("username", id);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Scan failed!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void addGroupChat(String groupId) {
        getGroup(groupId);
    }

    private void getGroup(String groupId) {
        // Only the first group matching groupid is used, and no match does nothing. The include
        // makes the wifi_id pointer come back with its fields, so checkFans gets a fetched object.
        AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_group");
        query.whereEqualTo("groupid", groupId);
        query.include("wifi_id");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    if (avObjects.size() > 0) {
                        checkFans(avObjects.get(0).getAVObject("wifi_id"));
                    }
                } else {
                    e.printStackTrace();
                }
            }

        });
    }

    private void toAttent(AVObject wifi) {
        // Records that the current user follows this wifi. On success it opens the chat for `id`;
        // on failure it toasts the server's error text through toJson.
        AVObject obj = new AVObject("tswifi_followwifi");
        obj.put("user_id",AVUser.getCurrentUser());
        obj.put("mywifi_id",wifi);
        obj.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The save may finish after the fragment has left its activity. Then getActivity()
                // is null and nothing is started.
                if (getActivity() == null) return;
                if (e == null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ChatGroupActivity.class);
                    intent.putExtra("groupId", id);
                    startActivity(intent);
                } else {
                    toJson(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkFans(final AVObject wifi) {
        // The two queries are ANDed, so a row matches only if it has this user and this wifi. A
        // match goes straight to the chat; no match calls toAttent to follow first.
        AVQuery<AVObject> query1 = new AVQuery<AVObject>("tswifi_followwifi");
        query1.whereEqualTo("user_id", AVUser.getCurrentUser());
        AVQuery<AVObject> query2 = new AVQuery<AVObject>("tswifi_followwifi");
        query2.whereEqualTo("mywifi_id", wifi);
        AVQuery<AVObject> query4 = AVQuery.and(Arrays.asList(query1, query2));
        query4.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // Same detach guard as in toAttent, since this callback also starts an activity.
                if (getActivity() == null) return;
                if (e == null) {
                    if (avObjects.size() > 0) {//已经关注过该wifi
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ChatGroupActivity.class);
                        intent.putExtra("groupId", id);
                        startActivity(intent);
                    } else {//未关注，先关注
                        toAttent(wifi);
                    }
                } else {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Toasts the "error" field of a JSON message. For example '{"code":1,"error":"dup"}' shows
     * "dup". A null, empty or non-JSON message, or one without "error", toasts an empty string.
     */
    public void toJson(String result) {
        String msg = "";

        try {
            if (result != null && !result.equals("")) {
                JSONObject obj = new JSONObject(result);
                msg = obj.getString("error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

}
