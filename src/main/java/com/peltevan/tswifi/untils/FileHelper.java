package com.peltevan.tswifi.untils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    /**
     * Writes the bitmap as JPEG to dir/name and returns the file's path. A null dir means
     * tsWifi/tmp on external storage, where the uploads read temp_crop.jpg from.
     */
    public static String saveFile(Context context, String dir, String name, Bitmap bitmap) {
        File folder = dir == null ? new File(Environment.getExternalStorageDirectory(), "tsWifi/tmp") : new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
