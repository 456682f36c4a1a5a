/*
 * Tests the Garden screen with two added lights, one of them with a saved state. It checks the
 * mesh state text, a device page listing that one light with its on label, a groups page holding
 * only All, and the Mine tab hiding the add button.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.csr.ixteno.MeshService;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.entity.Target;
import com.cyritia.cust.gardenlight.view.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.cyritia.cust.gardenlight.Lights.*;
import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GardenTest {
    private static String text(Garden g, int id) {
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsMeshStateAndGardenLightsWithSavedState() {
        MeshService.Light garden = add(0x7802);
        // A second light is added, yet the device page must still show only one row.
        add(0x7805);
        save(new Target(device(garden)), "03013232" + "053232051100");
        Garden g = Robolectric.setupActivity(Garden.class);
        // Connection is awaited before any rows are read.
        await("connected", () -> text(g, R.id.tv_state).equals(g.getString(R.string.connected)));
        RecyclerView devices = page(g, R.id.vp_content, 0);
        await("device rows", () -> devices.getChildCount() == 1);
        assertEquals(Arrays.asList(device(garden).name), names(devices));
        assertEquals(g.getString(R.string.device_open), ((TextView) row(devices, device(garden).name).findViewById(R.id.tv_switch)).getText().toString());

        g.findViewById(R.id.ll_group).performClick();
        CustomViewPager vp = g.findViewById(R.id.vp_content);
        assertEquals(1, vp.getCurrentItem());
        // A down event returning false shows the pager ignores swipes, so only the tabs change
        // pages.
        assertFalse(vp.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // The title follows the selected tab's label.
        assertEquals(text(g, R.id.tv_group), text(g, R.id.tv_title));
        RecyclerView groups = page(g, R.id.vp_content, 1);
        await("group rows", () -> groups.getChildCount() == 1);
        assertEquals(Arrays.asList("All"), names(groups));
        g.findViewById(R.id.ll_me).performClick();
        assertEquals(View.GONE, g.findViewById(R.id.iv_add).getVisibility());
    }
}
