package com.AlteZo;

/**
 * The app's styleable attribute sets, as the views read them.
 */
final class AppResources {
    static final class Styleables {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
