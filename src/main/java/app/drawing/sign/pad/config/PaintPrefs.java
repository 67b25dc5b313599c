/*
 * Keeps the pen's radius level and colour in static fields that the drawing code reads directly,
 * and stores them in a private SharedPreferences file named "paint_prefs". The load methods only
 * return the stored values, so a caller must copy them into the fields itself to restore the last
 * choice.
 */
package app.drawing.sign.pad.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The pen's radius level and colour for this session, kept in SharedPreferences for the next start. */
public class PaintPrefs {

    private static final int DEFAULT_RADIUS_LEVEL = 1;
    private static final int DEFAULT_PAINT_COLOR = 0xFF101010;

    /**
     * These fields are shared mutable state: PaintView reads them when it sets up the artboard,
     * and SettingPopup writes them when a circle is tapped.
     */
    public static int radiusLevel = DEFAULT_RADIUS_LEVEL;
    public static int paintColor = DEFAULT_PAINT_COLOR;
    /**
     * Unlike the other two fields, this one has no save or load method.
     */
    public static int accentColor = 0xFF027DE9;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("paint_prefs", Context.MODE_PRIVATE);
    }

    public static void saveRadiusLevel(Context context, int level) {
        // apply() queues the write without waiting for it, so a value saved here can be read back
        // at once from the same preferences.
        prefs(context).edit().putInt("radius_level", level).apply();
    }

    public static void savePaintColor(Context context, int color) {
        prefs(context).edit().putInt("paint_color", color).apply();
    }

    public static int loadRadiusLevel(Context context) {
        // Falls back to level 1 when nothing has been saved yet, the same value the field starts
        // with.
        return prefs(context).getInt("radius_level", DEFAULT_RADIUS_LEVEL);
    }

    public static int loadPaintColor(Context context) {
        return prefs(context).getInt("paint_color", DEFAULT_PAINT_COLOR);
    }
}
