/*
 * Checks that a RotateLayout with no children and no attributes measures to exactly the sizes it
 * is given.
 */
package com.ws.common.views;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RotateLayoutTest {
    @Test
    public void emptyLayoutIsMeasured() {
        RotateLayout layout = new RotateLayout(RuntimeEnvironment.getApplication(), null);
        // EXACTLY specs of 100 by 200 must come back unchanged as the measured width and height.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(100, layout.getMeasuredWidth());
        assertEquals(200, layout.getMeasuredHeight());
    }
}
