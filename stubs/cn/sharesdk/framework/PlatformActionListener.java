// Stand-in for ShareSDK (sign-in and sharing service): share() sends nothing anywhere and reports
// the parameters it was given as done. Not the real SDK.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
