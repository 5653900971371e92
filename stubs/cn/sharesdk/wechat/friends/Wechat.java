// Stand-in for ShareSDK (sign-in and sharing service): share() sends nothing anywhere and reports
// the parameters it was given as done. Not the real SDK.
package cn.sharesdk.wechat.friends;

import android.graphics.Bitmap;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
		public Bitmap imageData;
		public int shareType;

		@Override
		protected HashMap<String, Object> toMap() {
			HashMap<String, Object> map = super.toMap();
			map.put("imageData", imageData);
			map.put("shareType", shareType);
			return map;
		}
	}
}
