package app.drawing.sign.pad.config.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /** A copy of the bitmap drawn over the colour; null stays null. */
    public static Bitmap fillBackground(Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /** Writes a new JPEG ("JPG") or PNG file in external storage; its absolute path, or null when the write fails. */
    public static String saveBitmapToFile(Context context, Bitmap bitmap, int quality, String format) {
        boolean jpg = "JPG".equals(format);
        try {
            File file = File.createTempFile("sign_", jpg ? ".jpg" : ".png",
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (bitmap.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out)) {
                    return file.getAbsolutePath();
                }
            }
            file.delete();
        } catch (IOException e) {
        }
        return null;
    }

    public static void tintImageView(ImageView imageView, int drawableId, int color) {
        Drawable drawable = imageView.getContext().getDrawable(drawableId).mutate();
        drawable.setTint(color);
        imageView.setImageDrawable(drawable);
    }

    /** A copy scaled to fit inside maxWidth x maxHeight, keeping its proportions. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
