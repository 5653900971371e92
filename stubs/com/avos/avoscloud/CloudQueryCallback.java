// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

public abstract class CloudQueryCallback<T extends AVCloudQueryResult> {
    public abstract void done(T result, AVException e);
}
