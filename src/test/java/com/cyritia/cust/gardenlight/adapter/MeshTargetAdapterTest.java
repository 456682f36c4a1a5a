/*
 * Drives the mesh-light list screens under Robolectric and checks what each row action does. Each
 * test creates fake lights with add, opens a list screen, and uses devices to wait until the first
 * pager page shows one row per light. A switch tap is checked against the frames the light
 * received and the saved Target bytes. A row tap is checked against the started Intent's extras. A
 * long press opens a sheet, and its rename, delete and batch-delete paths are followed through the
 * dialogs they open. sheet and confirm both read ShadowDialog.getLatestDialog, so each relies on
 * the wanted dialog being the newest one shown.
 */
package com.cyritia.cust.gardenlight.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.csr.ixteno.MeshService;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.PDLight.ControlPD;
import com.cyritia.cust.gardenlight.activity.PDLight.PDLight;
import com.cyritia.cust.gardenlight.activity.garden.Control;
import com.cyritia.cust.gardenlight.activity.garden.ControlXMQ;
import com.cyritia.cust.gardenlight.activity.garden.Garden;
import com.cyritia.cust.gardenlight.activity.xball.XmqLight;
import com.cyritia.cust.gardenlight.entity.Target;
import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static com.cyritia.cust.gardenlight.Lights.*;
import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rows of the mesh-light lists: switch, tap, and the long-press sheet. */
@RunWith(RobolectricTestRunner.class)
public class MeshTargetAdapterTest {
    /**
     * The lights are used only for their count, so a caller must pass every light the screen
     * should list, or the wait never ends.
     */
    private static RecyclerView devices(FragmentActivity a, MeshService.Light... lights) {
        RecyclerView rv = page(a, R.id.vp_content, 0);
        // Rows appear only after the adapter binds, so the count is awaited rather than read at
        // once.
        await("rows", () -> rv.getChildCount() == lights.length);
        return rv;
    }

    /**
     * Returns the newest dialog, which is the long-press sheet only if the long click shows it
     * before returning.
     */
    private static Dialog sheet(View row) {
        row.performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Casts the newest dialog to AlertDialog, so it must be called while a confirmation alert is
     * the latest dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The state text must read connected before the switch is tapped, and the same row view is
     * tapped twice to go on and then off.
     */
    @Test
    public void switchSendsOnAndOffAndSavesIt() {
        MeshService.Light light = add(0x7802);
        Garden g = Robolectric.setupActivity(Garden.class);
        await("mesh", () -> ((TextView) g.findViewById(R.id.tv_state)).getText().equals(g.getString(R.string.connected)));
        View row = devices(g, light).getChildAt(0);
        row.findViewById(R.id.iv_switch).performClick();
        // Each tap gives two frames, so the count is 2 after switching on and 4 after switching
        // off; indices 1 and 3 are the second frame of each tap.
        await("on frames", () -> light.received.size() == 2);
        assertEquals("50001f0403013232ffff", Hex.encodeHexStr(light.received.get(1)));
        // The on state is read back from the saved Target, where order1_3[1] is 1 after switching
        // on.
        await("saved on", () -> saved(new Target(device(light))).order1_3[1] == 1);
        row.findViewById(R.id.iv_switch).performClick();
        await("off frames", () -> light.received.size() == 4);
        assertEquals("50001f0403003232ffff", Hex.encodeHexStr(light.received.get(3)));
    }

    /**
     * The saved string ends with the last decimal digit of deviceId, so each light gets its own 20
     * hex digits (10 bytes), and the two Intent extras joined in order must give back exactly that
     * string.
     */
    private static void tapOpens(Class<? extends FragmentActivity> list, MeshService.Light light, Class<?> control) {
        String hex = "03a1020305040506070" + light.deviceId % 10;
        save(new Target(device(light)), hex);
        FragmentActivity a = Robolectric.setupActivity(list);
        devices(a, light).getChildAt(0).performClick();
        // The row tap starts the control screen, so its Intent is the next started activity of the
        // list screen.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(control.getName(), i.getComponent().getClassName());
        assertEquals(device(light).id.toString(), i.getStringExtra("uniId"));
        assertEquals(hex, Hex.encodeHexStr(i.getByteArrayExtra("order1_3")) + Hex.encodeHexStr(i.getByteArrayExtra("order4_8")));
        // A default of 0 makes a missing type extra fail unless the device type is itself 0.
        assertEquals(device(light).type(), i.getIntExtra("type", 0));
    }

    /**
     * Each call adds a further light, yet devices waits for exactly one row, so each list screen
     * is expected to show only the light of its own type.
     */
    @Test
    public void tapOpensTheControlOfTheLightTypeWithItsSavedBytes() {
        tapOpens(Garden.class, add(0x7803), Control.class);
        tapOpens(XmqLight.class, add(0x7805), ControlXMQ.class);
        tapOpens(PDLight.class, add(0x7806), ControlPD.class);
    }

    @Test
    public void sheetRenamesAndDeletesByReset() {
        MeshService.Light light = add(0x7802);
        RecyclerView rv = devices(Robolectric.setupActivity(Garden.class), light);
        sheet(rv.getChildAt(0)).findViewById(R.id.tv_edit_name).performClick();
        // The edit dialog is shown from a posted task, so the main looper is idled before the
        // newest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et)).setText("Porch");
        edit.findViewById(R.id.tv_ok).performClick();
        // The device name changes as soon as OK is pressed, while the row text is awaited because
        // the list redraws later.
        assertEquals("Porch", device(light).name);
        await("renamed row", () -> names(rv).equals(Collections.singletonList("Porch")));

        sheet(rv.getChildAt(0)).findViewById(R.id.tv_delete).performClick();
        confirm();
        await("row removed", () -> rv.getChildCount() == 0);
        // A delete goes through a reset of the light, seen here as deviceId set to -1.
        assertEquals(-1, light.deviceId);
        assertEquals(rv.getContext().getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedResetOffersForcedDelete() {
        MeshService.Light light = add(0x7802);
        RecyclerView rv = devices(Robolectric.setupActivity(Garden.class), light);
        // Removing the fake light from MeshService's list makes the reset fail, which leads to the
        // failure toast and the forced-delete dialog.
        MeshService.lights().remove(light);
        sheet(rv.getChildAt(0)).findViewById(R.id.tv_delete).performClick();
        confirm();
        await("delete failed", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_to_delete) != null);
        assertEquals(rv.getContext().getString(R.string.delete_failed), ShadowToast.getTextOfLatestToast());
        // After the failed reset the row stays until the forced delete is chosen.
        assertEquals(1, rv.getChildCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_to_delete).performClick();
        await("row removed", () -> rv.getChildCount() == 0);
        // A forced delete removes the device from Manager without a reset.
        assertTrue(Manager.inst().getDevices().isEmpty());
    }

    @Test
    public void batchDeleteWithSelectAll() {
        MeshService.Light one = add(0x7802), two = add(0x7803);
        Garden g = Robolectric.setupActivity(Garden.class);
        RecyclerView rv = devices(g, one, two);
        sheet(rv.getChildAt(0)).findViewById(R.id.tv_batch_delete).performClick();
        await("batch mode", () -> g.findViewById(R.id.tv_select_all).getVisibility() == View.VISIBLE);
        g.findViewById(R.id.tv_select_all).performClick();
        // Checking the second row's box shows that select-all ticks rows beyond the one that was
        // long-pressed.
        await("all ticked", () -> ((android.widget.CheckBox) rv.getChildAt(1).findViewById(R.id.rb_detele)).isChecked());
        g.findViewById(R.id.tv_delall).performClick();
        confirm();
        await("rows removed", () -> rv.getChildCount() == 0);
        assertEquals(Arrays.asList(-1, -1), Arrays.asList(one.deviceId, two.deviceId));
        // Batch mode is left once iv_add is visible again.
        await("batch mode left", () -> g.findViewById(R.id.iv_add).getVisibility() == View.VISIBLE);
    }
}
