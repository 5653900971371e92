// Stand-in for Hyphenate's chat SDK: an in-process chat service (see com.hyphenate.chat.EMChatServer). Not the real SDK.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(int errorCode, String description) {
        super(description);
    }
}
