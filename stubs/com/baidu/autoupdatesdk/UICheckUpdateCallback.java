// Stand-in for the Baidu auto-update SDK: there is no update service here, so no check finds an
// update. Not the real SDK.
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
	void onCheckComplete();
}
