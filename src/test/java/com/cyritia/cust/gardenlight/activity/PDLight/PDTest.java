/*
 * Drives the PD screens through Robolectric against mesh lights added with the Lights helpers. The
 * control test first saves a state for the light's target and lets PDLight list it. It then opens
 * ControlPD from the intent that the row tap starts. Each tap is checked against the exact string
 * that last(light) returns and against the PDLight list row, and finally against the state stored
 * once ControlPD pauses.
 */
package com.cyritia.cust.gardenlight.activity.PDLight;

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


import static com.cyritia.cust.gardenlight.Lights.*;
import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The PD (garden PD light, 0x7806) screens: PDLight, AddPDDevice, ControlPD. */
@RunWith(RobolectricTestRunner.class)
public class PDTest {
    @Test
    public void pdLightListsItsLightsAndAddPDDeviceAddsOne() {
        listsAndAdds(PDLight.class, AddPDDevice.class, 0x7806, 0x7805, R.string.garden_pd);
    }

    /**
     * Set by open and read later by the test, so the PDLight list row can still be checked while
     * ControlPD is in front.
     */
    private RecyclerView rv;

    /**
     * Saves the given hex state for the light's target before PDLight starts, so both the list row
     * and ControlPD begin from it. It waits for exactly one row because the tap goes to child 0.
     */
    private ActivityController<ControlPD> open(MeshService.Light light, String saved) {
        save(new Target(device(light)), saved);
        PDLight x = Robolectric.setupActivity(PDLight.class);
        rv = page(x, R.id.vp_content, 0);
        await("row", () -> rv.getChildCount() == 1);
        rv.getChildAt(0).performClick();
        // ControlPD is built from the intent PDLight started, so it gets whatever extras the row
        // tap put there rather than an empty intent.
        Intent i = shadowOf(x).getNextStartedActivity();
        return Robolectric.buildActivity(ControlPD.class, i).setup();
    }

    @Test
    public void controlPDSendsItsBytesUpdatesTheListAndIsSavedOnLeaving() {
        MeshService.Light light = add(0x7806);
        ActivityController<ControlPD> c = open(light, "03e0ff00" + "05ff0a362180");
        ControlPD a = c.get();
        a.findViewById(R.id.ll_power).performClick();
        // The list row and the light are each awaited because their updates land asynchronously
        // after the tap.
        await("list row off", () -> ((TextView) rv.getChildAt(0).findViewById(R.id.tv_switch)).getText().equals(a.getString(R.string.device_close)));
        await("power off", () -> last(light).equals("50001f0505ff0a362180 50001f040360ff00ffff"));
        a.findViewById(R.id.tv_sound).performClick();
        a.findViewById(R.id.tv_lmd_plus).performClick();
        await("sound mode, sensitivity 1", () -> last(light).equals("50001f0505ff0a362180 50001f040341ff00ffff"));
        // Pausing is what leads to the save. The await reads the target back and compares its
        // order2Save text with the state left by the power, sound and sensitivity taps.
        c.pause();
        await("saved", () -> saved(new Target(device(light))).order2Save().equals("0341ff00" + "05ff0a362180"));
    }
}
