/*
 * Holds a transparent layer bitmap for strokes above an optional picture bitmap, keeping the
 * strokes in a list and the undone ones in a second list that works as a redo stack. setupArtboard
 * must be called before anything is drawn; until then onDraw and onTouchEvent do nothing. A touch
 * either adds to the current stroke on the layer or, with finger drawing off, pans the artboard
 * inside the view. Each change to the history calls StepCallback so the buttons can be updated.
 */
package com.pelvaria.coloring_book.signature.config.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.drawing.sign.pad.config.PaintPrefs;
import app.drawing.sign.pad.config.popup.SettingPopup;

/**
 * The artboard: a picture under a layer of strokes, with a history of strokes for undo and redo.
 * With finger drawing off, a finger moves the artboard instead of drawing.
 */
public class PaintView extends View {

    public interface StepCallback {
        void updateButtonStates();
    }

    /**
     * Each stroke pairs its path with its own copy of the paint, so later changes to colour, width
     * or eraser mode do not alter strokes already made when the layer is redrawn.
     */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = new Paint(paint);
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private Bitmap picture;
    /**
     * True only when the picture holds a drawing baked in by resizeCanvas. A picture loaded in
     * setupArtboard leaves it false.
     */
    private boolean pictureDrawn;
    private Bitmap layer;
    private Canvas layerCanvas;
    private Stroke stroke;
    private boolean fingerEnabled = true;
    /**
     * offsetX and offsetY are the pan offset added when the layer is centred in the view; lastX
     * and lastY hold the previous touch point while panning.
     */
    private float offsetX, offsetY, lastX, lastY;
    private StepCallback stepCallback;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** A blank artboard of that size, with the picture at path (if any) drawn under it at that size. */
    public void setupArtboard(int width, int height, String path) {
        setLayer(width, height);
        // An empty path, or a file that cannot be decoded, leaves picture unchanged, so the
        // artboard is just the blank layer.
        Bitmap image = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        if (image != null) {
            // The picture is stretched to the artboard's exact size, not fitted, so its
            // proportions can change.
            picture = Bitmap.createScaledBitmap(image, width, height, true);
        }
        setPaintColor(PaintPrefs.paintColor);
        // PaintPrefs.radiusLevel is used as an index into paintWidths, so it must lie within that
        // array.
        setPaintWidth(SettingPopup.paintWidths[PaintPrefs.radiusLevel]);
        invalidate();
    }

    private void setLayer(int width, int height) {
        layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layer);
    }

    public void setPaintWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    /** 0 is the pen, 1 the eraser. */
    public void setPenType(int type) {
        // CLEAR mode erases layer pixels to transparent; because the picture is a separate bitmap,
        // erasing shows the picture again instead of removing it.
        paint.setXfermode(type == 1 ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void setFingerEnable(boolean enabled) {
        fingerEnabled = enabled;
    }

    public boolean isFingerEnabled() {
        return fingerEnabled;
    }

    public void setStepCallback(StepCallback stepCallback) {
        this.stepCallback = stepCallback;
    }

    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    public boolean canRedo() {
        return !undone.isEmpty();
    }

    public boolean isEmpty() {
        // A picture loaded by setupArtboard does not count as content here; only strokes, or a
        // drawing kept by resizeCanvas, do.
        return strokes.isEmpty() && !pictureDrawn;
    }

    public void undo() {
        if (canUndo()) {
            // The last stroke moves onto the redo stack and the layer is rebuilt from the
            // remaining strokes, since pixels already drawn cannot be taken out one stroke at a
            // time.
            undone.add(strokes.remove(strokes.size() - 1));
            redrawLayer();
        }
    }

    public void redo() {
        if (canRedo()) {
            strokes.add(undone.remove(undone.size() - 1));
            redrawLayer();
        }
    }

    /** Removes every stroke, and a drawing kept through a rotation. */
    public void clear() {
        strokes.clear();
        undone.clear();
        // A picture loaded by setupArtboard is kept; only a drawing carried over by resizeCanvas
        // is dropped.
        if (pictureDrawn) {
            picture = null;
            pictureDrawn = false;
        }
        redrawLayer();
    }

    private void redrawLayer() {
        // The layer is wiped first and then every stroke is replayed in order, so the eraser
        // strokes clear only the strokes that came before them.
        layer.eraseColor(Color.TRANSPARENT);
        for (Stroke s : strokes) {
            layerCanvas.drawPath(s.path, s.paint);
        }
        invalidate();
        step();
    }

    private void step() {
        if (stepCallback != null) {
            stepCallback.updateButtonStates();
        }
    }

    /** The artboard as drawn, transparent where nothing is; with crop, cut to what was drawn. */
    public Bitmap getBitmap(boolean crop) {
        Bitmap bitmap = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (picture != null) {
            canvas.drawBitmap(picture, 0, 0, null);
        }
        canvas.drawBitmap(layer, 0, 0, null);
        if (!crop) {
            return bitmap;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The bounds start inverted (left = w, right = -1) so that the first visible pixel sets
        // all four of them. For example, if only pixels x = 3..5 on row 2 are visible, the crop is
        // 3 by 1 starting at (3, 2).
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Color.alpha(pixels[y * w + x]) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // If no pixel has any alpha, right is still -1 and the whole bitmap is returned uncropped.
        return right < 0 ? bitmap : Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    public Bitmap getLastBitmap() {
        return getBitmap(false);
    }

    /** The artboard takes the new size, with the bitmap scaled into it as its drawing; the history starts anew. */
    public void resizeCanvas(Bitmap bitmap, int width, int height) {
        // This is read before the picture is replaced, so an empty artboard stays empty after a
        // resize, while any earlier content now counts as a kept drawing.
        pictureDrawn = !isEmpty();
        picture = Bitmap.createScaledBitmap(bitmap, width, height, true);
        setLayer(width, height);
        // The old strokes have been merged into the new picture at the old size, so they cannot be
        // replayed and the history starts again.
        strokes.clear();
        undone.clear();
        redrawLayer();
    }

    public void release() {
        if (layer != null) {
            layer.recycle();
        }
        if (picture != null) {
            picture.recycle();
        }
        layer = picture = null;
    }

    /**
     * Centres the layer in the view and then adds the pan offset. For example, a 400-pixel view
     * with a 200-pixel layer gives 100 + offsetX.
     */
    private float left() {
        return (getWidth() - layer.getWidth()) / 2f + offsetX;
    }

    private float top() {
        return (getHeight() - layer.getHeight()) / 2f + offsetY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No layer exists before setupArtboard or after release, so there is nothing to draw.
        if (layer == null) {
            return;
        }
        canvas.translate(left(), top());
        if (picture != null) {
            canvas.drawBitmap(picture, 0, 0, null);
        }
        canvas.drawBitmap(layer, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (layer == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        // In pan mode a DOWN event only records the point, and each MOVE shifts the offset by the
        // distance from the last point.
        if (!fingerEnabled) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                offsetX += x - lastX;
                offsetY += y - lastY;
                invalidate();
            }
            lastX = x;
            lastY = y;
            return true;
        }
        // The touch point is converted to layer coordinates, so strokes keep their place on the
        // artboard when it is panned.
        x -= left();
        y -= top();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke = new Stroke(paint);
                stroke.path.moveTo(x, y);
                strokes.add(stroke);
                // Starting a new stroke drops the redo stack, so redo never replays a stroke on
                // top of newer ones.
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                stroke.path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                stroke.path.lineTo(x, y);
                // The callback fires only when a stroke ends, not on every move.
                step();
                break;
            // Other actions, such as a second finger, are consumed without drawing.
            default:
                return true;
        }
        // The whole path so far is drawn onto the layer on every event, so the stroke appears
        // while it is still being drawn.
        layerCanvas.drawPath(stroke.path, stroke.paint);
        invalidate();
        return true;
    }
}
