/*
 * A full-screen viewer for one image of the current user's user_img list, opened with the image
 * URL, its index, the total count and its on-screen bounds. Tapping delete asks for confirmation,
 * then runs two steps. updateUrl reloads the user and deletes the file at that index, then update
 * removes that entry from the list, saves the user and closes the screen. Back runs
 * SmoothImageView's out transform and finishes once that reports mode 2. A header extra hides the
 * delete and counter views.
 */
package com.peltevan.tswifi;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.views.SmoothImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * space图片浏览
 *
 */
public class SpaceImageDetailActivity extends BaseActivity {

    private int mLocationX;
    private int mLocationY;
    private int mWidth;
    private int mHeight;
    private String mImageUrl;
    private int mPosition;
    /**
     * This is the 0-based index of the shown image in user_img. It is used both for the counter
     * and to choose which file to delete.
     */
    private int num;
    private TextView del;
    private SmoothImageView imageView = null;
    private TextView number;
    private ProgressBar bar;
    /**
     * This list is filled from the reloaded user and saved back without the deleted file.
     */
    private ArrayList<AVFile> arrayList = new ArrayList<AVFile>();// 删除后重新添加之后的数组

    @Override
    public String setPagerName() {
        return "空间图片界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires a window feature to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.space_image);
        // The images extra is read as a Serializable and cast to String.
        mImageUrl = (String) getIntent().getSerializableExtra("images");
        mPosition = getIntent().getIntExtra("position", 0);

        // 获取传入的图片显示位置
        mLocationX = getIntent().getIntExtra("locationX", 0);
        mLocationY = getIntent().getIntExtra("locationY", 0);
        mWidth = getIntent().getIntExtra("width", 0);
        mHeight = getIntent().getIntExtra("height", 0);
        num = getIntent().getIntExtra("file", 0);

        // 初始化控件
        imageView = (SmoothImageView) findViewById(R.id.smooth_imgae_id);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        bar = (ProgressBar) findViewById(R.id.image_progress_bar);
        // Without a URL nothing loads, and the progress bar stays visible.
        if (mImageUrl != null) {
            ImageLoader.getInstance().loadImage(mImageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    imageView.setImageBitmap(loadedImage);
                    bar.setVisibility(View.GONE);
                }
            });
        }

        del = (TextView) findViewById(R.id.smooth_text);
        number = (TextView) findViewById(R.id.smooth_num);
        // Shows the 1-based index and then sum. For example, num 2 of sum 5 shows "3/5".
        number.setText((num + 1) + "/" + getIntent().getIntExtra("sum", 0));
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        // When a header extra is present, this viewer only displays, with no delete or counter.
        if (getIntent().getStringExtra("header") != null) {
            del.setVisibility(View.GONE);
            number.setVisibility(View.GONE);
        }
    }

    /**
     * 删除图片时对话框显示
     */
    private void confirmDelete() {
        // The labels are swapped relative to the buttons. The positive button reads "取消" (cancel)
        // and does nothing, and the negative button reads "确定" (confirm) and starts the delete.
        new AlertDialog.Builder(this)
                .setTitle("确认删除吗？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updateUrl();
                    }
                })
                .show();
    }

    /**
     * 删除照片
     */
    private void updateUrl() {
        // The user is reloaded with user_img included, so the list holds AVFile objects that can
        // be deleted.
        AVQuery q = new AVQuery("_User");
        q.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
        q.include("user_img");
        q.getFirstInBackground(new GetCallback<AVUser>() {
            @Override
            public void done(final AVUser avUser, AVException e) {
                if (e == null) {
                    if (avUser != null) {
                        // num must be a valid index into this list, or get throws.
                        arrayList = (ArrayList<AVFile>) avUser.getList("user_img");
                        // The file is deleted first. The list entry is removed only after that
                        // succeeds, so a failed delete leaves user_img unchanged.
                        arrayList.get(num).deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    update(avUser);
                                } else {
                                    e.printStackTrace();
                                    toJson(e.getMessage());
                                }
                            }
                        });
                    }
                } else {
                    // A failed user query is only printed, and the user sees no message.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 删除后更新数据
     *
     * @param avUser
     */
    private void update(AVUser avUser) {
        // Because num is an int, this calls remove by index. For example, num 1 drops the second
        // file.
        arrayList.remove(num);
        avUser.put("user_img", arrayList);
        avUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    toast("删除成功！");
                    finish();
                } else {
                    toJson(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Each back press sets a new listener in place of the last one. The screen finishes only
        // for mode 2, and any other mode leaves it open.
        imageView.setOnTransformListener(new SmoothImageView.TransformListener() {

            @Override
            public void onTransformComplete(int mode) {
                if (mode == 2) {
                    finish();
                }
            }
        });
        imageView.transformOut();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // The default exit animation is turned off when finishing, so the image transform is
            // the only visible exit.
            overridePendingTransition(0, 0);
        }
    }
}
