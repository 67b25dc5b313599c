/*
 * Sets the status bar colour on an activity's window, and reads the status bar height in pixels
 * from the platform's "status_bar_height" dimension resource.
 */
package app.drawing.sign.pad.config.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class ScreenUtil {

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, and in that case the height is
        // reported as 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
