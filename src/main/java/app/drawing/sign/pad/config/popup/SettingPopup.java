/*
 * Builds a popup with two rows of CircleViews: a colour row made from the activity's colour codes
 * followed by three extra colours, and a width row with one gray circle per entry in paintWidths.
 * A tap writes the choice into PaintPrefs, saves it, re-checks the rows through prepare() and then
 * tells the optional listener. Callers should call prepare() before showing the popup so that the
 * current choice appears checked.
 */
package app.drawing.sign.pad.config.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelvaria.coloring_book.signature.SignaturePaintActivity;
import com.pelvaria.coloring_book.signature.config.view.CircleView;

import app.drawing.sign.pad.config.PaintPrefs;
import app.drawing.sign.pad.config.util.DpUtil;

/** A row of colours (the swatches' and a few more) and a row of pen widths; a pick is saved and reported. */
public class SettingPopup extends PopupWindow {

    public interface OnChangeListener {
        void onColorChanged(int color);

        void onWidthChanged(int level);
    }

    /** The pen width of each radius level. */
    public static int[] paintWidths = SignaturePaintActivity.brushSizes;
    /**
     * These are appended after the activity's colour codes, so their indexes in the colour row
     * come after all of the swatches.
     */
    private static final String[] moreColors = {"#ffffff", "#8e24aa", "#795548"};

    private final LinearLayout colorRow;
    private final LinearLayout widthRow;
    private OnChangeListener onChangeListener;

    public SettingPopup(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.LTGRAY);
        colorRow = new LinearLayout(context);
        widthRow = new LinearLayout(context);
        content.addView(colorRow);
        content.addView(widthRow);
        // Both arrays feed one loop, so the colour row keeps their order: the activity's codes
        // first, then moreColors.
        for (String[] codes : new String[][]{SignaturePaintActivity.colorCodes, moreColors}) {
            for (String code : codes) {
                // Colour circles are drawn at the highest level, paintWidths.length - 1, so each
                // swatch shows as the largest dot.
                CircleView item = addItem(colorRow, paintWidths.length - 1, Color.parseColor(code));
                item.setOnClickListener(view -> {
                    PaintPrefs.paintColor = item.getPaintColor();
                    PaintPrefs.savePaintColor(context, PaintPrefs.paintColor);
                    // prepare() runs before the listener is called, so the check mark has already
                    // moved to the tapped circle by the time the listener reacts.
                    prepare();
                    if (onChangeListener != null) onChangeListener.onColorChanged(PaintPrefs.paintColor);
                });
            }
        }
        // Each width circle stores its index as its radius level, so a tap on it selects
        // paintWidths[level].
        for (int level = 0; level < paintWidths.length; level++) {
            CircleView item = addItem(widthRow, level, Color.DKGRAY);
            item.setOnClickListener(view -> {
                PaintPrefs.radiusLevel = item.getRadiusLevel();
                PaintPrefs.saveRadiusLevel(context, PaintPrefs.radiusLevel);
                prepare();
                if (onChangeListener != null) onChangeListener.onWidthChanged(PaintPrefs.radiusLevel);
            });
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a focusable window, the popup rather than the activity behind it receives key
        // events while it is showing.
        setFocusable(true);
    }

    private CircleView addItem(LinearLayout row, int level, int color) {
        CircleView item = new CircleView(row.getContext());
        item.setRadiusLevel(level);
        item.setPaintColor(color);
        // Every circle is a 36 dp square. For example, at a density of 2.0 that is 72 pixels on
        // each side.
        int size = DpUtil.dpToPx(row.getContext(), 36);
        row.addView(item, size, size);
        return item;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /** Checks the current colour and radius level before the popup shows. */
    public void prepare() {
        for (int i = 0; i < colorRow.getChildCount(); i++) {
            CircleView item = (CircleView) colorRow.getChildAt(i);
            // Colours are compared as exact ints, so two circles with the same colour would both
            // be checked, and a colour that is not in the row leaves none checked.
            item.setChecked(item.getPaintColor() == PaintPrefs.paintColor);
        }
        for (int i = 0; i < widthRow.getChildCount(); i++) {
            CircleView item = (CircleView) widthRow.getChildAt(i);
            item.setChecked(item.getRadiusLevel() == PaintPrefs.radiusLevel);
        }
    }
}
