// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

import android.app.AppGlobals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

/** A file kept as a copy under the app's files dir (avoscloud_files/); its URL is a file: URL of that copy. */
public class AVFile {
    final String name;
    String url;
    final String src;

    AVFile(String name, String url, String src) {
        this.name = name;
        this.url = url;
        this.src = src;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalFilePath) throws FileNotFoundException {
        if (!new File(absoluteLocalFilePath).isFile()) throw new FileNotFoundException(absoluteLocalFilePath);
        return new AVFile(name, null, absoluteLocalFilePath);
    }

    void save() throws AVException {
        if (url != null) return;
        try {
            File dir = new File(AppGlobals.getInitialApplication().getFilesDir(), "avoscloud_files");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            File copy = new File(dir, Store.newId() + "_" + String.valueOf(name).replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.copy(new File(src).toPath(), copy.toPath());
            url = "file://" + copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            throw new AVException(1, "File could not be saved: " + e.getMessage());
        }
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException err = null;
        try {
            // The copy is made on the calling thread before the callback is posted, unlike
            // LeanCloud's SDK, which saves off the caller's thread.
            save();
        } catch (AVException e) {
            err = e;
        }
        final AVException e = err;
        Store.post(() -> callback.done(e));
    }

    public String getUrl() {
        return url;
    }

    /**
     * Ignores scaleToFit, width and height and returns the copy's own URL, where LeanCloud's SDK
     * gives the URL of a scaled thumbnail.
     */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        return url;
    }

    public void deleteInBackground(final DeleteCallback callback) {
        AVException err = null;
        if (url == null) {
            err = new AVException(104, "The file is not saved.");
        } else {
            File f = new File(url.substring("file://".length()));
            if (!f.delete() && f.exists()) err = new AVException(1, "File could not be deleted.");
        }
        final AVException e = err;
        Store.post(() -> callback.done(e));
    }

    AVFile copy() {
        return new AVFile(name, url, src);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AVFile)) return false;
        AVFile f = (AVFile) o;
        return Objects.equals(name, f.name) && Objects.equals(url, f.url) && Objects.equals(src, f.src);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }
}
