// Stand-in for Hyphenate's chat SDK: an in-process chat service (see EMChatServer). Not the real SDK.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    volatile String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /** Signs in an account the service registered; the password is not checked. Callback on a new thread. */
    public void login(final String user, String password, final EMCallBack callback) {
        new Thread(new Runnable() {
            public void run() {
                if (EMChatServer.isRegistered(user)) {
                    currentUser = user;
                    callback.onSuccess();
                } else {
                    callback.onError(204, "user not found");
                }
            }
        }).start();
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void logout(boolean unbindToken, final EMCallBack callback) {
        currentUser = null;
        if (callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.onSuccess();
                }
            }).start();
        }
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
