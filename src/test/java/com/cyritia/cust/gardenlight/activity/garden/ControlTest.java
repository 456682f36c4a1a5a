/*
 * Tests the garden Control screen for a light added with Lights.add and given a saved state.
 * Control is opened from the intent of a Garden row tap. After each tap the test checks the exact
 * string last(light) returns and the Garden list row, and at the end it checks the state saved
 * when Control pauses. The second test only runs a stop and restart cycle and passes if nothing
 * throws.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.csr.ixteno.MeshService;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.entity.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.cyritia.cust.gardenlight.Lights.*;
import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    @Test
    public void controlsSendTheirBytesUpdateTheListAndAreSavedOnLeaving() {
        MeshService.Light light = add(0x7803);
        Target t = new Target(device(light));
        save(t, "03000001" + "050305000500");
        Garden g = Robolectric.setupActivity(Garden.class);
        RecyclerView rv = page(g, R.id.vp_content, 0);
        await("row", () -> rv.getChildCount() == 1);
        rv.getChildAt(0).performClick();
        Intent i = shadowOf(g).getNextStartedActivity();
        // Built from the row's intent, so Control gets the extras the Garden tap put there.
        ActivityController<Control> c = Robolectric.buildActivity(Control.class, i).setup();
        Control a = c.get();

        a.findViewById(R.id.ll_power).performClick();
        await("power on", () -> last(light).equals("50001f05050305000500 50001f0403010001ffff"));
        await("list row on", () -> ((TextView) rv.getChildAt(0).findViewById(R.id.tv_switch)).getText().equals(g.getString(R.string.device_open)));
        a.findViewById(R.id.tv_auto).performClick();
        await("auto mode", () -> last(light).equals("50001f05050105000500 50001f0403010001ffff"));
        a.findViewById(R.id.rl_blue).performClick();
        await("blue", () -> last(light).equals("50001f05050105000500 50001f0403010003ffff"));
        a.findViewById(R.id.ll_timer).performClick();
        // The timer is chosen on the dialog the timer row opens, and tv_timer then shows the h4
        // text.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_4h).performClick();
        await("4 h timer", () -> last(light).equals("50001f05050105000504 50001f0403010003ffff"));
        assertEquals(a.getString(R.string.h4), ((TextView) a.findViewById(R.id.tv_timer)).getText().toString());
        // No frames are awaited for these three taps. Their effect is checked only in the saved
        // string after pause.
        a.findViewById(R.id.tv_flash_minus).performClick();
        a.findViewById(R.id.switch_flash).performClick();
        a.findViewById(R.id.tv_sound).performClick(); // its flash level stays 5, not auto's seekbar level

        c.pause();
        // Pausing leads to the save, which is read back and compared exactly with the hex string.
        await("saved", () -> saved(fresh(t)).order2Save().equals("03010003" + "050200000504"));
    }

    @Test
    public void comingBackToControlStartsItAgain() {
        ActivityController<Control> c = Robolectric.buildActivity(Control.class).setup();
        // Runs pause, stop, restart and resume on a Control built without extras. The test passes
        // if none of them throws.
        c.pause().stop().restart().resume();
    }
}
