/*
 * Robolectric tests of the XMQ screens: XmqLight lists the lights, AddXMQDevice adds one, and
 * ControlXMQ sends control frames. open saves a light's state, opens it from the first page of the
 * XmqLight list, and keeps that list in rv, so the tests can check the list row while ControlXMQ
 * is on top. Each control test clicks one view, then compares the hex frames the light received,
 * by exact match or by prefix, and the first test pauses the controller to check the saved state.
 */
package com.cyritia.cust.gardenlight.activity.xball;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.csr.ixteno.MeshService;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.garden.ControlXMQ;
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

/** The XMQ (magic small ball, 0x7805) screens: XmqLight, AddXMQDevice, ControlXMQ. */
@RunWith(RobolectricTestRunner.class)
public class XmqTest {
    @Test
    public void xmqLightListsItsLightsAndAddXmqDeviceAddsOne() {
        // Runs the shared Lights helper with the list and add screens, two type values and the
        // magic_ball title.
        listsAndAdds(XmqLight.class, AddXMQDevice.class, 0x7805, 0x7806, R.string.magic_ball);
    }

    /**
     * rv is assigned by open and still points at the XmqLight list after ControlXMQ starts.
     */
    private RecyclerView rv;

    /**
     * Returns the controller rather than the activity, so a caller can drive the lifecycle, for
     * example pause.
     */
    private ActivityController<ControlXMQ> open(MeshService.Light light, String saved) {
        save(new Target(device(light)), saved);
        XmqLight x = Robolectric.setupActivity(XmqLight.class);
        rv = page(x, R.id.vp_content, 0);
        await("row", () -> rv.getChildCount() == 1);
        rv.getChildAt(0).performClick();
        Intent i = shadowOf(x).getNextStartedActivity();
        return Robolectric.buildActivity(ControlXMQ.class, i).setup();
    }

    @Test
    public void controlXmqSendsItsBytesUpdatesTheListAndIsSavedOnLeaving() {
        MeshService.Light light = add(0x7805);
        // The saved state is given as two concatenated parts, the same layout the final saved
        // check compares.
        ActivityController<ControlXMQ> c = open(light, "03311111" + "052300000032");
        ControlXMQ a = c.get();
        a.findViewById(R.id.ll_power).performClick();
        // The XmqLight row behind ControlXMQ must switch to device_close, so the two screens share
        // the light's state.
        await("list row off", () -> ((TextView) rv.getChildAt(0).findViewById(R.id.tv_switch)).getText().equals(a.getString(R.string.device_close)));
        // last yields two hex frames separated by a space; the first stays the same through the
        // power, colour and Hx steps, while the second changes.
        await("power off", () -> last(light).equals("50001f05052300000032 50001f0403301111ffff"));
        a.findViewById(R.id.tv_manual).performClick(); // no effect set: the light keeps its level
        // The manual rows stay visible while the light is off.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_hx).getVisibility()); // manual rows while off
        a.findViewById(R.id.rl_blue).performClick();
        await("blue", () -> last(light).equals("50001f05052300000032 50001f0403301311ffff"));
        a.findViewById(R.id.switch_hx).performClick();
        await("breathing (Hx) on", () -> last(light).equals("50001f05052300000032 50001f0403303311ffff"));
        // Pausing the controller is what stores the state; both parts are then compared.
        c.pause();
        await("saved", () -> saved(new Target(device(light))).order2Save().equals("03303311" + "052300000032"));
    }

    @Test
    public void soundEffectAfterAColourSendsOnlyTheLitEffects() {
        MeshService.Light light = add(0x7805);
        ControlXMQ a = open(light, "03211111" + "052300050032").get();
        a.findViewById(R.id.rl_green).performClick();
        // These steps compare only the start of the last frame, each after one more effect click.
        await("green", () -> last(light).startsWith("50001f0505230020"));
        a.findViewById(R.id.dg_1).performClick();
        await("dg1 alone", () -> last(light).startsWith("50001f0505230001"));
        a.findViewById(R.id.bs_2).performClick();
        await("dg1 and bs2", () -> last(light).startsWith("50001f0505230009"));
    }

    @Test
    public void rotationAndTbKeepEachOthersNibble() {
        MeshService.Light light = add(0x7805);
        ControlXMQ a = open(light, "03311111" + "052300000032").get();
        a.findViewById(R.id.tv_rotation_plus).performClick();
        // Each step compares the frame's start, except the Tb switch, which compares both frames.
        await("rotation 3, Tb 3", () -> last(light).startsWith("50001f0505330000"));
        a.findViewById(R.id.switch_rotation).performClick();
        await("rotation off, Tb 3", () -> last(light).startsWith("50001f0505030000"));
        a.findViewById(R.id.switch_tb).performClick();
        await("Tb on, rotation off", () -> last(light).equals("50001f05050300000032 50001f0403314111ffff"));
        a.findViewById(R.id.tv_tb_plus).performClick();
        await("Tb 4, rotation off", () -> last(light).startsWith("50001f0505040000"));
    }
}
