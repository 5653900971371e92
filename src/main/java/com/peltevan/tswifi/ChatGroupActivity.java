/*
 * Group information screen for a chat group, identified by the "groupId" string extra. On every
 * resume getGroup loads the matching tswifi_group record into object. That load starts two chains:
 * getMembers, then getManager and a grid refresh; and initDatas, then checkFans, the QR code and
 * checkAdmin. The shared fields object, followRecord, memberRecord, isManager and isAttented are
 * filled by those callbacks and read by the click handlers. Most click handlers need object to be
 * loaded first. A follow writes a tswifi_followwifi row, then a tswifi_groupmember row; an
 * unfollow deletes both. Message blocking goes straight to the chat SDK.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.peltevan.tswifi.adapters.GridAdapter;
import com.peltevan.tswifi.untils.MyApplication;
import com.peltevan.tswifi.views.CleanableEditText;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 群信息界面
 */
public class ChatGroupActivity extends BaseActivity {

	private RelativeLayout goAllGroup;
	private TextView save;
	private ImageView codeImage;
	private RelativeLayout viewBj;

	private RelativeLayout showCode;
	private TextView goSq;
	private ImageView back;

	private GridView gridView;

	private GridAdapter adapter;

	private TextView toggleText;
	private ToggleButton toggleButton;

	private TextView groupAdmin;
	private TextView allNum;

	private RelativeLayout noticeBj;
	private TextView AttendGroup;

	/**
	 * The tswifi_group record loaded by getGroup, with wifi_id included; null until that query
	 * returns.
	 */
	private AVObject object;
	/**
	 * The current user's tswifi_followwifi row for this group's wifi, set by checkFans or
	 * toAttent; cancelAtten deletes it by objectId.
	 */
	private AVObject followRecord;
	/**
	 * The current user's tswifi_groupmember row, found in getMembers or created in
	 * commitGroMember; cancelAtten deletes it.
	 */
	private AVObject memberRecord;
	private TextView groupForUs;
	private CleanableEditText groupName;

	/**
	 * User objects shown in the grid; getMembers replaces the whole list, and getManager passes it
	 * to the adapter.
	 */
	private List<AVObject> datas = new ArrayList<>();
	private List<String> members = new ArrayList<>();
	/**
	 * Group notice text cached by initDatas and handed on to the notice screen.
	 */
	private String noctice;

	@Override
	public String setPagerName() {
		return "聊天群组界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_info);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}



	/**
	 * Set true by checkAdmin when the current user is the approved manager (state "1"); nothing
	 * here sets it back to false.
	 */
	private boolean isManager = false;
	private void initViews() {
		back = (ImageView) findViewById(R.id.group_info_back);
		showCode = (RelativeLayout) findViewById(R.id.show_code);
		goSq = (TextView) findViewById(R.id.group_info_shenqing);
		viewBj = (RelativeLayout) findViewById(R.id.ItemImage_view);
		codeImage = (ImageView) findViewById(R.id.code_iamge);
		allNum = (TextView) findViewById(R.id.all_group_item_title);
		groupName = (CleanableEditText) findViewById(R.id.group_info_name);
		groupForUs = (TextView) findViewById(R.id.group_info_address_tex);
		groupAdmin = (TextView) findViewById(R.id.group_info_qm_tex);
		noticeBj = (RelativeLayout) findViewById(R.id.group_notice_bj);
		AttendGroup = (TextView) findViewById(R.id.group_info_attent);
		save = (TextView) findViewById(R.id.group_edit_info_save);
		gridView = (GridView) findViewById(R.id.group_gridview);
		goAllGroup = (RelativeLayout) findViewById(R.id.all_people_bj);

		goAllGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChatGroupActivity.this,
						GroupChatMemActivity.class);
				// Passes the group record itself under "groupId"; the manager flag is added only
				// when true.
				intent.putExtra("groupId", object);
				if (isManager) {
					intent.putExtra("isManager", "ok");
				}
				startActivity(intent);
			}
		});
		save.setOnClickListener(this);
		codeImage.setOnClickListener(this);
		showCode.setOnClickListener(this);
		noticeBj.setOnClickListener(this);
		toggleButton = (ToggleButton) findViewById(R.id.toggle_bt1);
		toggleText = (TextView) findViewById(R.id.toggle_text);
		// The listener is attached before the initial state is set below, so a setChecked that
		// changes the state also fires it and sends the matching block or unblock request.
		toggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							toggleText.setText("打开");
							blockMsg(
									true,
									ChatGroupActivity.this.getIntent()
											.getStringExtra("groupId"));
						} else {
							toggleText.setText("关闭");
							blockMsg(
									false,
									ChatGroupActivity.this.getIntent()
											.getStringExtra("groupId"));
						}
					}
				});
		AttendGroup.setOnClickListener(this);
		goSq.setOnClickListener(this);
		back.setOnClickListener(this);
		// Reads the block state from the chat SDK's group by the string id. Any exception is only
		// logged and leaves the toggle as the layout set it.
		try {
			if (EMClient.getInstance().groupManager()
					.getGroup(getIntent().getStringExtra("groupId"))
					.isMsgBlocked()) {
				toggleText.setText("打开");
				toggleButton.setChecked(true);
			} else {
				toggleText.setText("关闭");
				toggleButton.setChecked(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The adapter starts with the empty list; rows appear only after getManager calls refresh.
		adapter = new GridAdapter(this, datas);
		gridView.setAdapter(adapter);

	}

	/**
	 * The group-manager calls run on a new thread, off the UI thread. A failure is only logged,
	 * and the toggle is not reverted.
	 */
	private void blockMsg(final boolean isChecked, final String groupId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isChecked) {
						// 设置消息屏蔽
						EMClient.getInstance().groupManager()
								.blockGroupMessage(groupId);
					} else {
						// 取消屏蔽群消息
						EMClient.getInstance().groupManager()
								.unblockGroupMessage(groupId);
					}
				} catch (HyphenateException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();

	}

	private void getMembers(AVObject group) {
		AVQuery<AVObject> query = new AVQuery<>("tswifi_groupmember");
		query.whereEqualTo("group_id", group);
		query.include("user_id");
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException avException) {
				if (avException == null) {
					// Builds a new list instead of clearing, so the adapter keeps the old rows
					// until getManager refreshes it.
					datas = new ArrayList<>();
					if (avObjects.size() > 0) {
						for (AVObject object : avObjects) {
							// include("user_id") makes getAVUser return a filled user, so
							// user_name can be read later.
							datas.add(object.getAVUser("user_id"));
							if (object.getAVUser("user_id").getObjectId()
									.equals(AVUser.getCurrentUser()
											.getObjectId())) {
								memberRecord = object;
							}
						}
						// The manager lookup and grid refresh run only when the group has members.
						// With none, only the count "(0)" is updated.
						getManager(group);
					}
					allNum.setText("全体成员(" + avObjects.size() + ")");
				} else {
					avException.printStackTrace();
				}
			}
		});
	}

	/**
	 * Takes only the first approved manager row and finds that user in datas. It marks the user by
	 * setting the local copy's objectId to "0"; nothing is saved. The adapter is refreshed even
	 * when the query fails.
	 */
	private void getManager(AVObject group_id) {
		AVQuery<AVObject> query = new AVQuery<>("tswifi_groupmanager");
		query.whereEqualTo("group_id", group_id);
		query.whereEqualTo("state", "1");
		query.include("user_id");
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException avException) {
				if (avException == null) {
					if (avObjects.size() > 0) {
						for (int i = 0; i < datas.size(); i++) {
							if (datas.get(i).getObjectId()
									.equals(avObjects.get(0)
											.getAVUser("user_id").getObjectId())) {
								datas.get(i).setObjectId("0");
							}
							Log.e("member",
									"--->" + datas.get(i).getString("user_name"));
						}
					}
				} else {
					avException.printStackTrace();
				}
				adapter.refresh(datas);
			}
		});
	}

	/**
	 * The group text and the follow check depend on the null check. The QR code encodes JSON with
	 * the chat group id and "type":"0" as a 550×550 bitmap, and checkAdmin runs after it.
	 */
	private void initDatas(final AVObject object) {
		if (object != null) {
			noctice=object.getString("group_notice");
			groupName.setText(object.getString("group_name"));
			groupForUs.setText(noctice);
			checkFans(object);

		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("groupId", object.getString("groupid"));
		jsonObject.put("type", "0");
		Bitmap qrCodeBitmap = EncodingUtils
				.createQRCode(jsonObject.toString(), 550, 550, null);
		codeImage.setImageBitmap(qrCodeBitmap);
		checkAdmin(object);
	}

	/**
	 * Called from onResume, so the group reloads each time the screen comes back. Only the first
	 * matching record is used, and wifi_id is included for checkFans and toAttent.
	 */
	public void getGroup(String groupId) {
		AVQuery<AVObject> query = new AVQuery<>("tswifi_group");
		query.whereEqualTo("groupid", groupId);
		query.include("wifi_id");
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException avException) {
				if (avException == null) {
					if (avObjects.size() > 0) {
						ChatGroupActivity.this.object = avObjects.get(0);
						// Both chains start together and finish in any order; each writes its own
						// views.
						getMembers(ChatGroupActivity.this.object);
						initDatas(ChatGroupActivity.this.object);
					} else {
						toast("无此群信息！");
					}
				} else {
					toJson(avException.getMessage());
				}
			}
		});
	}

	/**
	 * Runs only when the string extra is present. The AND of the two queries requires this group
	 * and state "1". If the first match is the current user, the save button is shown, the name
	 * becomes editable and isManager is set. Any approved manager's name is shown and the apply
	 * button is hidden. With no manager, or on error, the apply button stays visible.
	 */
	private void checkAdmin(AVObject object) {
		if (getIntent().getStringExtra("groupId") != null) {
			AVQuery<AVObject> query = new AVQuery<>("tswifi_groupmanager");
			query.whereEqualTo("group_id", object);
			AVQuery<AVObject> query1 = new AVQuery<>("tswifi_groupmanager");
			query1.whereEqualTo("state", "1");
			AVQuery<AVObject> query2 = AVQuery.and(Arrays
					.asList(query, query1));
			query2.include("user_id");
			query2.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> avObjects,
								 AVException avException) {
					if (avException == null) {
						if (avObjects.size() > 0) {
							if (avObjects.get(0).getAVUser("user_id")
									.getObjectId()
									.equals(AVUser.getCurrentUser()
											.getObjectId())) {
								save.setVisibility(View.VISIBLE);
								groupName.setFocusable(true);
								groupName.setFocusableInTouchMode(true);
								isManager = true;
							}
							groupAdmin.setText(avObjects.get(0)
									.getAVUser("user_id").getString("user_name"));
							goSq.setVisibility(View.GONE);
						} else {
							goSq.setVisibility(View.VISIBLE);
						}
					} else {
						goSq.setVisibility(View.VISIBLE);
						avException.printStackTrace();
						toJson(avException.getMessage());
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_info_back:
			finish();
			break;
		case R.id.group_edit_info_save:
			commitGroupInfo();
			break;
		case R.id.show_code:
			viewBj.setVisibility(View.VISIBLE);
			break;
		case R.id.group_notice_bj:
			Intent intent = new Intent();
			// The notice screen gets the group's objectId, the cached notice and an "ok"/"no"
			// manager flag.
			intent.putExtra("groupId", object.getObjectId());
			intent.putExtra("notice",noctice);
			if(isManager){
				intent.putExtra("isManager", "ok");
			}else{
				intent.putExtra("isManager", "no");
			}
			intent.setClass(ChatGroupActivity.this,GroupNoticeActivity.class);
			startActivity(intent);
			break;
		case R.id.group_info_shenqing:
			checkSQ(object);
			break;
		case R.id.group_info_attent:
			// isAttented decides whether this tap follows or unfollows.
			if (!isAttented) {
				toAttent();
			} else {
				cancelAtten();
			}
			break;
		case R.id.code_iamge:
			viewBj.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Tracks whether the server holds a follow row for this user; set by checkFans and by the
	 * follow and unfollow callbacks.
	 */
	private boolean isAttented = false;

	/**
	 * Needs followRecord to be set. After the follow row is deleted, the member row is also
	 * deleted in the background, with no callback.
	 */
	private void cancelAtten() {
		AVQuery
				.doCloudQueryInBackground(
						"delete from tswifi_followwifi where objectId='" + followRecord.getObjectId() + "'",
						new CloudQueryCallback<AVCloudQueryResult>() {
							@Override
							public void done(AVCloudQueryResult avCloudQueryResult,
									AVException avException) {
								if (avException == null) {
									AttendGroup.setText("关注群聊");
									isAttented = false;
									toast("已取消关注");
									if (memberRecord != null) {
										memberRecord.deleteInBackground();
									}
								} else {
									avException.printStackTrace();
									toJson(avException.getMessage());
									// On failure the state stays followed, so the next tap tries
									// to unfollow again.
									isAttented = true;
								}
							}
						});
	}

	/**
	 * Two steps: the follow row links the user to the group's wifi, and only after it is saved
	 * does commitGroMember add the member row.
	 */
	private void toAttent() {
		final AVObject obj = new AVObject("tswifi_followwifi");
		obj.put("user_id", AVUser.getCurrentUser());
		obj.put("mywifi_id", object.getAVObject("wifi_id"));
		obj.saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException avException) {
				if (avException == null) {
					// Kept so a later unfollow can delete this exact row without querying again.
					followRecord = obj;
					commitGroMember();
				} else {
					toJson(avException.getMessage());
					avException.printStackTrace();
				}
			}
		});
	}

	private void commitGroMember() {
		// 存储群成员信息
		final AVObject obj = new AVObject("tswifi_groupmember");
		obj.put("group_id", object);
		obj.put("user_id", AVUser.getCurrentUser());
		obj.saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException avException) {
				if (avException == null) {
					toast("关注成功!");
					memberRecord = obj;
					AttendGroup.setText("取消关注");
					isAttented = true;
				} else {
					toJson(avException.getMessage());
					avException.printStackTrace();
					isAttented = false;
				}
			}
		});
	}

	/**
	 * Looks for a follow row that matches both the current user and this group's wifi, and takes
	 * the first as followRecord. A query error is treated as not followed.
	 */
	private void checkFans(AVObject object) {
		Log.e("objectId", object.getAVObject("wifi_id").getObjectId());
		AVQuery<AVObject> query1 = new AVQuery<>("tswifi_followwifi");
		query1.whereEqualTo("user_id", AVUser.getCurrentUser());

		AVQuery<AVObject> query2 = new AVQuery<>("tswifi_followwifi");
		query2.whereEqualTo("mywifi_id", object.getAVObject("wifi_id"));

		AVQuery<AVObject> query4 = AVQuery.and(Arrays
				.asList(query1, query2));
		query4.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException avException) {
				if (avException == null) {
					if (avObjects.size() > 0) {
						followRecord = avObjects.get(0);
						AttendGroup.setText("取消关注");
						isAttented = true;
					} else {
						AttendGroup.setText("关注群聊");
						isAttented = false;
					}
				} else {
					avException.printStackTrace();
					toJson(avException.getMessage());
					AttendGroup.setText("关注群聊");
					isAttented = false;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads everything from the backend on each resume, so edits made on other screens show
		// up.
		getGroup(getIntent().getStringExtra("groupId"));
	}

	/**
	 * The trailing arguments fill the ? placeholders in order: the typed group name, then the
	 * group's objectId.
	 */
	private void commitGroupInfo() {
		// 群名称由用户输入，以参数形式传入
		AVQuery
				.doCloudQueryInBackground(
						"update tswifi_group set group_name=? where objectId=?",
						new CloudQueryCallback<AVCloudQueryResult>() {
							@Override
							public void done(AVCloudQueryResult avCloudQueryResult,
									AVException avException) {
								if (avException == null) {
									toast("保存成功！");
								} else {
									avException.printStackTrace();
									toJson(avException.getMessage());
								}
							}
						},
						groupName.getText().toString(),
						object.getObjectId());
	}

	/**
	 * Any manager row for this group and user, whatever its state, counts as an existing
	 * application. Only when none exists does it open the request screen with the group record.
	 */
	private void checkSQ(final AVObject object) {
		AVQuery<AVObject> query = new AVQuery<>("tswifi_groupmanager");
		query.whereEqualTo("group_id", object);
		AVQuery<AVObject> query1 = new AVQuery<>("tswifi_groupmanager");
		query1.whereEqualTo("user_id", AVUser.getCurrentUser());
		AVQuery<AVObject> query2 = AVQuery.and(Arrays
				.asList(query, query1));
		query2.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> avObjects, AVException avException) {
				if (avException == null) {
					if (avObjects.size() > 0) {
						toast("您已申请过管理员");

					} else {
						Intent intent = new Intent();
						intent.putExtra("groupId", object);
						intent.setClass(ChatGroupActivity.this,
								RequestManagerActivity.class);
						startActivity(intent);
					}
				} else {
					avException.printStackTrace();
					toJson(avException.getMessage());
				}
			}
		});

	}
}
