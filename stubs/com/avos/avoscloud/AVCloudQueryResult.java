// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

import java.util.List;

public class AVCloudQueryResult {
    private final List<AVObject> results;

    AVCloudQueryResult(List<AVObject> results) {
        this.results = results;
    }

    public List<AVObject> getResults() {
        return results;
    }
}
