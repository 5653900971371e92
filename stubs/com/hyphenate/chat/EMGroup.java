// Stand-in for Hyphenate's chat SDK: an in-process chat service (see EMChatServer). Not the real SDK.
package com.hyphenate.chat;

import java.util.LinkedHashSet;
import java.util.Set;

public class EMGroup {
    final Set<String> members = new LinkedHashSet<>();
    final Set<String> blocked = new LinkedHashSet<>();

    /** Whether the current user blocked this group's messages. */
    public boolean isMsgBlocked() {
        synchronized (EMChatServer.LOCK) {
            return blocked.contains(EMClient.getInstance().getCurrentUser());
        }
    }
}
