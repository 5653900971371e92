// Stand-in for Hyphenate's chat SDK: an in-process chat service (see EMChatServer). Not the real SDK.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds a message in memory, with only a text body and string attributes in this stub. Hyphenate's
 * SDK also offers other body kinds and int, boolean and other attribute types. EMChatServer stamps
 * the sender and time when it sends the message.
 */
public class EMMessage {
    public enum ChatType { Chat, GroupChat }

    private static final AtomicLong SEQ = new AtomicLong();

    private final String msgId;
    private final String to;
    private final EMMessageBody body;
    private final Map<String, String> attributes;
    private volatile ChatType chatType = ChatType.Chat;
    private volatile String from;
    private volatile long msgTime;
    volatile boolean unread;

    private EMMessage(String msgId, String to, EMMessageBody body, Map<String, String> attributes) {
        this.msgId = msgId;
        this.to = to;
        this.body = body;
        this.attributes = attributes;
    }

    public static EMMessage createTxtSendMessage(String text, String to) {
        return new EMMessage(String.valueOf(SEQ.incrementAndGet()), to, new EMTextMessageBody(text), new HashMap<String, String>());
    }

    /** The receiving side's own copy: same id, its own unread flag. */
    EMMessage receivedCopy() {
        EMMessage m;
        synchronized (attributes) {
            m = new EMMessage(msgId, to, body, new HashMap<>(attributes));
        }
        m.chatType = chatType;
        m.from = from;
        m.msgTime = msgTime;
        m.unread = true;
        return m;
    }

    void sent(String from, long time) {
        this.from = from;
        this.msgTime = time;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setAttribute(String key, String value) {
        synchronized (attributes) {
            attributes.put(key, value);
        }
    }

    public String getStringAttribute(String key) throws HyphenateException {
        synchronized (attributes) {
            if (!attributes.containsKey(key)) {
                throw new HyphenateException(1, "attribute " + key + " not found");
            }
            return attributes.get(key);
        }
    }

    public String getStringAttribute(String key, String defaultValue) {
        synchronized (attributes) {
            return attributes.containsKey(key) ? attributes.get(key) : defaultValue;
        }
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public EMMessageBody getBody() {
        return body;
    }
}
