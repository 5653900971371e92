/*
 * Shows a group's notice, taken from the "notice" extra, and lets a manager edit and save it. When
 * "isManager" is "no", the commit button is hidden and the text cannot take focus; otherwise
 * commit hands the text to goCommit, which writes it to the group record.
 */
package com.peltevan.tswifi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CloudQueryCallback;
import com.peltevan.tswifi.untils.MyApplication;

public class GroupNoticeActivity extends BaseActivity {
	private ImageView back;
	private EditText content;
	private Button commit;
	@Override
	public String setPagerName() {
		return "群消息界面";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_notice);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.noctic_back_left);
		content = (EditText) findViewById(R.id.group_notice_edit);
		commit = (Button) findViewById(R.id.notice_back_commit);
		commit.setOnClickListener(this);
		if (getIntent().getStringExtra("isManager").equals("no")) {
			commit.setVisibility(View.GONE);
			content.setFocusable(false);   
			content.setFocusableInTouchMode(false);
		}
		content.setText(getIntent().getStringExtra("notice"));
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.noctic_back_left:
			finish();
			break;
		case R.id.notice_back_commit:
			goCommit(content.getText().toString());
			break;
		}
	}

	private void goCommit(String result) {
		// Empty text is rejected with a toast before any request is made.
		if(result.length()>0){
			// A CQL update whose two placeholders are filled, in order, by the trailing arguments:
			// the box's text, then the group id from the string extra "groupId".
			AVQuery.doCloudQueryInBackground("update tswifi_group set group_notice=? where objectId=?", new CloudQueryCallback<AVCloudQueryResult>() {
				@Override
				public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
					if(e == null){
						toast("更新成功！");
						// The page closes only on success; on failure it stays open with the text
						// intact and the error message goes to toJson.
						finish();
					}else{
						e.printStackTrace();
						toJson(e.getMessage());
					}
				}
			}, content.getText().toString(), getIntent().getStringExtra("groupId"));
		}else{
			toast("群公告不能为空！");
		}
	}
}
