// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

import java.util.HashSet;
import java.util.Objects;

public class AVUser extends AVObject {
    String password;

    public AVUser() {
        super("_User");
    }

    /** The logged-in user, kept for the whole process; null after logOut. */
    public static AVUser getCurrentUser() {
        synchronized (Store.LOCK) {
            // The user lives only in this static field, so it is gone after a process restart; the
            // SDK also caches the current user on the device.
            return Store.current;
        }
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getUsername() {
        return getString("username");
    }

    /** The account password: kept with the stored user, never returned as a field. */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setMobilePhoneNumber(String phone) {
        put("mobilePhoneNumber", phone);
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    public void signUpInBackground(final SignUpCallback callback) {
        AVException err = null;
        try {
            // The checks and the insert run on the caller's thread; only the callback is posted.
            synchronized (Store.LOCK) {
                String name = getUsername(), phone = getMobilePhoneNumber();
                if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
                    throw new AVException(200, "Username or password is missing.");
                }
                for (Store.Rec r : Store.table("_User").values()) {
                    if (name.equals(r.f.get("username"))) throw new AVException(202, "Username has already been taken.");
                    if (phone != null && phone.equals(r.f.get("mobilePhoneNumber"))) {
                        throw new AVException(214, "Mobile phone number has already been taken.");
                    }
                }
                Store.insert(this).password = password;
            }
        } catch (AVException e) {
            err = e;
        }
        final AVException e = err;
        Store.post(() -> callback.done(e));
    }

    /** Logs in by phone and password; on success the user becomes the current one. */
    public static void loginByMobilePhoneNumberInBackground(String phone, String password,
            final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException err = null;
        synchronized (Store.LOCK) {
            Store.Rec found = null;
            for (Store.Rec r : Store.table("_User").values()) {
                if (phone != null && phone.equals(r.f.get("mobilePhoneNumber"))) {
                    found = r;
                    break;
                }
            }
            if (found == null) err = new AVException(213, "Could not find user.");
            else if (!Objects.equals(found.password, password)) err = new AVException(210, "The username and password mismatch.");
            else Store.current = user = (AVUser) Store.live(found, new HashSet<>());
        }
        final AVUser u = user;
        final AVException e = err;
        Store.post(() -> callback.done(u, e));
    }

    public static void logOut() {
        synchronized (Store.LOCK) {
            Store.current = null;
        }
    }
}
