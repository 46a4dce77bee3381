package com.renronix.utils;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Action bar set-up and the default Up handling shared by simple screens.
 */
public class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Shows the Up arrow and the title. A screen without an action bar is left as it is.
     */
    public static void setActionBarWithTitle(AppCompatActivity activity, String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * Up closes the screen and counts as handled. Any other item returns false, so callers can
     * fall back to super.onOptionsItemSelected.
     */
    public static boolean defaultOnOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
