package com.AlteZo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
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

    /**
     * A context with the given theme (e.g. the toolbar theme from R.attr.toolbar_theme).
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme, e.g. for icons on a toolbar of that theme;
     * white when the theme has none.
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The secondary text colour of the context's theme; the primary colour given when the theme
     * has none.
     */
    public static int getSecondaryColor(Context context, int primaryColor) {
        return getColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return fallback;
        if (value.resourceId != 0) return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : fallback;
    }
}
