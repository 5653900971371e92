// Stand-in for Hyphenate's chat SDK: an in-process chat service (see EMChatServer). Not the real SDK.
package com.hyphenate.chat;

import java.util.LinkedHashMap;
import java.util.Map;

public class EMChatManager {
    EMChatManager() {
    }

    /** Conversations live in memory in EMChatServer; there is nothing to load. */
    public void loadAllConversations() {
    }

    /** The current user's conversations by id (a copy). */
    public Map<String, EMConversation> getAllConversations() {
        synchronized (EMChatServer.LOCK) {
            return new LinkedHashMap<>(EMChatServer.conversationsOf(EMClient.getInstance().getCurrentUser()));
        }
    }

    public EMConversation getConversation(String id) {
        synchronized (EMChatServer.LOCK) {
            return EMChatServer.conversationsOf(EMClient.getInstance().getCurrentUser()).get(id);
        }
    }

    /** Sends from the current user; not sent when no one is logged in. */
    public void sendMessage(EMMessage message) {
        String user = EMClient.getInstance().getCurrentUser();
        if (user != null) {
            EMChatServer.send(user, message);
        }
    }
}
