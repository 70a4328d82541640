package com.AlteZo;

import android.content.Context;

/**
 * The app's name, used where a screen has nothing better to say (e.g. "Listening to AlteZo").
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of resId; for 0 or -1 (not resolved) the app's label.
     */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
