/*
 * Gives the app's screens one creation path: the superclass's onCreate first, then the subclass's
 * setContentView() hook, then the support action bar shown when the subclass enables the toolbar.
 * Subclasses answer the remaining questions about their screen, and the nested checker decides
 * parent reachability from the task alone.
 */
package com.ellador.dewa19;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook and shows
 * the action bar of the app theme. Analytics and ads are not part of this build, so their hooks
 * do nothing here.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen of an activity can be reached by going back.
     */
    public static class ParentChecker {
        /**
         * True when the activity was started from another one of its task. The design names the
         * app's navigation style; every design navigates the same way here.
         */
        public boolean isReachable(Activity activity, String design) {
            // An activity at the root of its task has nothing behind it, so the parent can't be
            // reached, whatever the design.
            return !activity.isTaskRoot();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before the action bar is looked up, so the subclass's
        // layout is in place first.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            // A theme without an action bar gives null, and nothing is shown.
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The activity classes the app lists, relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected void setToolbarTitle(int resId) {
        // Sets both the activity's title and the action bar's, so they show the same string.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by a subclass's onCreateOptionsMenu(Menu) after it inflated its own items; the base
     * adds none. Returns true, so the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    /**
     * Called when a delayed ad may load; no ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colors once they are known (-1 for none); not called here, as no
     * toolbar image gives colors in this build.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }
}
