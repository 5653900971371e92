/*
 * A share screen with a back icon and three platform icons for QQ, WeChat and Weibo. Each platform
 * icon hands its ShareSDK platform name to toShare. toShare builds the content for that platform
 * and attaches a listener that shows a toast on error or cancel. It then shares through the
 * platform looked up by the same name. ShareSDK is stopped when the screen is destroyed.
 */
package com.peltevan.tswifi;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.peltevan.tswifi.untils.MyApplication;

import java.util.HashMap;

/**
 * 分享界面
 */
public class ShareActivity extends BaseActivity {

	private ImageView back;
	private ImageView qqView;
	private ImageView wechatView;
	private ImageView Sina;

	/**
	 * These names serve two purposes: looking up the ShareSDK platform, and choosing which params
	 * object to build and send.
	 */
	private static final String qqShare = QQ.NAME;
	private static final String weChatShare = Wechat.NAME;
	private static final String sinaShare = SinaWeibo.NAME;

	@Override
	public String setPagerName() {
		return "分享界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.share_left);
		qqView = (ImageView) findViewById(R.id.share_qq);
		wechatView = (ImageView) findViewById(R.id.share_weChat);
		Sina = (ImageView) findViewById(R.id.share_weiBo);
		back.setOnClickListener(this);
		qqView.setOnClickListener(this);
		wechatView.setOnClickListener(this);
		Sina.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops ShareSDK together with this screen.
		ShareSDK.stopSDK(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_left:
			finish();
			break;
		case R.id.share_qq:
			toShare(qqShare);
			break;
		case R.id.share_weChat:
			toShare(weChatShare);
			break;
		case R.id.share_weiBo:
			toShare(sinaShare);
			break;
		}
	}

	// 分享
	/**
	 * @Title: toShare
	 * @Description: 分享
	 * @param NAME
	 * @return: void
	 */
	private void toShare(String NAME) {

		// Only the params object matching NAME is built, and the others stay null. The checks near
		// the end follow the same branches, so a null object is never shared for a known name.
		QQ.ShareParams qq = null;
		SinaWeibo.ShareParams sina = null;
		Wechat.ShareParams wechat = null;

		if (NAME.equals(qqShare)) {
			qq = new QQ.ShareParams();
			qq.setTitle("天神WIFI");
			qq.setTitleUrl("http://www.shareapp.example");
			qq.setText("随着移动互联网的到来，人们对移动端网络的需求也越来越大，要求也越来越高。但现实面对人们的需求却存在不少障碍，降低了人们对移动网络带来的辛福感，其中最大的两个障碍是：网速和网费。网速随着4G的普及基本不是问题，虽然还有很大一部分人生活在2G和3G时代。但网费想降下来可就难了，毕竟涉及三大垄断国企的利润，嘴里的肉怎能轻易放下。这也是人们对wifi需求如此大的一个根本原因。而我们做的就是一款为用户提供免费wifi上网的应用软件“天神wifi");
			qq.setImageUrl("http://img1.imgtn.bdimg.com/it/u=3997818033,4192759340&fm=21&gp=0.jpg");
			qq.setSite("天神WIFI");
			qq.setSiteUrl("http://www.shareapp.example");
		} else if (NAME.equals(weChatShare)) {
			wechat = new Wechat.ShareParams();
			wechat.imageData = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_app);
			wechat.shareType = 4;
			wechat.setTitle("天神WIFI");
			wechat.setUrl("http://www.shareapp.example");
			wechat.setText("随着移动互联网的到来，人们对移动端网络的需求也越来越大，要求也越来越高。但现实面对人们的需求却存在不少障碍，降低了人们对移动网络带来的辛福感，其中最大的两个障碍是：网速和网费。网速随着4G的普及基本不是问题，虽然还有很大一部分人生活在2G和3G时代。但网费想降下来可就难了，毕竟涉及三大垄断国企的利润，嘴里的肉怎能轻易放下。这也是人们对wifi需求如此大的一个根本原因。而我们做的就是一款为用户提供免费wifi上网的应用软件“天神wifi");
		} else if (NAME.equals(sinaShare)) {
			sina = new SinaWeibo.ShareParams();
			sina.setText("天神WIFI");
			sina.setImageUrl("http://img1.imgtn.bdimg.com/it/u=3997818033,4192759340&fm=21&gp=0.jpg");
			// This clears the stored Weibo authorization before each Weibo share, so that share
			// starts without a saved account.
			Platform weibo = ShareSDK.getPlatform(sinaShare);
			weibo.removeAccount();
		}

		Platform platform = ShareSDK.getPlatform(NAME);
		// A completed share does nothing. Only an error or a cancel gives feedback, as a toast.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				toast("分享失败！");
			}

			@Override
			public void onCancel(Platform platform, int action) {
				toast("已取消！");
			}
		});
		// These checks repeat the ones above, so each platform receives the params built for it. A
		// NAME that matches none of the three shares nothing.
		if (NAME.equals(qqShare)) {
			platform.share(qq);
		} else if (NAME.equals(sinaShare)) {
			platform.share(sina);
		} else if (NAME.equals(weChatShare)) {
			platform.share(wechat);
		}
	}
}
