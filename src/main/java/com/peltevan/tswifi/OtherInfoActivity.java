/*
 * Shows another user's profile, found by the "username" intent extra, and lets the signed-in user
 * follow or unfollow that user or open a chat with them. Each onResume calls initDatas, which
 * looks up the user in "_User" and fills the text fields and avatar, then calls checkPic to build
 * the photo grid through addPic. initDatas also calls checkObj, which runs its own lookup and
 * passes the result to checkFans to find out whether a "tswifi_fans" record already links the two
 * users. The fields objUser, object and isAttented carry what these callbacks find over to
 * onClick, toAttent and cancelAttent, so the follow and message buttons only act once the loads
 * have filled them.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.views.DisplayUtil;
import com.peltevan.tswifi.views.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtherInfoActivity extends BaseActivity {
    private ImageView back, header;
    private TextView userName, userAge, userAdress, userSchool, userEmail, userQm, title, Attent, SendMsg;
    private Intent intent;
    private AVUser objUser;
    private String url_head;
    private PopupWindow popWindow;
    /**
     * Guards addPic so the photo grid is built once, even though every onResume reloads the
     * profile and reaches addPic again.
     */
    private boolean isFirst = true;
    private LinearLayout autoBj;
    private View view;
    private int width;
    private LinearLayout bigPhoto;
    /**
     * Decides whether a tap on Attent unfollows or follows; checkFans, toAttent and cancelAttent
     * set it, and it is kept in step with the label on Attent.
     */
    private boolean isAttented = false;
    /**
     * The "tswifi_fans" record linking the current user to this profile, set by checkFans on a
     * match or by toAttent after a save; cancelAttent deletes the record by its objectId.
     */
    private AVObject object;
    private DisplayImageOptions mOptions;
    /**
     * Attent shows this label while isAttented is false and the next constant while it is true.
     */
    public static final String noAttented="关注Ta";
    public static final String attented="取消关注";
    private View parentView;
    /**
     * Photo files read from the profile's "user_img" list by checkPic.
     */
    private ArrayList<AVFile> arrayList=new ArrayList<AVFile>();

    @Override
    public String setPagerName() {
        return "个人空间界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentView = LayoutInflater.from(this).inflate(R.layout.otherinfo, null);
        setContentView(parentView);
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    /**
     * Message 0 dismisses the popup window if it is showing and then reloads the profile data;
     * other message codes are ignored.
     */
    Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if(popWindow.isShowing())popWindow.dismiss();
                    initDatas();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Nothing is loaded if the activity has no intent. The profile query and checkObj run side by
     * side, and neither waits for the other.
     */
    private void initDatas() {
        intent = getIntent();
        if (intent != null) {
            AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
            query.whereEqualTo("username", intent.getStringExtra("username"));
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // A failed query or an unknown username leaves the views empty and objUser
                    // unset, and the follow and message taps then do nothing.
                    if (e == null && list.size() > 0) {
                        objUser = (AVUser) list.get(0);
                        try {
                            // Avatar errors are caught here so the text fields below are still
                            // filled. The 200x200 thumbnail is shown in the small circular header,
                            // while url_head keeps the full-size URL for the detail screen.
                            AVFile file =objUser.getAVFile("user_head");
                            if (file != null) {
                                url_head=file.getUrl();
                                mImageLoader.displayImage(file.getThumbnailUrl(true, 200, 200), header, mOptions);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        userName.setText(objUser.getString("user_name"));
                        userAge.setText(objUser.getString("user_age"));
                        // A null or empty address hides the field completely rather than showing a
                        // blank line.
                        if (objUser.getString("user_address") != null && !objUser.getString("user_address").equals("")) {
                            userAdress.setVisibility(View.VISIBLE);
                            userAdress.setText(objUser.getString("user_address"));
                        } else {
                            userAdress.setVisibility(View.GONE);
                        }
                        userSchool.setText(objUser.getString("user_school"));
                        userEmail.setText(objUser.getString("user_email"));
                        userQm.setText(objUser.getString("user_sign"));
                        title.setText(objUser.getString("user_name"));
                        try {
                            // "0" picks the man icon and any other non-null value picks the woman
                            // icon; null adds no icon. setBounds is needed because
                            // setCompoundDrawables draws with the bounds the drawable already has,
                            // here 25x25 px.
                            if (list.get(0).getString("user_sex") != null) {
                                if (list.get(0).getString("user_sex").equals("0")) {
                                    Drawable d = getResources().getDrawable(R.mipmap.my_man);
                                    d.setBounds(0, 0, 25, 25);
                                    userAge.setCompoundDrawables(null, null, d, null);
                                } else {
                                    Drawable d = getResources().getDrawable(R.mipmap.my_woman);
                                    d.setBounds(0, 0, 25, 25);
                                    userAge.setCompoundDrawables(null, null, d, null);
                                }
                            }
                            // The listener is set again on every load. A tap opens the detail
                            // screen only once url_head is known, and it passes the avatar's
                            // screen position and size so the detail screen can start from where
                            // the image sits; overridePendingTransition(0, 0) turns off the
                            // default animation.
                            header.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (url_head != null) {
                                        Intent intent = new Intent(OtherInfoActivity.this, SpaceImageDetailActivity.class);
                                        intent.putExtra("images", url_head);
                                        intent.putExtra("position", 0);
                                        int[] location = new int[2];
                                        v.getLocationOnScreen(location);
                                        intent.putExtra("locationX", location[0]);
                                        intent.putExtra("locationY", location[1]);
                                        intent.putExtra("header", "0");
                                        intent.putExtra("width", v.getWidth());
                                        intent.putExtra("height", v.getHeight());
                                        startActivity(intent);
                                        overridePendingTransition(0, 0);
                                    }
                                }
                            });
                            // Loads the photo list only after the profile has loaded, because it
                            // needs the user's objectId.
                            checkPic(objUser.getObjectId());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
            // Runs its own lookup of the same username instead of using objUser, so the follow
            // state does not depend on when the first query finishes.
            checkObj(intent);
        }
    }

    private void checkObj(Intent intent) {
        String username=intent.getStringExtra("username");
        AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
        query.whereEqualTo("username", username);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list.size() > 0) {
                    checkFans(list.get(0));
                }
            }
        });
    }

    /**
     * Joins two conditions with AND: fans_user is the current user and user_id is the viewed
     * profile. Any match means the current user already follows this profile. On an error the
     * button falls back to the not-followed state.
     */
    private void checkFans(AVObject obj) {
        AVQuery<AVObject> query1 = new AVQuery<AVObject>("tswifi_fans");
        query1.whereEqualTo("fans_user", AVUser.getCurrentUser());
        AVQuery<AVObject> query2 = new AVQuery<AVObject>("tswifi_fans");
        query2.whereEqualTo("user_id", obj);
        AVQuery<AVObject> query4 = AVQuery.and(Arrays.asList(query1, query2));
        query4.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        object = list.get(0);
                        Attent.setText(attented);
                        isAttented = true;
                    } else {
                        Attent.setText(noAttented);
                        isAttented = false;
                    }
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                    Attent.setText(noAttented);
                    isAttented = false;
                }
            }
        });
    }

    /**
     * Queries the user again by objectId with include("user_img") so that the list of photo files
     * comes back in the same response. The result is cast to ArrayList before it is handed to
     * addPic.
     */
    private void checkPic(String id) {
        AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
        query.whereEqualTo("objectId", id);
        query.include("user_img");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0 && list.get(0).getList("user_img") != null) {
                        arrayList= (ArrayList<AVFile>) list.get(0).getList("user_img");
                        addPic(arrayList);
                    }
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                }
            }
        });
    }

    /**
     * Lays the photos out in rows of three inside other_info_auto_bj. width must already be set by
     * initViews.
     */
    private void addPic(final List<AVFile> list) {
        if (isFirst) {
            autoBj = ((LinearLayout) findViewById(R.id.other_info_auto_bj));
            view = LayoutInflater.from(OtherInfoActivity.this).inflate(R.layout.my_photo_item, autoBj, false);
            bigPhoto = (LinearLayout) view.findViewById(R.id.auto_photo_big_bj);
            // drop empty entries before laying out the grid
            for (int p = 0; p < list.size(); p++) {
                if (list.get(p) == null) {
                    list.remove(p);
                    p--;
                }
            }
            if (list.size() > 0) {
                // i full rows of three, plus a final row of size % 3. Example: 7 photos give i =
                // 2, so rows j = 0 and 1 hold 3 each and row 2 holds 7 % 3 = 1.
                int i = list.size() / 3;
                for (int j = 0; j <= i; j++) {
                    View view = LayoutInflater.from(OtherInfoActivity.this).inflate(R.layout.my_photo_item, autoBj, false);
                    LinearLayout bigPhoto = (LinearLayout) view.findViewById(R.id.auto_photo_big_bj);
                    int rowSize;
                    if (j != i) {
                        rowSize = 3;
                    } else {
                        rowSize = list.size() % 3;
                    }
                    for (int k = 0; k < rowSize; k++) {
                        // Each thumbnail is a square a quarter of the screen width, with a left
                        // margin of width/19. Example: width 1080 gives 270 px squares and 56 px
                        // margins.
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(width / 4, width / 4);
                        ImageView phono = new ImageView(OtherInfoActivity.this);
                        param1.setMargins(width / 19, 0, 0, 0);
                        phono.setScaleType(ImageView.ScaleType.FIT_XY);
                        Picasso.with(OtherInfoActivity.this).load(list.get(j * 3 + k).getThumbnailUrl(true, 100, 100)).into(phono);
                        bigPhoto.addView(phono, param1);
                        // The tag holds the photo's flat index j*3+k in the filtered list, and the
                        // click handler uses it to find the file and to report the position.
                        phono.setTag(j * 3 + k);
                        phono.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AVFile file= list.get((Integer) v.getTag());
                                Intent intent=new Intent(OtherInfoActivity.this,SpaceImageDetailActivity.class);
                                intent.putExtra("images",file.getUrl());
                                intent.putExtra("position", ((Integer) v.getTag()).intValue());
                                int[] location = new int[2];
                                v.getLocationOnScreen(location);
                                intent.putExtra("locationX", location[0]);
                                intent.putExtra("locationY", location[1]);
                                intent.putExtra("file", ((Integer) v.getTag()).intValue());
                                intent.putExtra("sum", list.size());
                                intent.putExtra("width", v.getWidth());
                                intent.putExtra("height", v.getHeight());
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        });
                    }
                    // With a multiple of three photos the last row is empty and is left out.
                    if (rowSize > 0) {
                        autoBj.addView(view);
                    }
                }
            }
            // Cleared even when no photo survives the filter, so later loads never add rows.
            isFirst = false;
        }
    }

    private void initViews() {
        // 35 dp converted to pixels is passed to Options.getCircleOptions to build the display
        // options used for the avatar.
        int dip2px= DisplayUtil.dip2px(this, 35);
        mOptions = Options.getCircleOptions(dip2px);
        back = (ImageView) findViewById(R.id.other_info_left);
        header = (ImageView) findViewById(R.id.other_info_head_image);
        userName = (TextView) findViewById(R.id.other_info_name);
        userAge = (TextView) findViewById(R.id.other_info_age);
        userAdress = (TextView) findViewById(R.id.other_info_loction);
        userSchool = (TextView) findViewById(R.id.other_info_school_name);
        userEmail = (TextView) findViewById(R.id.other_info_email_name);
        userQm = (TextView) findViewById(R.id.other_info_qm_name);
        title = (TextView) findViewById(R.id.info_title_name);
        Attent = (TextView) findViewById(R.id.attened);
        SendMsg = (TextView) findViewById(R.id.send_msg);
        Attent.setOnClickListener(this);
        SendMsg.setOnClickListener(this);
        back.setOnClickListener(this);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // Screen width in pixels, used by addPic to size the thumbnails.
        width = display.getWidth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the profile and the follow state after the user
        // comes back from another screen.
        initDatas();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.other_info_left:
                finish();
                break;
            case R.id.attened:
                if (AVUser.getCurrentUser() == null) {
                    toast("未登录！");
                } else {
                    // A followed profile is unfollowed. Following needs objUser to be loaded, and
                    // the button stays disabled until toAttent's save finishes, which blocks
                    // repeated taps from creating duplicate records.
                    if (isAttented) {
                        cancelAttent();
                    } else if (objUser != null) {
                        Attent.setEnabled(false);
                        Attent.setFocusable(false);
                        toAttent();
                    }
                }
                break;
            case R.id.send_msg:
                if (AVUser.getCurrentUser() == null) {
                    toast("未登录！");
                } else if (objUser != null) {
                    // Messaging yourself is refused by comparing objectIds. Until initDatas has
                    // loaded objUser, the tap does nothing.
                    if (!AVUser.getCurrentUser().getObjectId().equals(objUser.getObjectId())) {
                        Intent intent = new Intent();
                        intent.setClass(OtherInfoActivity.this, ChatActivity.class);
                        // The chat is keyed by the target's login username, with the display name
                        // sent as the nickname.
                        intent.putExtra("userId", objUser.getUsername());
                        intent.putExtra("userNick", objUser.getString("user_name"));
                        startActivity(intent);
                    } else {
                        toast("不能给自己发消息");
                    }
                }
                break;
        }
    }

    /**
     * Following yourself is refused by comparing objectIds. A new "tswifi_fans" row stores the
     * profile as user_id and the current user as fans_user. After a successful save, object holds
     * the row so cancelAttent can delete it. A failed save resets the label but leaves isAttented
     * unchanged. Every path enables the button again.
     */
    private void toAttent() {
        if (!AVUser.getCurrentUser().getObjectId().equals(objUser.getObjectId())) {
            final AVObject obj = new AVObject("tswifi_fans");
            obj.put("user_id", objUser);
            obj.put("fans_user", AVUser.getCurrentUser());
            obj.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        object = obj;
                        Attent.setText(attented);
                        toast("关注成功");
                        isAttented = true;
                    } else {
                        toJson(e.getMessage());
                        e.printStackTrace();
                        Attent.setText(noAttented);
                    }
                    Attent.setEnabled(true);
                    Attent.setFocusable(true);
                }
            });
        } else {
            toast("不能关注自己！");
            Attent.setEnabled(true);
            Attent.setFocusable(true);
        }
    }

    private void cancelAttent() {
        // Deletes the follow record by its objectId through a cloud query. This needs object to be
        // set, which happens only after checkFans finds a match or toAttent saves. If the delete
        // fails, isAttented stays true, so the next tap tries to delete again.
        String dql = "delete from tswifi_fans where objectId='" + object.getObjectId() + "'";
        AVQuery.doCloudQueryInBackground(dql, new CloudQueryCallback<AVCloudQueryResult>() {
            @Override
            public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                if (e == null) {
                    Attent.setText(noAttented);
                    isAttented = false;
                    toast("已取消关注");
                } else {
                    e.printStackTrace();
                    toJson(e.getMessage());
                    isAttented = true;
                }
            }
        });
    }
}
