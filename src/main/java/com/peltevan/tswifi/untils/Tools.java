/*
 * Reports whether external storage is mounted read-write; storage that is read-only or absent
 * yields false.
 */
package com.peltevan.tswifi.untils;

import android.os.Environment;

public class Tools {
    /**
     * 判断app是否有SDCARD
     *
     * @return true为是，反之则无sdcard
     */
    public static boolean hasSdcard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
}
