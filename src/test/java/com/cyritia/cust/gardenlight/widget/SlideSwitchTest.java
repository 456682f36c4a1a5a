/*
 * Checks under Robolectric that pressing a SlideSwitch beside its thumb view (R.id.iv_slide) gives
 * the thumb an animation, and that lifting the finger clears it again.
 */
package com.cyritia.cust.gardenlight.widget;

import android.view.MotionEvent;
import android.view.View;

import com.cyritia.cust.gardenlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The vertical slide switch under a finger. */
@RunWith(RobolectricTestRunner.class)
public class SlideSwitchTest {
    /**
     * Sends the event straight to onTouchEvent, with down and event times of 0 and no meta state.
     */
    private static void touch(View v, int action, float x, float y) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void aPressBesideTheThumbStopsItsPulseOnRelease() {
        SlideSwitch s = new SlideSwitch(RuntimeEnvironment.getApplication());
        // Sizes and places the switch at 200 by 600 so that the press at (150, 300) lands inside
        // it, right of centre and at mid-height.
        s.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        s.layout(0, 0, 200, 600);
        View thumb = s.findViewById(R.id.iv_slide);
        touch(s, MotionEvent.ACTION_DOWN, 150, 300);
        assertNotNull(thumb.getAnimation());
        touch(s, MotionEvent.ACTION_UP, 150, 300);
        assertNull(thumb.getAnimation());
    }
}
