package com.AlteZo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the app's themes: theme attributes and the themes of its activities.
 */
public class ThemeUtils {

    /**
     * The resource id a theme attribute of the context's theme names (e.g. a layout for
     * R.attr.app_bar_layout), or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /**
     * A context with the theme the manifest gives the named activity of this app (its own theme,
     * else the application's). An activity the manifest does not declare gets the context as it is.
     */
    public static Context getThemedContext(Context context, String activityClassName) {
        try {
            int theme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, activityClassName), 0).getThemeResource();
            return new ContextThemeWrapper(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }
}
