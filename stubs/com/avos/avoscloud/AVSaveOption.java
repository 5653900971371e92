// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

/** Holds the query given to it; the app never passes the option to a save. */
public class AVSaveOption {
    AVQuery<? extends AVObject> query;

    public AVSaveOption query(AVQuery<? extends AVObject> query) {
        this.query = query;
        return this;
    }
}
