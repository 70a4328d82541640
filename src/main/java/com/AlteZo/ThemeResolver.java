package com.AlteZo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the themes that the manifest gives the app's screens, and the app's name.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The theme resource of an activity (its own, else the application's); 0 when there is none. */
    static int getThemeResId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the application's theme applies
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of resId; for 0 or -1 (not resolved) the app's label. Used where a screen has
     * nothing better to say (e.g. "Listening to AlteZo").
     */
    static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
