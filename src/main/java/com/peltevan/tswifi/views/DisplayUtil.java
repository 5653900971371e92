package com.peltevan.tswifi.views;

import android.content.Context;

public class DisplayUtil {
    /**
     * dp to pixels at the screen's density, rounded.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
