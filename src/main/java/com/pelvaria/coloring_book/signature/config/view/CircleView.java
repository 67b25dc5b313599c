/*
 * Draws a filled circle whose radius grows with the radius level, plus a thin ring at the view's
 * edge while the circle is checked. The level and colour can come from XML attributes or from the
 * setters, and each setter redraws the view.
 */
package com.pelvaria.coloring_book.signature.config.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvaria.coloring_book.R;

/** A filled circle in the paint colour, larger for a higher radius level, ringed while checked. */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radiusLevel;
    private int paintColor;
    private boolean checked;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attrs null, as in the one-argument constructor, the defaults apply: level 0 and
        // black.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        radiusLevel = a.getInt(R.styleable.CircleView_radiusLevel, 0);
        paintColor = a.getColor(R.styleable.CircleView_paintColor, Color.BLACK);
        a.recycle();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public int getRadiusLevel() {
        return radiusLevel;
    }

    public void setRadiusLevel(int radiusLevel) {
        this.radiusLevel = radiusLevel;
        invalidate();
    }

    public int getPaintColor() {
        return paintColor;
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // max is half the view's shorter side, which is the largest radius that fits inside the
        // view.
        float max = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(paintColor);
        paint.setStyle(Paint.Style.FILL);
        // The radius is max*(level+2)/8. For example, in a 72-pixel view max is 36, so level 0
        // gives 9, level 1 gives 13.5, and level 6 fills the whole view.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * (radiusLevel + 2) / 8f, paint);
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // Drawing the ring at max - 1 with a 2-pixel stroke keeps the ring inside the view's
            // bounds.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max - 1, paint);
        }
    }
}
