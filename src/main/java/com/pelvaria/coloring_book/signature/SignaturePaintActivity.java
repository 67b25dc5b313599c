/*
 * Hosts a drawing canvas whose size and starting image come from intent extras, and returns the
 * drawing as a saved image file. The base class calls setupViews and then readIntentExtras: the
 * first binds the toolbar and restores brush settings, the second turns the width and height
 * extras into screen fractions or fixed pixel sizes and sets up the PaintView artboard. Toolbar
 * taps route through onClick to the PaintView, and updateButtonStates refreshes undo, redo and
 * clear from the canvas history. Saving runs on a worker thread that reports through
 * messageHandler, message 1 for success and 2 for failure. Brush size and color choices are
 * written to PaintPrefs so they carry over between sessions.
 */
package com.pelvaria.coloring_book.signature;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pelvaria.coloring_book.R;
import com.pelvaria.coloring_book.signature.config.view.CircleView;
import com.pelvaria.coloring_book.signature.config.view.PaintView;

import app.drawing.sign.pad.config.PaintPrefs;
import app.drawing.sign.pad.config.util.BitmapUtil;
import app.drawing.sign.pad.config.util.DpUtil;
import app.drawing.sign.pad.config.util.MeasureUtil;
import app.drawing.sign.pad.config.util.ScreenUtil;
import app.drawing.sign.pad.config.popup.SettingPopup;

import java.util.ArrayList;
import java.util.List;

public class SignaturePaintActivity extends BaseActivity implements View.OnClickListener, PaintView.StepCallback {

    /**
     * Palette indexed by each swatch's position in the color container; onColorSelected parses the
     * chosen entry into paintColor.
     */
    public static final String[] colorCodes = {
            "#101010",  // near-black
            "#027de9",  // blue
            "#0cba02",  // green
            "#f9d403",  // yellow
            "#ec041f",  // red
    };
    public static final int[] brushSizes = {5, 15, 20, 25, 30};

    public PaintView paintView;

    public ImageView handButton;
    public ImageView undoButton;
    public ImageView redoButton;
    public ImageView penButton;
    public ImageView clearButton;
    public CircleView settingButton;

    public ProgressDialog progressDialog;
    /**
     * Set by saveImage on the worker thread and read by messageHandler to fill the "path" result
     * extra.
     */
    public String savedPath;
    public CircleView selectedSizeView;
    public CircleView selectedColorView;
    /**
     * True once the artboard has fixed pixel dimensions, either from an out-of-range width or
     * height extra or from a decoded image; onConfigurationChanged then leaves the canvas size
     * alone instead of refitting it to the screen.
     */
    public boolean sizeLocked = false;
    /**
     * Fraction of the screen width used by getMaxWidth; it stays 1.0 unless the width extra lies
     * in (0, 1]. heightRatio plays the same role for getMaxHeight.
     */
    public float widthRatio = 1.0f;
    public float heightRatio = 1.0f;
    /**
     * Canvas size in pixels handed to setupArtboard; readIntentExtras closes the activity if
     * either extra-derived side exceeds 3000.
     */
    public float artboardWidth;
    public float artboardHeight;
    public int paintColor;
    public String format;
    public boolean cropEnabled;
    /**
     * Background fill applied to the saved bitmap; 0 means no fill, except that JPG output
     * switches it to white because JPEG has no transparency.
     */
    public int backgroundColor;
    public SettingPopup settingPopup;
    public boolean vowelMode;
    public TextView wordText, wordText2;
    public Button traceButton;
    public List<?> items = new ArrayList<>();
    /**
     * Position moved by the next and previous buttons, kept between 0 and items.size() inclusive.
     */
    public int itemIndex = 0;

    /**
     * Moves the check mark to the tapped size swatch, then stores its index both in PaintPrefs
     * memory and in persistent storage. The index is the swatch's position in size_container and
     * is used directly as an index into SettingPopup.paintWidths to pick the stroke width.
     */
    private void onSizeSelected(CircleView view, int index, View anchor) {
        if (selectedSizeView != null)
            selectedSizeView.setChecked(false);
        view.setChecked(true);
        selectedSizeView = view;
        PaintPrefs.radiusLevel = index;
        PaintPrefs.saveRadiusLevel(this, index);
        this.settingButton.setRadiusLevel(index);
        this.paintView.setPaintWidth(SettingPopup.paintWidths[index]);
    }

    /**
     * Uses the same check-mark handoff as onSizeSelected, then sends the parsed color to
     * PaintPrefs, the canvas and the settings button so all three agree.
     */
    private void onColorSelected(CircleView view, int index, View anchor) {
        if (selectedColorView != null)
            selectedColorView.setChecked(false);
        view.setChecked(true);
        // index is the child position in color_container, used directly into colorCodes, which has
        // five entries.
        this.paintColor = Color.parseColor(colorCodes[index]);
        selectedColorView = view;
        PaintPrefs.paintColor = this.paintColor;
        PaintPrefs.savePaintColor(this, this.paintColor);
        this.paintView.setPaintColor(this.paintColor);
        this.settingButton.setPaintColor(this.paintColor);
    }

    /**
     * Runs on the worker started by trySave, so it touches no views and reports only through
     * messageHandler. It sends 1 when a file path comes back, and 2 when the bitmap or the path is
     * null or anything throws.
     */
    private void saveImage() {
        Message message;
        try {
            Bitmap bitmap = this.paintView.getBitmap(this.cropEnabled);
            // This also rewrites the field itself. For example, format "JPG" with background 0 is
            // filled white, while "PNG" with 0 keeps the bitmap as drawn.
            if ("JPG".equals(this.format) && this.backgroundColor == 0) {
                this.backgroundColor = Color.WHITE;
            }
            if (this.backgroundColor != 0) {
                bitmap = BitmapUtil.fillBackground(bitmap, this.backgroundColor);
            }
            // Checked after the fill step, so a null from the fill, or from getBitmap when no fill
            // runs, is reported as failure.
            if (bitmap == null) {
                this.messageHandler.obtainMessage(2).sendToTarget();
                return;
            }
            this.savedPath = BitmapUtil.saveBitmapToFile(this, bitmap, 100, this.format);
            if (this.savedPath != null) {
                message = this.messageHandler.obtainMessage(1);
            } else {
                message = this.messageHandler.obtainMessage(2);
            }
            message.sendToTarget();
        } catch (Exception e) {
            this.messageHandler.obtainMessage(2).sendToTarget();
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                SignaturePaintActivity.this.progressDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("path", SignaturePaintActivity.this.savedPath);
                // The caller reads the file location from the "path" extra.
                SignaturePaintActivity.this.setResult(RESULT_OK, intent);
                SignaturePaintActivity.this.finish();
            } else if (message.what == 2) {
                SignaturePaintActivity.this.progressDialog.dismiss();
                Toast.makeText(SignaturePaintActivity.this.getApplicationContext(), "Failed to save", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Width in pixels available to a screen-relative artboard: the display width scaled by
     * widthRatio.
     */
    public final int getMaxWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth;
        // In landscape the larger display side is taken as width, in case the metrics still report
        // portrait values. For example, 1080×2280 reported in landscape gives 2280, and a
        // widthRatio of 0.5 yields 1140.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = displayMetrics.widthPixels;
        } else if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            screenWidth = displayMetrics.heightPixels;
        } else {
            screenWidth = displayMetrics.widthPixels;
        }
        return (int) (screenWidth * this.widthRatio);
    }

    /**
     * Screen height minus the grid toolbar, action bar and status bar, scaled by heightRatio; in
     * landscape the smaller display side counts as height, mirroring getMaxWidth. For example,
     * 2280 minus 100, 150 and 80 px leaves 1950, and a heightRatio of 0.5 gives 975.
     */
    public final int getMaxHeight() {
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.sign_grid_toolbar_height);
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.sign_actionbar_height);
        int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                screenHeight = displayMetrics.widthPixels;
            }
        }
        return (int) ((screenHeight - (toolbarHeight + actionBarHeight + statusBarHeight)) * this.heightRatio);
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the worker writes; only messageHandler
     * dismisses it.
     */
    public final void createProgressDialog() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Saving, please wait...");
        this.progressDialog.setCancelable(false);
    }

    /**
     * Saving starts only for a non-empty canvas with write-storage permission granted; otherwise
     * the call does nothing. The dialog is created once, shown before the worker starts, and
     * dismissed by messageHandler.
     */
    public final void trySave() {
        if (!this.paintView.isEmpty()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (this.progressDialog == null) {
                    createProgressDialog();
                }
                this.progressDialog.show();
                new Thread(this::saveImage).start();
            }
        }
    }

    /**
     * Builds a fresh SettingPopup on each call and wires its changes straight to the canvas and
     * the settings button. Unlike the swatch handlers, this listener does not update PaintPrefs or
     * which swatch is checked.
     */
    public final void showSettingsPopup() {
        this.settingPopup = new SettingPopup(this);
        this.settingPopup.setOnChangeListener(new SettingPopup.OnChangeListener() {
            @Override
            public void onColorChanged(int color) {
                SignaturePaintActivity.this.paintView.setPaintColor(color);
                SignaturePaintActivity.this.settingButton.setPaintColor(color);
            }

            @Override
            public void onWidthChanged(int level) {
                SignaturePaintActivity.this.settingButton.setRadiusLevel(level);
                SignaturePaintActivity.this.paintView.setPaintWidth(SettingPopup.paintWidths[level]);
            }
        });
        // The content is measured before showing so that its measured height is known for the
        // offset below.
        this.settingPopup.getContentView().measure(
                MeasureUtil.makeMeasureSpec(this.settingPopup.getWidth()),
                MeasureUtil.makeMeasureSpec(this.settingPopup.getHeight()));
        int margin = DpUtil.dpToPx(this, 45.0f);
        this.settingPopup.prepare();
        // Places the popup above the settings button. The y offset lifts it by its own height plus
        // twice the 45 dp margin, and x shifts it 250 px left. For example, at 2× density the
        // margin is 90 px, so a 400 px tall popup gets a y offset of -580.
        this.settingPopup.showAsDropDown(this.settingButton, -250, -(margin * 2) - this.settingPopup.getContentView().getMeasuredHeight());
    }


    /**
     * Returns RESULT_CANCELED with no data, so the drawing is discarded.
     */
    public final void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void updateButtonStates() {
        this.undoButton.setEnabled(this.paintView.canUndo());
        this.redoButton.setEnabled(this.paintView.canRedo());
        this.clearButton.setEnabled(!this.paintView.isEmpty());
        int accentColor = PaintPrefs.accentColor;
        BitmapUtil.tintImageView(redoButton, R.drawable.sign_ic_redo, paintView.canRedo() ? accentColor : Color.LTGRAY);
        BitmapUtil.tintImageView(undoButton, R.drawable.sign_ic_undo, paintView.canUndo() ? accentColor : Color.LTGRAY);
        BitmapUtil.tintImageView(clearButton, R.drawable.sign_ic_clear, !paintView.isEmpty() ? accentColor : Color.LTGRAY);
    }

    @Override
    public void onBackPressed() {
        if (!this.paintView.isEmpty()) {
            cancelAndFinish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_setting) {
            showSettingsPopup();

        } else if (id == R.id.btn_hand) {
            // Toggles finger drawing, then swaps the icon: the hand icon when finger input is on,
            // the drag icon when it is off.
            this.paintView.setFingerEnable(!this.paintView.isFingerEnabled());
            if (this.paintView.isFingerEnabled()) {
                BitmapUtil.tintImageView(this.handButton, R.drawable.sign_ic_hand, PaintPrefs.accentColor);
            } else {
                BitmapUtil.tintImageView(this.handButton, R.drawable.sign_ic_drag, PaintPrefs.accentColor);
            }
        } else if (id == R.id.btn_clear) {
            this.paintView.clear();
        } else if (id == R.id.btn_undo) {
            this.paintView.undo();
        } else if (id == R.id.btn_redo) {
            this.paintView.redo();
        } else if (id == R.id.btn_pen) {
            this.paintView.setPenType(0);
        } else if (id == R.id.btnEraser) {
            this.paintView.setPenType(1);

        } else if (id == R.id.imgSave) {
            // canSave is consulted first; trySave then adds its own emptiness and permission
            // checks.
            if (canSave(false))
                trySave();
        } else if (id == R.id.imgCancel) {
            if (!this.paintView.isEmpty()) {
                cancelAndFinish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int maxWidth = getMaxWidth();
        int maxHeight = getMaxHeight();
        if (this.paintView != null && !this.sizeLocked) {
            this.paintView.resizeCanvas(this.paintView.getLastBitmap(), maxWidth, maxHeight);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.sign_activity_paint;
    }

    @Override
    public void onDestroy() {
        if (this.paintView != null) {
            this.paintView.release();
        }
        if (this.messageHandler != null) {
            this.messageHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void readIntentExtras() {
        this.cropEnabled = getIntent().getBooleanExtra("crop", false);
        this.vowelMode = getIntent().getBooleanExtra("vowel", false);
        this.format = getIntent().getStringExtra("format");
        // Defaults to white when absent. An explicit 0 means no fill in saveImage and leaves the
        // canvas white, as setupViews set it.
        this.backgroundColor = getIntent().getIntExtra("background", Color.WHITE);
        String imagePath = getIntent().getStringExtra("image");
        float widthExtra = getIntent().getFloatExtra("width", 1.0f);
        float heightExtra = getIntent().getFloatExtra("height", 1.0f);
        if (widthExtra > 0.0f && widthExtra <= 1.0f) {
            this.widthRatio = widthExtra;
            this.artboardWidth = getMaxWidth();
        } else {
            this.sizeLocked = true;
            this.artboardWidth = widthExtra;
        }
        if (heightExtra > 0.0f && heightExtra <= 1.0f) {
            this.heightRatio = heightExtra;
            this.artboardHeight = getMaxHeight();
        } else {
            this.sizeLocked = true;
            this.artboardHeight = heightExtra;
        }
        // Either side over 3000 px ends the activity before setupArtboard, without setting a
        // result.
        if (this.artboardWidth > 3000.0f) {
            Toast.makeText(getApplicationContext(), "Artboard width has exceeded" + 3000, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (this.artboardHeight > 3000.0f) {
            Toast.makeText(getApplicationContext(), "Artboard height exceeded" + 3000, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            // For a resizable artboard whose image path decodes, the image's own size replaces the
            // screen-derived one and locks it. Images over 3000 px on a side take the dimensions
            // of a copy scaled to fit 3000×3000, while the original path is still handed to
            // setupArtboard.
            if (!this.sizeLocked && !TextUtils.isEmpty(imagePath)) {
                Bitmap image = BitmapFactory.decodeFile(imagePath);
                if (image != null) {
                    this.artboardWidth = image.getWidth();
                    this.artboardHeight = image.getHeight();
                    this.sizeLocked = true;
                    if (this.artboardWidth > 3000.0f || this.artboardHeight > 3000.0f) {
                        Bitmap scaled = BitmapUtil.scaleBitmap(image, 3000, 3000);
                        this.artboardWidth = scaled.getWidth();
                        this.artboardHeight = scaled.getHeight();
                    }
                }
            }
            // The cast drops fractional pixels, and the image path is passed even when the size
            // came from the extras.
            this.paintView.setupArtboard((int) this.artboardWidth, (int) this.artboardHeight, imagePath);
            if (this.backgroundColor != 0) {
                this.paintView.setBackgroundColor(this.backgroundColor);
            }
        }
    }

    @Override
    public void setupViews() {

        traceButton = findViewById(R.id.btnTrace);
        // Hidden at first; the listener at the end of this method toggles its label and the second
        // word view.
        traceButton.setVisibility(View.GONE);

        wordText = findViewById(R.id.tvWord);
        wordText2 = findViewById(R.id.tvWord2);

        View imgCancel = findViewById(R.id.imgCancel);
        View imgSave = findViewById(R.id.imgSave);
        this.paintView = findViewById(R.id.paint_view);
        this.handButton = findViewById(R.id.btn_hand);
        this.undoButton = findViewById(R.id.btn_undo);
        this.redoButton = findViewById(R.id.btn_redo);
        this.penButton = findViewById(R.id.btn_pen);

        this.clearButton = findViewById(R.id.btn_clear);
        this.settingButton = findViewById(R.id.btn_setting);
        this.undoButton.setOnClickListener(this);
        this.redoButton.setOnClickListener(this);
        this.penButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        this.settingButton.setOnClickListener(this);
        this.handButton.setOnClickListener(this);
        imgCancel.setOnClickListener(this);
        imgSave.setOnClickListener(this);
        findViewById(R.id.btnEraser).setOnClickListener(this);
        this.penButton.setSelected(true);
        this.undoButton.setEnabled(false);
        this.redoButton.setEnabled(false);
        this.clearButton.setEnabled(!this.paintView.isEmpty());
        this.paintView.setBackgroundColor(Color.WHITE);
        this.paintView.setStepCallback(this);
        // Restores the last size and color from persistent storage into PaintPrefs, so the
        // swatches below can be checked against them.
        PaintPrefs.radiusLevel = PaintPrefs.loadRadiusLevel(this);
        PaintPrefs.paintColor = PaintPrefs.loadPaintColor(this);
        this.settingButton.setPaintColor(PaintPrefs.paintColor);
        this.settingButton.setRadiusLevel(PaintPrefs.radiusLevel);
        int accentColor = PaintPrefs.accentColor;
        setActionBarColor(accentColor);
        BitmapUtil.tintImageView(this.clearButton, R.drawable.sign_ic_clear, accentColor);
        BitmapUtil.tintImageView(this.penButton, R.drawable.sign_ic_pen, accentColor);
        BitmapUtil.tintImageView(this.redoButton, R.drawable.sign_ic_redo, paintView.canRedo() ? accentColor : Color.LTGRAY);
        BitmapUtil.tintImageView(this.undoButton, R.drawable.sign_ic_undo, paintView.canUndo() ? accentColor : Color.LTGRAY);
        BitmapUtil.tintImageView(this.clearButton, R.drawable.sign_ic_clear, !paintView.isEmpty() ? accentColor : Color.LTGRAY);
        BitmapUtil.tintImageView(this.handButton, R.drawable.sign_ic_hand, accentColor);
        LinearLayout sizeContainer = findViewById(R.id.size_container);
        // A child that is not a CircleView throws on the cast and is skipped by the catch. The
        // swatch whose radius level matches the saved level starts checked, and its position
        // becomes the index passed to onSizeSelected.
        for (int i = 0; i < sizeContainer.getChildCount(); i++) {
            try {
                CircleView sizeView = (CircleView) sizeContainer.getChildAt(i);
                if (sizeView.getRadiusLevel() == PaintPrefs.radiusLevel) {
                    sizeView.setChecked(true);
                    this.selectedSizeView = sizeView;
                }
                final int sizeIndex = i;
                sizeView.setOnClickListener((view) ->
                        onSizeSelected(sizeView, sizeIndex, view));
            } catch (Exception unused) {
            }
        }
        LinearLayout colorContainer = findViewById(R.id.color_container);
        // Colors are matched by exact value, so a saved color that no swatch holds leaves none
        // checked.
        for (int i = 0; i < colorContainer.getChildCount(); i++) {
            try {
                CircleView colorView = (CircleView) colorContainer.getChildAt(i);
                if (colorView.getPaintColor() == PaintPrefs.paintColor) {
                    colorView.setChecked(true);
                    this.selectedColorView = colorView;
                }
                final int colorIndex = i;
                colorView.setOnClickListener((view) ->
                        onColorSelected(colorView, colorIndex, view));
            } catch (Exception unused2) {
            }
        }

        // The same extra is read again by readIntentExtras, which runs after this method.
        vowelMode = getIntent().getBooleanExtra("vowel", false);

        // Next stops at items.size(), one past the last index, and previous stops at 0. With an
        // empty list, both buttons leave itemIndex at 0.
        findViewById(R.id.imgNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemIndex++;
                if (itemIndex >= items.size()) {
                    itemIndex = items.size();
                }
            }
        });
        findViewById(R.id.imgPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemIndex--;
                if (itemIndex <= 0) {
                    itemIndex = 0;
                }
            }
        });

        // The button label holds the state, compared with "Trace" ignoring case; "Trace" shows the
        // second word view and "No Trace" hides it.
        traceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (traceButton.getText().toString().equalsIgnoreCase("Trace")) {
                    traceButton.setText("No Trace");
                    wordText2.setVisibility(View.VISIBLE);
                } else {
                    traceButton.setText("Trace");
                    wordText2.setVisibility(View.GONE);
                }

            }
        });

    }


}
