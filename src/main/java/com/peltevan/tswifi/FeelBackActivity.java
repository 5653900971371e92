/*
 * Collects free-text feedback and saves it to the backend as a tswifi_feedback object linked to
 * the signed-in user. initViews wires the back and submit views to onClick, and submit passes the
 * typed text to goCommit. goCommit either toasts about empty input or saves in the background; the
 * screen closes only when the save callback reports no error.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.MyApplication;

public class FeelBackActivity extends BaseActivity{
    private ImageView back;
    private EditText content;
    private Button commit;

    @Override
    public String setPagerName() {
        return "意见反馈界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_backly);
        // Registers with the application-wide activity list so the app can track or close this
        // screen with the others.
        MyApplication.getInstance().addActivity(this);
        initViews();
    }

    private void initViews(){
        back = (ImageView) findViewById(R.id.back_left);
        content = (EditText) findViewById(R.id.back_edit);
        commit = (Button) findViewById(R.id.back_commit);
        // The activity itself is the click listener, so onClick must dispatch on view id.
        commit.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_left:
                finish();
                break;
            case R.id.back_commit:
                goCommit(content.getText().toString());
                break;
        }
    }

    private void goCommit(String result){
        // Only emptiness is rejected; text made only of spaces still has a length above zero and
        // is saved.
        if(result.length()>0){
            AVObject obj = new AVObject("tswifi_feedback");
            // Stores the current user as a pointer; if nobody is signed in, the value passed is
            // whatever getCurrentUser returns.
            obj.put("user_id", AVUser.getCurrentUser());
            obj.put("feedback_content", result);
            obj.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if(e==null){
                        finish();
                        toast("反馈成功！");
                    }else{
                        // On a failed save the screen stays open, so the typed text remains for
                        // another try.
                        toJson(e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }else{
            toast("反馈内容不能为空！");
        }
    }
}
