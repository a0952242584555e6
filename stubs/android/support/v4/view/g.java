package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper under its shrunk name "g", which no
 * published artifact holds; only the progress indicator of the app's refresh item.
 */
public final class g {
    private g() {
    }

    /**
     * Removes the progress indicator: the item shows its icon again.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /**
     * Shows an indeterminate progress indicator in place of the item's icon.
     */
    public static void b(MenuItem item) {
        item.setActionView(com.ellador.dewa19.R.layout.action_refresh_progress);
    }
}
