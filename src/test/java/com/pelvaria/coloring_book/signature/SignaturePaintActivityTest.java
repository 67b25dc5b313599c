/*
 * Robolectric tests for SignaturePaintActivity, run with native graphics so that bitmaps hold real
 * pixels that the tests can check. Each test starts the activity through start(), draws with
 * synthetic horizontal strokes across the paint view's centre, and reads pixels from the paint
 * view's full bitmap. Some tests call start() a second time to check which choices are kept from
 * one start to the next. Saving finishes on a worker thread, so save() polls the main looper until
 * a result arrives.
 */
package com.pelvaria.coloring_book.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaria.coloring_book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignaturePaintActivityTest {

    private ActivityController<SignaturePaintActivity> controller;
    private SignaturePaintActivity activity;

    /** Starts the manifest's launcher activity with the given extras, as the host does. */
    private SignaturePaintActivity start(Object... extras) {
        // The assertion checks that the manifest's launcher really is SignaturePaintActivity
        // before any extras are added.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SignaturePaintActivity.class.getName(), intent.getComponent().getClassName());
        // The extras are key/value pairs, so an odd count throws an index error. Float, Integer
        // and Boolean values keep their type; any other value is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            String key = (String) extras[i];
            if (value instanceof Float) intent.putExtra(key, (Float) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before a test touches them.
        controller = Robolectric.buildActivity(SignaturePaintActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** A horizontal stroke through the middle of the paint view, dy below it. */
    private void stroke(float dy) {
        View view = activity.findViewById(R.id.paint_view);
        // The stroke runs from x - 60 to x + 60 at one height, so a pixel at the centre of the
        // bitmap lies on it whenever dy is 0.
        float y = view.getHeight() / 2f + dy;
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - 60, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 60, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 60, y, 0));
    }

    /**
     * Reads from the uncropped bitmap, so dy offsets are measured from the artboard's centre.
     */
    private int pixel(int dy) {
        Bitmap bitmap = activity.paintView.getLastBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2 + dy);
    }

    private View child(int containerId, int index) {
        return ((ViewGroup) activity.findViewById(containerId)).getChildAt(index);
    }

    @Test
    public void opensWithArtboardFromExtrasAndSavedChoices() {
        // Width and height are given as fractions here, together with a yellow background.
        start("width", 0.5f, "height", 0.5f, "background", Color.YELLOW);
        Bitmap artboard = activity.paintView.getLastBitmap();
        assertEquals(160, artboard.getWidth());
        // The expected height works out to (470 - 96 - 48 - 24) / 2 = 151 pixels.
        assertEquals((470 - 96 - 48 - 24) / 2, artboard.getHeight());
        assertEquals(Color.YELLOW, ((ColorDrawable) activity.paintView.getBackground()).getColor());
        // The selected colour is expected at index 0 of the colour row, and the selected size at
        // index 1 of the size row.
        assertSame(child(R.id.color_container, 0), activity.selectedColorView);
        assertSame(child(R.id.size_container, 1), activity.selectedSizeView);
        // With no strokes yet, undo, redo and clear all start out disabled.
        assertFalse(activity.undoButton.isEnabled());
        assertFalse(activity.redoButton.isEnabled());
        assertFalse(activity.clearButton.isEnabled());
    }

    @Test
    public void artboardOver3000PxFinishes() {
        // A width over 3000 pixels is expected to close the activity with a toast that starts
        // "Artboard width".
        start("width", 3001f);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Artboard width"));
    }

    @Test
    public void traceToggleAndWordButtons() {
        start();
        // Two taps on trace should show the second word text and then hide it again.
        click(R.id.btnTrace);
        assertEquals(View.VISIBLE, activity.wordText2.getVisibility());
        click(R.id.btnTrace);
        assertEquals(View.GONE, activity.wordText2.getVisibility());
        click(R.id.imgNext);
        click(R.id.imgPrev);
        click(R.id.imgPrev);
        // After one next and two prevs, the index is expected back at 0.
        assertEquals(0, activity.itemIndex);
    }

    private String picture(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void pictureSetsArtboardSizeAndPixels() throws Exception {
        // With an image, the artboard takes the image's own size, 40 by 30, and the picture's red
        // shows at the centre.
        start("image", picture(40, 30));
        assertEquals(40, activity.paintView.getLastBitmap().getWidth());
        assertEquals(30, activity.paintView.getLastBitmap().getHeight());
        assertEquals(Color.RED, pixel(0));
        // A 3200-by-100 image is expected at 3000 wide and 100 * 3000 / 3200 = 93.75, rounded to
        // 94, high.
        start("image", picture(3200, 100));
        assertEquals(3000, activity.paintView.getLastBitmap().getWidth());
        assertEquals(94, activity.paintView.getLastBitmap().getHeight());
        // An unreadable path should neither close the activity nor count as content.
        start("image", "/missing.png");
        assertFalse(activity.isFinishing());
        assertTrue(activity.paintView.isEmpty());
    }

    @Test
    public void penDrawsAndEraserErases() {
        start();
        stroke(0);
        // 0xFF101010 is PaintPrefs' default pen colour.
        assertEquals(0xFF101010, pixel(0));
        // Drawing again over the same line in eraser mode should leave it transparent, and the pen
        // should ink it once more.
        click(R.id.btnEraser);
        stroke(0);
        assertEquals(Color.TRANSPARENT, pixel(0));
        click(R.id.btn_pen);
        stroke(0);
        assertEquals(0xFF101010, pixel(0));
    }

    @Test
    public void undoRedoClearChangePictureAndButtons() {
        start();
        stroke(0);
        assertTrue(activity.undoButton.isEnabled());
        assertTrue(activity.clearButton.isEnabled());
        // Undo makes the pixel transparent and moves availability from undo to redo; redo restores
        // it; clear empties everything.
        click(R.id.btn_undo);
        assertEquals(Color.TRANSPARENT, pixel(0));
        assertFalse(activity.undoButton.isEnabled());
        assertTrue(activity.redoButton.isEnabled());
        click(R.id.btn_redo);
        assertEquals(0xFF101010, pixel(0));
        assertFalse(activity.redoButton.isEnabled());
        click(R.id.btn_clear);
        assertEquals(Color.TRANSPARENT, pixel(0));
        assertFalse(activity.undoButton.isEnabled());
        assertFalse(activity.clearButton.isEnabled());
    }

    @Test
    public void handToggleOffMovesInsteadOfDrawing() {
        start();
        // With the hand toggle on, the stroke only pans, so the artboard stays empty until the
        // toggle is tapped again.
        click(R.id.btn_hand);
        stroke(0);
        assertTrue(activity.paintView.isEmpty());
        click(R.id.btn_hand);
        stroke(0);
        assertFalse(activity.paintView.isEmpty());
    }

    @Test
    public void sizeRowSetsPenWidthAndIsKept() {
        start();
        child(R.id.size_container, 4).performClick();
        assertSame(child(R.id.size_container, 4), activity.selectedSizeView);
        stroke(0);
        // A point 12 pixels below the line is inked only when the pen's half-width is more than 12
        // pixels, as at level 4.
        assertEquals(0xFF101010, pixel(12));
        start();
        // A fresh start must keep level 4 both in the size row and on the settings button.
        assertSame(child(R.id.size_container, 4), activity.selectedSizeView);
        assertEquals(4, activity.settingButton.getRadiusLevel());
    }

    @Test
    public void colorRowSetsPenColorAndIsKept() {
        start();
        // The colour row's child at index 2 is expected to draw in #0cba02 and to stay selected
        // after a restart.
        child(R.id.color_container, 2).performClick();
        assertSame(child(R.id.color_container, 2), activity.selectedColorView);
        stroke(0);
        assertEquals(Color.parseColor("#0cba02"), pixel(0));
        start();
        assertSame(child(R.id.color_container, 2), activity.selectedColorView);
        assertEquals(Color.parseColor("#0cba02"), activity.settingButton.getPaintColor());
    }

    @Test
    public void settingsPopupPicksColorAndWidth() {
        start();
        // Opening the popup, the test taps the colour row's child at index 6 and the width row's
        // child at index 4.
        click(R.id.btn_setting);
        assertTrue(activity.settingPopup.isShowing());
        ViewGroup content = (ViewGroup) activity.settingPopup.getContentView();
        ((ViewGroup) content.getChildAt(0)).getChildAt(6).performClick();
        ((ViewGroup) content.getChildAt(1)).getChildAt(4).performClick();
        // The settings button should show the popup's choices, and a new stroke should be wide and
        // purple.
        assertEquals(Color.parseColor("#8e24aa"), activity.settingButton.getPaintColor());
        assertEquals(4, activity.settingButton.getRadiusLevel());
        stroke(0);
        assertEquals(Color.parseColor("#8e24aa"), pixel(12));
    }

    /** Taps save and waits for the worker's outcome. */
    private void save() throws InterruptedException {
        click(R.id.imgSave);
        // The loop polls up to 500 times with 10 ms between checks, about 5 seconds, idling the
        // main looper each time. It stops as soon as the activity finishes or a toast appears.
        for (int i = 0; i < 500 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Bitmap saved() {
        // A successful save is expected to finish with RESULT_OK and the file's path in the "path"
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void saveWritesDrawingAndReturnsPath() throws Exception {
        // The permission is granted up front so that the save goes ahead at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("width", 200f, "height", 100f);
        stroke(0);
        save();
        Bitmap png = saved();
        assertEquals(200, png.getWidth());
        assertEquals(100, png.getHeight());
        // The corner of the PNG is expected to be white where nothing was drawn.
        assertEquals(Color.WHITE, png.getPixel(0, 0));
        assertEquals(0xFF101010, png.getPixel(100, 50));

        // With crop on, background 0 and JPG format, the file should hold only the stroke's
        // bounds.
        start("width", 200f, "height", 100f, "crop", true, "background", 0, "format", "JPG");
        stroke(0);
        save();
        Bitmap jpg = saved();
        // The stroke spans 121 pixels, from x - 60 to x + 60 inclusive; the round caps add half
        // the pen width at each end. The height check allows 1 pixel either way.
        assertEquals(121 + 15, jpg.getWidth());
        assertEquals(15, jpg.getHeight(), 1);
        // Only the red channel is checked, with a margin, because JPEG compression shifts pixel
        // values slightly.
        assertTrue(Color.red(jpg.getPixel(0, 0)) > 240);
    }

    @Test
    public void saveAsksForPermissionAndSkipsEmptyCanvas() throws Exception {
        start();
        stroke(0);
        click(R.id.imgSave);
        // Without the permission, tapping save only requests it and shows no progress dialog.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(activity.progressDialog);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, a save on a cleared canvas still starts nothing and
        // leaves the activity open.
        click(R.id.btn_clear);
        click(R.id.imgSave);
        assertNull(activity.progressDialog);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedWriteToastsAndStays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The pictures directory is replaced by a plain file, so creating the temporary file
        // inside it throws and the write returns null.
        assertTrue(pictures.delete() && pictures.createNewFile());
        start();
        stroke(0);
        save();
        assertEquals("Failed to save", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowToast.reset();
        start();
        stroke(0);
        // After the paint view's bitmaps are released, saving is expected to end in the same
        // failure toast, with the progress dialog no longer showing.
        activity.paintView.release();
        save();
        assertEquals("Failed to save", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void cancelAndBackGiveCanceled() {
        start();
        // Cancel, and back even with a stroke drawn, should both finish with RESULT_CANCELED.
        click(R.id.imgCancel);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        start();
        stroke(0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void rotationResizesFractionArtboardOnly() {
        start();
        stroke(0);
        Bitmap before = activity.paintView.getLastBitmap();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Bitmap after = activity.paintView.getLastBitmap();
        // Turning to landscape changes the size of the fractional artboard, but the stroke stays
        // at the centre and still counts as content.
        assertNotEquals(before.getWidth() + "x" + before.getHeight(), after.getWidth() + "x" + after.getHeight());
        assertEquals(0xFF101010, pixel(0));
        assertFalse(activity.paintView.isEmpty());

        // With an artboard size in pixels, a rotation leaves the width at 200.
        start("width", 200f, "height", 100f);
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange();
        assertEquals(200, activity.paintView.getLastBitmap().getWidth());
    }
}
