/*
 * Reads the screen size of the app's display, used as the size of a shared screen.
 */
package util;

import android.util.DisplayMetrics;

import config.AppConfig;

public final class DisplayUtils {
    public static DisplayMetrics getDisplayMetrics() {
        return AppConfig.getInstance().context.getResources().getDisplayMetrics();
    }
}
