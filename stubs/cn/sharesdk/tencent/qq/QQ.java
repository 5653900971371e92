// Stand-in for ShareSDK (sign-in and sharing service): share() sends nothing anywhere and reports
// the parameters it was given as done. Not the real SDK.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public static final String NAME = "QQ";

	public static class ShareParams extends Platform.ShareParams {
	}
}
