package com.AlteZo;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's screens by class name.
 */
public class Navigator {

    public static void openActivity(Activity context, String className) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        context.startActivity(intent);
    }
}
