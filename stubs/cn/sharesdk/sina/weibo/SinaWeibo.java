// Stand-in for ShareSDK (sign-in and sharing service): share() sends nothing anywhere and reports
// the parameters it was given as done. Not the real SDK.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}
}
