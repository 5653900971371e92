// Stand-in for Hyphenate's chat SDK: an in-process chat service (see EMChatServer). Not the real SDK.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one conversation's messages in memory in this stub, oldest first, read under
 * EMChatServer.LOCK. Hyphenate's SDK also keeps them in a local database.
 */
public class EMConversation {
    public enum EMConversationType { Chat, GroupChat }

    private final String id;
    private final EMConversationType type;
    private final List<EMMessage> messages = new ArrayList<>();

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    public EMConversationType getType() {
        return type;
    }

    /** The other account, or the group id. */
    public String getUserName() {
        return id;
    }

    void add(EMMessage message) {
        messages.add(message);
    }

    /** Oldest first. */
    public List<EMMessage> getAllMessages() {
        synchronized (EMChatServer.LOCK) {
            return new ArrayList<>(messages);
        }
    }

    public void markAllMessagesAsRead() {
        synchronized (EMChatServer.LOCK) {
            for (EMMessage m : messages) {
                m.unread = false;
            }
        }
    }

    public void removeMessage(String msgId) {
        synchronized (EMChatServer.LOCK) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMsgId().equals(msgId)) {
                    messages.remove(i);
                    return;
                }
            }
        }
    }

    public EMMessage getLastMessage() {
        synchronized (EMChatServer.LOCK) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    public int getUnreadMsgCount() {
        synchronized (EMChatServer.LOCK) {
            int n = 0;
            for (EMMessage m : messages) {
                if (m.unread) {
                    n++;
                }
            }
            return n;
        }
    }
}
