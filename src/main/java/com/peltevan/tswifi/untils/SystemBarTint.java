package com.peltevan.tswifi.untils;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * The status and navigation bar tint, under the name the screens use.
 */
public class SystemBarTint extends SystemBarTintManager {
    public SystemBarTint(Activity activity) {
        super(activity);
    }
}
