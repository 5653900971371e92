// Stand-in for Hyphenate's chat SDK: an in-process chat service (see EMChatServer). Not the real SDK.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

public class EMGroupManager {
    EMGroupManager() {
    }

    /** Groups live in memory in EMChatServer; there is nothing to load. */
    public void loadAllGroups() {
    }

    public void joinGroup(String groupId) throws HyphenateException {
        synchronized (EMChatServer.LOCK) {
            EMGroup group = existing(groupId);
            if (!group.members.add(user())) {
                throw new HyphenateException(601, "already a member of group " + groupId);
            }
        }
    }

    public EMGroup getGroup(String groupId) {
        synchronized (EMChatServer.LOCK) {
            return EMChatServer.groups.get(groupId);
        }
    }

    /** New messages of a blocked group do not reach the current user. */
    public void blockGroupMessage(String groupId) throws HyphenateException {
        synchronized (EMChatServer.LOCK) {
            existing(groupId).blocked.add(user());
        }
    }

    public void unblockGroupMessage(String groupId) throws HyphenateException {
        synchronized (EMChatServer.LOCK) {
            existing(groupId).blocked.remove(user());
        }
    }

    private static EMGroup existing(String groupId) throws HyphenateException {
        EMGroup group = EMChatServer.groups.get(groupId);
        if (group == null) {
            throw new HyphenateException(600, "no such group " + groupId);
        }
        return group;
    }

    private static String user() throws HyphenateException {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            throw new HyphenateException(201, "not logged in");
        }
        return user;
    }
}
