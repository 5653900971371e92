/*
 * Hands out one lazily created instance through getInstance; the constructor is public, so callers
 * can still create separate instances.
 */
package com.peltevan.tswifi.untils;

import com.avos.avoscloud.AVObject;

public class UserHelper {
    private static UserHelper instance = null;
    public UserHelper() {
    }
    public static UserHelper getInstance() {
        if (instance == null) {
            instance = new UserHelper();
        }
        return instance;
    }
    public AVObject getUserprofilebyphonenum(String phone_num){
        return null;
    }
}
