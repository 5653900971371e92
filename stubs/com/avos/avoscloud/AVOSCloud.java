// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

import java.security.SecureRandom;
import java.util.Locale;

public class AVOSCloud {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Makes a new 6-digit code for the phone, kept where getLastSmsCode reads it. */
    public static void requestSMSCodeInBackground(String phone, final RequestMobileCodeCallback callback) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (Store.LOCK) {
            Store.smsCodes.put(phone, code);
        }
        Store.post(() -> callback.done(null));
    }

    /** Accepts only the last code sent to that phone. */
    public static void verifySMSCodeInBackground(String code, String phone, final AVMobilePhoneVerifyCallback callback) {
        boolean ok;
        synchronized (Store.LOCK) {
            ok = code != null && code.equals(Store.smsCodes.get(phone));
        }
        final AVException e = ok ? null : new AVException(603, "Invalid SMS code.");
        Store.post(() -> callback.done(e));
    }

    /** The last code "sent" to the phone, as the phone would show it; null if none. */
    public static String getLastSmsCode(String phone) {
        synchronized (Store.LOCK) {
            return Store.smsCodes.get(phone);
        }
    }

    /** Empties objects, users, the current user and SMS codes (for tests). */
    public static void clearStore() {
        synchronized (Store.LOCK) {
            Store.classes.clear();
            Store.smsCodes.clear();
            Store.current = null;
        }
    }
}
