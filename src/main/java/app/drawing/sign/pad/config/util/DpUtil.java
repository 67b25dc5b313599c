/*
 * Converts dp to whole pixels by display density, e.g. 36 dp at density 2.0 gives 72.
 */
package app.drawing.sign.pad.config.util;

import android.content.Context;

public class DpUtil {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
