package app.drawing.sign.pad.config.util;

import android.view.View;

public class MeasureUtil {

    /** An exact spec for a size in pixels; WRAP_CONTENT and MATCH_PARENT leave the size open. */
    public static int makeMeasureSpec(int size) {
        if (size < 0) {
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
