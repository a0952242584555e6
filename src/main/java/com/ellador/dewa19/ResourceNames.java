/*
 * Turns an index into the activity_000_classes string array into a string resource found at
 * runtime by its name, falling back to the application label.
 */
package com.ellador.dewa19;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up resources by the names the app's activities are listed under.
 */
public final class ResourceNames {
    private ResourceNames() {
    }

    /**
     * The title of the activity named at index of activity_000_classes (its string
     * "&lt;ClassName&gt;_activity_title"); the app's label for -1 or an activity without a title.
     */
    public static String getActivityTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            // getIdentifier returns 0 when no resource of that name exists; for example, an entry
            // "Foo" looks up the string Foo_activity_title, and if there is none the label is
            // used.
            int id = res.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return res.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
