// Stand-in for Hyphenate's chat service: not part of the real SDK. It keeps, in this process and in memory,
// the accounts, groups and each account's conversations that EMClient and its managers work on.
// The backend stand-in registers accounts, manages groups and sends messages through it.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMChatServer {
    static final Object LOCK = new Object();
    private static final Set<String> accounts = new HashSet<>();
    static final Map<String, EMGroup> groups = new HashMap<>();
    private static final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();
    private static long groupSeq = 100000;

    private EMChatServer() {
    }

    /** False when the name is taken. */
    public static boolean registerAccount(String name) {
        synchronized (LOCK) {
            return accounts.add(name);
        }
    }

    public static boolean isRegistered(String name) {
        synchronized (LOCK) {
            return accounts.contains(name);
        }
    }

    /** Returns the new group's id; the owner becomes a member. */
    public static String createGroup(String groupName, String owner) {
        synchronized (LOCK) {
            String id = String.valueOf(++groupSeq);
            EMGroup group = new EMGroup();
            group.members.add(owner);
            groups.put(id, group);
            return id;
        }
    }

    public static void addMember(String groupId, String user) {
        synchronized (LOCK) {
            group(groupId).members.add(user);
        }
    }

    public static void removeMember(String groupId, String user) {
        synchronized (LOCK) {
            EMGroup group = group(groupId);
            group.members.remove(user);
            group.blocked.remove(user);
        }
    }

    public static List<String> getMembers(String groupId) {
        synchronized (LOCK) {
            return new ArrayList<>(group(groupId).members);
        }
    }

    /**
     * Delivers a message from any account. To an account: into both sides' conversations. To a group: into every
     * member's group conversation but those who blocked the group; the sender keeps it either way.
     */
    public static void send(String from, EMMessage message) {
        synchronized (LOCK) {
            message.sent(from, System.currentTimeMillis());
            String to = message.getTo();
            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                conversation(from, to, EMConversation.EMConversationType.GroupChat).add(message);
                EMGroup group = groups.get(to);
                if (group != null) {
                    for (String member : group.members) {
                        if (!member.equals(from) && !group.blocked.contains(member)) {
                            conversation(member, to, EMConversation.EMConversationType.GroupChat).add(message.receivedCopy());
                        }
                    }
                }
            } else {
                conversation(from, to, EMConversation.EMConversationType.Chat).add(message);
                conversation(to, from, EMConversation.EMConversationType.Chat).add(message.receivedCopy());
            }
        }
    }

    /** Empties everything and logs out. */
    public static void reset() {
        synchronized (LOCK) {
            accounts.clear();
            groups.clear();
            conversations.clear();
            EMClient.getInstance().currentUser = null;
        }
    }

    static Map<String, EMConversation> conversationsOf(String user) {
        Map<String, EMConversation> map = conversations.get(user);
        return map == null ? new HashMap<String, EMConversation>() : map;
    }

    private static EMConversation conversation(String user, String id, EMConversation.EMConversationType type) {
        Map<String, EMConversation> map = conversations.get(user);
        if (map == null) {
            map = new LinkedHashMap<>();
            conversations.put(user, map);
        }
        EMConversation c = map.get(id);
        if (c == null) {
            c = new EMConversation(id, type);
            map.put(id, c);
        }
        return c;
    }

    private static EMGroup group(String groupId) {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            throw new IllegalArgumentException("no such group " + groupId);
        }
        return group;
    }
}
