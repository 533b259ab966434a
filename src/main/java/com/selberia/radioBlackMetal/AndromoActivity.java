/*
 * Base of the app's screens, wiring a subclass's layout to the support action bar. onCreate runs
 * the platform setup, then the subclass's setContentView, and only after that looks up the
 * toolbar, so the layout must contain R.id.toolbar whenever isToolbarEnabled returns true. The Up
 * arrow follows isParentReachable, and pressing it finishes the screen instead of starting another
 * one. The remaining abstract methods only declare what each screen must report, such as its
 * parent class names and its title and type for analytics.
 */
package com.selberia.radioBlackMetal;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// =================================================================================================
/**
 * Base of the app's screens: sets the content view, makes the layout's toolbar the action bar and
 * shows Up when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // =============================================================================================
    public static class NavigationHelper {

        // =====================================================================================
        /**
         * A parent is reachable when this screen was opened from another one of the app, not as
         * the root of its task.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            // Only the task position is checked and themeName plays no part, so a screen launched
            // as the first of its task never shows Up through this helper.
            return !activity.isTaskRoot();
        }
    }

    // =====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass inflates its layout here; it must run before findViewById, which would
        // otherwise find no toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can return null, so the Up arrow is set only when a bar exists.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    // =====================================================================================
    protected abstract void setContentView();

    // =====================================================================================
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    // =====================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen, so the user returns to whatever screen lies below it, not to
            // a declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // =====================================================================================
    /**
     * The menu is already inflated by the caller; true shows it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        // The inflater and inflateDefault are not used; the result is whatever the platform's
        // onCreateOptionsMenu gives for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    // =====================================================================================
    public void onDelayedAdLoad() {
    }

    // =====================================================================================
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
    }

    // =====================================================================================
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
