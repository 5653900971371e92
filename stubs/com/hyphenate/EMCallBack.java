// Stand-in for Hyphenate's chat SDK: an in-process chat service (see com.hyphenate.chat.EMChatServer). Not the real SDK.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
