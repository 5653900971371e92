/*
 * Holds one group invitation as plain string fields, each with a getter and setter that store any
 * value, null included, without checks. The fields name the group (id and name), the inviting user
 * (id and name), an image string and the message id. A handler can use them to find both the group
 * and the message again.
 */
package com.peltevan.tswifi.untils;

/**
 * A group invitation message: the group, the inviting user and the message id.
 */
public class BeanInvite {
    private String groupid;
    private String groupname;
    private String img;
    private String userid;
    private String username;
    private String msgid;

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }
}
