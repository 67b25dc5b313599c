/*
 * Sets up a signature screen in a fixed order. onCreate inflates the subclass's layout and binds
 * the shared action bar, cancel and save views. It then calls setupViews and then
 * readIntentExtras, so both hooks can rely on the layout and these fields.
 */
package com.pelvaria.coloring_book.signature;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.pelvaria.coloring_book.R;

import app.drawing.sign.pad.config.util.ScreenUtil;

public abstract class BaseActivity extends com.pelvaria.coloring_book.activities.BaseActivity {

    public View actionBar;
    public ImageView cancelButton;
    public ImageView saveButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        bindBaseViews();
        setupViews();
        readIntentExtras();
    }


    public abstract int getLayoutId();

    public void bindBaseViews() {
        this.actionBar = findViewById(R.id.actionbar);
        this.cancelButton = findViewById(R.id.imgCancel);
        this.saveButton = findViewById(R.id.imgSave);
    }


    public abstract void setupViews();

    public abstract void readIntentExtras();



    /**
     * Colors the action bar, when it is bound, and the status bar with the same value; an
     * exception from either is caught and ignored, so styling does not interrupt setup.
     */
    public void setActionBarColor(int color) {
        try {
            if (this.actionBar != null) {
                this.actionBar.setBackgroundColor(color);
            }
            ScreenUtil.setStatusBarColor(this, color);
        } catch (Exception unused) {
        }
    }
}
