// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

/** Holds the access settings given to it; the stand-in's store does not enforce them. */
public class AVACL {
    boolean publicRead;
    final Map<String, Boolean> write = new HashMap<>();

    public void setPublicReadAccess(boolean allowed) {
        publicRead = allowed;
    }

    public void setWriteAccess(AVUser user, boolean allowed) {
        write.put(user.getObjectId(), allowed);
    }
}
