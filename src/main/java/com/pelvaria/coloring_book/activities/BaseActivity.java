package com.pelvaria.coloring_book.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public abstract class BaseActivity extends Activity {

    /**
     * True when the app may write to external storage. Otherwise the permission is asked for,
     * unless skipRequest is set, and false is returned, so the next tap saves once it is granted.
     */
    public boolean canSave(boolean skipRequest) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (!skipRequest) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        return false;
    }
}
