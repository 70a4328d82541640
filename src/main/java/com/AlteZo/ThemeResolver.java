package com.AlteZo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the themes that the manifest gives the app's screens.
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
}
