/*
 * Shows one wifi's detail screen and drives three actions from it: connecting, sharing, and
 * joining the wifi's group chat. The wifi record comes from the launching intent, and the isLocked
 * and isConnected flags decide whether the lock background shows and whether chat and share
 * proceed or redirect to LockActivity. Connecting runs connectWifi, then a background wait, then
 * hander message 0, which compares the joined BSSID with the WIFI_SSID extra; checkNet then pings
 * and posts message 1 with the result held in isAvble. Chat runs checkGroup, which joins the found
 * group through addGroupChat or creates one on the server and repeats checkGroup.
 */
package com.peltevan.tswifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;
import com.peltevan.tswifi.untils.WifiAdmin;
import com.peltevan.tswifi.views.ShareDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartsBeatyActivity extends BaseActivity{
	private ImageView back;
	private TextView chat,share,connect;
	private Intent intent;
	private WifiManager mWifiManager;
	/**
	 * isError records that the single retry of connectWifi has been used; addGroup decides whether
	 * addGroupChat opens ChatActivity after joining.
	 */
	private boolean isLocked=false,isConnected=false,addGroup=true,isError=false;
	private WifiAdmin wifiAdmin;
	private AVObject wifi;
	private LinearLayout lockBj;
	private String groupId;
	@Override
	public String setPagerName() {
		return "wifi详情界面";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hearts_beaty);
		initViews();
	}
	private void initViews() {
		wifiAdmin=new WifiAdmin(this);
		mWifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		if (!mWifiManager.isWifiEnabled()) //若wifi未开启，则开启wifi
		{
			mWifiManager.setWifiEnabled(true);
		}
		back=(ImageView) this.findViewById(R.id.hearts_left);
		connect=(TextView) this.findViewById(R.id.hearts_next);
		share=(TextView) this.findViewById(R.id.hearts_share);
		chat=(TextView) this.findViewById(R.id.hearts_chat);
		lockBj=(LinearLayout) this.findViewById(R.id.lock_bj);
		back.setOnClickListener(this);
		connect.setOnClickListener(this);
		share.setOnClickListener(this);
		chat.setOnClickListener(this);
		
		intent=getIntent();
		// This record may be replaced below by the "public" extra, which takes precedence.
		wifi=(AVObject) intent.getParcelableExtra("wifi");

		String ssid=intent.getStringExtra("WIFI_SSID");
		// isConnected is set only when a "NoTs" extra exists and is not "0", and the WIFI_SSID
		// extra equals the BSSID the device is currently on, so WIFI_SSID carries a BSSID value
		// here.
		if(ssid!=null&&intent.getStringExtra("NoTs")!=null&&!intent.getStringExtra("NoTs").equals("0")){
				Log.e("ssid",wifiAdmin.getBSSID()+"--->"+ssid);
			if(ssid.equals(wifiAdmin.getBSSID())){
				isConnected=true;
			}
		}
		// The presence of a "lock" extra, whatever its value, is enough to set isLocked.
		if(intent.getStringExtra("lock")!=null){
			isLocked=true;
		}
		if (isLocked||isConnected) {
			lockBj.setVisibility(View.VISIBLE);
		}else{
			lockBj.setVisibility(View.GONE);
		}
		// Besides replacing wifi, a non-null "public" extra is what onClick checks to allow a
		// direct connection and chat or share without LockActivity.
		if(intent.getParcelableExtra("public")!=null){
			wifi=intent.getParcelableExtra("public");
		}
	}
	@Override
	public void onClick(View v) {
		Intent intents=new Intent();
		// With no logged-in user, every click, including back, goes to LoginActivity instead.
		if (AVUser.getCurrentUser()!=null) {
			switch (v.getId()) {
			case R.id.hearts_left:
				this.finish();
				break;
			case R.id.hearts_next:
				if (!isConnected) {
					// A public network drops the current connection first and connects with type
					// 3; otherwise the user is sent to LockActivity and this screen finishes.
					if (intent.getParcelableExtra("public")!=null) {
						if (isWifiConnected(this)) {
							wifiAdmin.disconnectWifi(mWifiManager
									.getConnectionInfo().getNetworkId());
						}
						connectWifi(intent.getStringExtra("SSID"),3);
					}else{
						intents.setClass(HeartsBeatyActivity.this, LockActivity.class);
						intents.putExtra("SSID", intent.getStringExtra("SSID"));
						intents.putExtra("WIFI_SSID", intent.getStringExtra("WIFI_SSID"));
						startActivity(intents);
						finish();
					}
				}else{
					toast("已连上此WIFI！");
				}
				break;
			case R.id.hearts_chat:
				if (isLocked||isConnected||intent.getParcelableExtra("public")!=null) {
					// The button stays disabled while the lookup or creation runs; only the
					// failure callbacks in checkGroup and creatGroup re-enable it.
					chat.setEnabled(false);
					chat.setFocusable(false);
					// Set to true here because the post-connect path in message 1 sets it to false
					// before calling getGroup.
					addGroup=true;
					checkGroup();
				}else{
					intents.setClass(HeartsBeatyActivity.this, LockActivity.class);
					intents.putExtra("SSID", intent.getStringExtra("SSID"));
					startActivity(intents);
				}
				break;
			case R.id.hearts_share:
				if (isLocked||isConnected||intent.getParcelableExtra("public")!=null) {
					ShareDialog dialog=new ShareDialog(this, R.style.MyDialog, wifi);
					dialog.show();
				}else{
					intents.setClass(HeartsBeatyActivity.this, LockActivity.class);
					intents.putExtra("SSID", intent.getStringExtra("SSID"));
					startActivity(intents);
				}
				break;
			default:
				break;
			}
		}else{
			inTent(LoginActivity.class, null);
		}
	}
	/**
	 * 检查群组是否存在
	 */
	private void checkGroup(){
		// With a null wifi nothing is queried, so the chat button stays disabled.
		if (wifi!=null) {
			AVQuery<AVObject> query=new AVQuery<>("tswifi_group");
			query.whereEqualTo("wifi_id", wifi);
			query.findInBackground(new FindCallback<AVObject>() {
				
				@Override
				public void done(List<AVObject> list, AVException e) {
					if (e==null) {
						// The first matching group is used; an empty result creates one, and
						// creatGroup's success callback calls checkGroup again to find it.
						if (list.size()>0) {
							addGroupChat(list.get(0));
						}else{
							creatGroup(wifi);
						}
					}else{
						chat.setEnabled(true);
						chat.setFocusable(true);
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * 创建群组
	 * @param wifi wifi对象
	 */
	private void creatGroup(AVObject wifi){
		RequestParams param=new RequestParams();
		// The group name is the SSID extra followed by the character 群, and the group is tied to
		// the wifi's objectId.
		param.put("group_name", intent.getStringExtra("SSID")+"群");
		param.put("wifi_id", wifi.getObjectId());
		HttpClientHelper.post(this, MyKeys.GREAT_GROUP, param, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e("fail", "----->"+errorResponse);
				chat.setEnabled(true);
				chat.setFocusable(true);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.e("API", "----->"+response.toString());
				// Only a res value of 1 repeats the lookup; any other value ends the flow here.
				if (statusCode==200) {
					try {
						if (response.getInt("res")==1) {
							checkGroup();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * 获取群组
	 */
	private void getGroup(){
		// Looks up the wifi record whose wifi_mac equals the WIFI_SSID extra, replaces wifi with
		// the first match, and then runs checkGroup. Message 1 calls it with addGroup false, so
		// the user joins the group but is not taken to the chat.
		if (wifi!=null) {
			AVQuery<AVObject> query=new AVQuery<>("tswifi_wifi");
			query.whereEqualTo("wifi_mac", intent.getStringExtra("WIFI_SSID"));
			query.findInBackground(new FindCallback<AVObject>() {
				
				@Override
				public void done(List<AVObject> list, AVException e) {
					if (e==null) {
						if (list.size()>0) {
							wifi=list.get(0);
							checkGroup();
						}
					}else{
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * 入群
	 */
	private void addGroupChat(AVObject group){
		Log.e("group",group.getObjectId()+"e");
    	// joinGroup is a blocking network call, so it runs off the main thread; a
    	// HyphenateException is only logged, and ChatActivity still opens when addGroup is true.
    	Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					EMClient.getInstance().groupManager().joinGroup(group.getString("groupid"));
				} catch (HyphenateException e) {
					e.printStackTrace();
				}
				if (addGroup) {
					Intent intent=new Intent();
					intent.setClass(HeartsBeatyActivity.this,ChatActivity.class);
					// chatType 2 with the group's groupid passed as userId opens the group
					// conversation.
					intent.putExtra("chatType", 2);
					intent.putExtra("userId", group.getString("groupid"));
					startActivity(intent);
				}
			}
		});
    	thread.start();
	}
	private void connectWifi(String SSID,int type){
		// Type 1 is the retry issued from message 0, where the dialog from the first attempt is
		// still open, so it is not shown again.
		if (type!=1) {
			showRoundProcessDialog(HeartsBeatyActivity.this, R.layout.login_process_dialog_anim);
		}
		// An existing saved configuration for this SSID is re-enabled; otherwise a new one is
		// built from the SSID, the record's wifi_pwd and the type.
		if (wifiAdmin.IsExsits(SSID)!=null) {
			mWifiManager.enableNetwork(wifiAdmin.IsExsits(SSID).networkId, true);
		}else{
			wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(SSID, wifi.getString("wifi_pwd"), type));
		}
		// Waits a fixed 4 seconds for the association before message 0 checks the connection
		// state.
		Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg=new Message();
				msg.what=0;
				hander.sendMessage(msg);
			}
		});
		thread.start();
	}
	/**
	 * Runs on the main thread. Message 0 arrives after a connect attempt, and message 1 arrives
	 * after checkNet's ping.
	 */
	private Handler hander=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (isWifiConnected(HeartsBeatyActivity.this)) {
					Log.e("tag", "-->"+intent.getStringExtra("WIFI_SSID")+"+"+mWifiManager.getConnectionInfo().getBSSID());
					// The device is connected, but to a different access point than WIFI_SSID, so
					// the screen opens LockWifiMapActivity with isError instead of pinging.
					if (intent.getStringExtra("WIFI_SSID").equals(mWifiManager
							.getConnectionInfo().getBSSID())) {
						checkNet(MyKeys.PING);
					}else{
						Intent intents=new Intent();
						intents.putExtra("isError", true);
						intents.putExtra("SSID", intent.getStringExtra("SSID"));
						intents.putExtra("WIFI_SSID", intent.getStringExtra("WIFI_SSID"));
						intents.setClass(HeartsBeatyActivity.this, LockWifiMapActivity.class);
						startActivity(intents);
					}
				}else{
					// The first failure retries once with type 1; a second failure dismisses the
					// dialog, shows a wrong-password toast and opens LockWifiMapActivity.
					if (!isError) {
						isError=true;
						connectWifi(intent.getStringExtra("SSID"),1);
					}else{
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
						toast("密码错误");
						Intent intents=new Intent();
						intents.putExtra("SSID", intent.getStringExtra("SSID"));
						intents.putExtra("WIFI_SSID", intent.getStringExtra("WIFI_SSID"));
						intents.putExtra("isError", true);
						intents.setClass(HeartsBeatyActivity.this, LockWifiMapActivity.class);
						startActivity(intents);
						Log.e("SSID", "----->" + intent.getStringExtra("SSID"));
					}
				}
				break;
			case 1:
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				// isAvble was written by pingIpAddress on the worker thread before message 1 was
				// sent.
				if (isAvble) {
					toast("已连上WIFI网络");
					isLocked=true;
					isConnected=true;
					addGroup=false;
					lockBj.setVisibility(View.VISIBLE);
					// All three flags are updated and the lock background is shown before getGroup
					// joins the wifi's group silently.
					getGroup();
				}else{
					toast("手机网络错误，请检查网络!");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * Holds the most recent ping result for message 1 to read.
	 */
	private boolean isAvble;
	/**
	 * 判断网络是否可用
	 * @return 是否可用
	 */
	private boolean pingIpAddress(String ip_address) {
		try {
			// -c 2 sends two packets and -w 100 sets a 100-second deadline; ping exits with status
			// 0 only when replies were received, and any exception counts as unavailable.
			Process process = Runtime.getRuntime().exec("/system/bin/ping -c 2 -w 100 " + ip_address);
			int status = process.waitFor();
			if (status == 0) {
				isAvble = true;
			} else {
				isAvble = false;
			}
		} catch (Exception e) {
			isAvble = false;
			e.printStackTrace();
		}
		return isAvble;
	}
	/**
	 * 判断是否有网
	 * @param net ip
	 */
	private void checkNet(final String net){
		Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					pingIpAddress(net);
					// After the ping finishes, waits another 4 seconds before posting message 1.
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg=new Message();
				msg.what=1;
				hander.sendMessage(msg);
			}
		});
		thread.start();
	}
}
