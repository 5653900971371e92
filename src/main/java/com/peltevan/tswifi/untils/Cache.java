/*
 * Caches the user's email in a static field backed by the private "tswifi" SharedPreferences file,
 * and offers plain string get/set on that same file.
 */
package com.peltevan.tswifi.untils;

import android.content.Context;
import android.content.SharedPreferences;

public class Cache {
    private static String USER_EMAIL = "";
    public static void setUser_Email(String user_email, Context ctx) {
        // A null email is ignored. Even if the write to preferences fails, the static copy is
        // still updated.
        if(user_email!=null) {
            try {
                setcache(ctx, "user_email", user_email);
            } catch (Exception e) {
                e.printStackTrace();
            }
            USER_EMAIL = user_email;
        }
    }
    public static String getUser_Email(Context ctx) {
        // Reads preferences only while the static copy is empty. A stored value is then kept for
        // the life of the process.
        if(USER_EMAIL==null || USER_EMAIL.equals("")) {
            try {
                USER_EMAIL = getcache(ctx, "user_email");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return USER_EMAIL;
    }

    public static String getcache(Context ctx,String key){
        SharedPreferences sp = ctx.getSharedPreferences("tswifi", Context.MODE_PRIVATE);
        // A missing key gives "".
        return sp.getString(key,"");
    }
    public static void setcache(Context ctx,String key, String s){
        SharedPreferences sp = ctx.getSharedPreferences("tswifi",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, s);
        // commit writes synchronously, so the value is on disk when setcache returns.
        ed.commit();
    }
}
