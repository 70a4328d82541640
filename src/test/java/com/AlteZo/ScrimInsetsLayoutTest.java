/*
 * Builds ScrimInsetsFrameLayout from Robolectric attribute sets, one with an insetForeground value
 * and one without, and reads willNotDraw to check one rule. The layout turns drawing on only after
 * system window insets reach a layout that has that foreground; without the foreground it stays in
 * no-draw mode.
 */
package com.AlteZo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

    /**
     * A null foreground leaves insetForeground out of the set entirely, so the layout sees the
     * attribute as unset rather than as an empty value.
     */
    private static AttributeSet attrs(String foreground) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (foreground != null) b.addAttribute(R.attr.insetForeground, foreground);
        return b.build();
    }

    @Test
    public void drawsOnlyWhenInsetForegroundIsSetAndInsetsArrive() {
        ScrimInsetsFrameLayout scrim = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs("#80000000"));
        assertTrue(scrim.willNotDraw());
        // Insets are delivered through fitSystemWindows as the system would, with top 63 and
        // bottom 126; drawing is expected to switch on only after this call.
        scrim.fitSystemWindows(new Rect(0, 63, 0, 126));
        assertFalse(scrim.willNotDraw());

        // Same insets but no foreground: willNotDraw must stay true after fitSystemWindows.
        ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs(null));
        plain.fitSystemWindows(new Rect(0, 63, 0, 126));
        assertTrue(plain.willNotDraw());
    }
}
