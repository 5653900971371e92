package com.peltevan.tswifi.untils;

/**
 * A search row: a chat partner (type 1, username is the user's) or a group (type 2, username is
 * the group id).
 */
public class BeanSearch {
    private String title;
    private String img;
    private String username;
    private int type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
