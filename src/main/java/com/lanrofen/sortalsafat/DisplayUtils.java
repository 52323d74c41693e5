/*
 * Small helpers that read the screen orientation and size from the context's resources.
 */
package com.lanrofen.sortalsafat;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the shorter screen side, so a 1080 by 1920 screen gives 1080 in either orientation.
     */
    public static int getPortraitWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

}
