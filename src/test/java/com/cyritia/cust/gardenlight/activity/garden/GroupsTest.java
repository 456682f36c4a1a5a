/*
 * Robolectric tests of the group screens, run against the shared Manager singleton and the mesh
 * lights kept by the Lights helpers. The first test creates a group through Create, then edits its
 * members in EditGroup, following each started intent into the next activity. The second test
 * seeds the groups through Manager and drives the group rows on the Garden pager. The helpers
 * inGroup and group read the light's and the manager's own state, so the assertions check the mesh
 * result as well as the UI. The steps in each test must run in order because each click depends on
 * the screen the previous step opened.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.csr.ixteno.MeshService;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.entity.Target;
import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.framework.NetworkConfig;
import com.oe.luckysdk.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static com.cyritia.cust.gardenlight.Lights.*;
import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * This is the process-wide Manager instance, so the groups, account and devices changed here
     * are the same ones the activities read.
     */
    private final Manager m = Manager.inst();

    /**
     * Scans the light's group ids in order and returns true at the first match; an empty list
     * gives false.
     */
    private static boolean inGroup(MeshService.Light light, int group) {
        for (int g : light.groups)
            if (g == group)
                return true;
        return false;
    }

    /**
     * Matches the name exactly among the manager's groups; with duplicate names the first in
     * iteration order wins. A missing group fails the test here with an AssertionError instead of
     * returning null.
     */
    private NetworkConfig.Group group(String name) {
        for (NetworkConfig.Group g : m.getGroups())
            if (g.name.equals(name))
                return g;
        throw new AssertionError("no group " + name);
    }

    /**
     * Idles the main looper first, because a toast posted through a handler is not recorded until
     * queued tasks run; returns null if no toast was shown.
     */
    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void ownerCreatesANamedGroupAndEditsItsMembers() {
        // The not-added list is later expected to hold only a, so the second light added here must
        // not appear there.
        MeshService.Light a = add(0x7802);
        add(0x7805);
        // setupActivity takes Garden through create, start and resume; ll_group and then iv_add
        // lead to the intent that is replayed into Create.
        Garden g = Robolectric.setupActivity(Garden.class);
        g.findViewById(R.id.ll_group).performClick();
        g.findViewById(R.id.iv_add).performClick();
        Intent i = shadowOf(g).getNextStartedActivity();
        Create c = Robolectric.buildActivity(Create.class, i).setup().get();
        c.findViewById(R.id.tv_create).performClick();
        // An empty name is refused first, with the input_empty toast, before any permission check.
        assertEquals(c.getString(R.string.input_empty), toast());
        ((EditText) c.findViewById(R.id.et_name)).setText("Porch");
        // Writing the private account field by reflection changes who the manager sees as signed
        // in, and the create is then refused with admin_permission_req; once the field is set
        // back, the same click creates the group.
        ReflectionHelpers.setField(m, "account", "guest@example.com");
        c.findViewById(R.id.tv_create).performClick();
        assertEquals(c.getString(R.string.admin_permission_req), toast());
        ReflectionHelpers.setField(m, "account", "");
        c.findViewById(R.id.tv_create).performClick();
        // Called right after the click, so Create must have added the group to the manager before
        // the click returns.
        NetworkConfig.Group porch = group("Porch");
        // Index 1 of vp_content is the group list page; the wait lasts until a Porch row is bound
        // there.
        await("listed", () -> names(page(g, R.id.vp_content, 1)).contains("Porch"));

        // The intent Create started after creating the group opens EditGroup for it.
        EditGroup e = Robolectric.buildActivity(EditGroup.class, shadowOf(c).getNextStartedActivity()).setup().get();
        RecyclerView rv = e.findViewById(R.id.rv_target);
        // rl_not_add shows the lights that are not in the group.
        e.findViewById(R.id.rl_not_add).performClick();
        await("garden lights not added", () -> names(rv).equals(Collections.singletonList(device(a).name)));
        // With a gone from the mesh list, the add fails, and the row must stay with its add button
        // visible.
        MeshService.lights().remove(a);
        rv.getChildAt(0).findViewById(R.id.iv_add).performClick();
        await("a failed add keeps the row", () -> rv.getChildCount() == 1 && rv.getChildAt(0).findViewById(R.id.iv_add).getVisibility() == View.VISIBLE);
        MeshService.lights().add(a);
        rv.getChildAt(0).findViewById(R.id.iv_add).performClick();
        // Rebinding position 0 before the mesh replies means the spinner has to come from the
        // adapter's state, not only from the view that was clicked.
        RecyclerView.ViewHolder row = rv.getChildViewHolder(rv.getChildAt(0));
        rv.getAdapter().bindViewHolder(row, 0); // rebound, as by a scroll, before the mesh answers
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.pb).getVisibility());
        // Success needs both the group id on the light and the row leaving the not-added list.
        await("added", () -> inGroup(a, porch.shortId) && rv.getChildCount() == 0);
        e.findViewById(R.id.rl_added).performClick();
        // After rl_added, the list shows members, and a should be the single row.
        await("member row", () -> rv.getChildCount() == 1);
        rv.getChildAt(0).findViewById(R.id.iv_locate).performClick();
        // The locate button must leave exactly four frames on a; the last one is checked here and
        // the second one on the next line, both as hex strings.
        await("flash off then on", () -> last(a).endsWith("50001f0403013232ffff") && a.received.size() == 4);
        assertEquals("50001f0403003232ffff", Hex.encodeHexStr(a.received.get(1)));
        rv.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        // Deleting the member must clear the group from the light and from the manager's member
        // list alike.
        await("removed", () -> !inGroup(a, porch.shortId) && rv.getChildCount() == 0);
        assertTrue(m.getDevicesInGroup(porch.shortId).isEmpty());
    }

    /**
     * Clicks the positive button of the newest dialog. The cast throws if that dialog is not a
     * support AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void groupSwitchControlEditAndDelete() {
        // Both lights get the same saved state, given as two concatenated parts, so the group
        // switch can be checked on each of them.
        MeshService.Light a = add(0x7802), b = add(0x7803);
        Target saved = new Target(device(a));
        save(saved, "03000001" + "050305000500");
        save(new Target(device(b)), "03000001" + "050305000500");
        // Empty never gets members, so it can be deleted later without affecting Porch.
        NetworkConfig.Group porch = m.addGroup("Porch");
        m.addGroup("Empty");
        // Each add is confirmed before the next light is added, so the two requests run one after
        // the other.
        for (MeshService.Light l : Arrays.asList(a, b)) {
            m.addDeviceToGroup(device(l), porch);
            await("member", () -> m.getDevicesInGroup(porch.shortId).contains(device(l)));
        }
        Garden g = Robolectric.setupActivity(Garden.class);
        RecyclerView groups = page(g, R.id.vp_content, 1);
        // Three rows are expected: All, Porch and Empty, the same names the deletion check later
        // reduces to All and Porch.
        await("group rows", () -> groups.getChildCount() == 3);

        // tv_off on the group row reaches both members; each must receive at least two frames
        // before b's second frame is compared.
        row(groups, "Porch").findViewById(R.id.tv_off).performClick();
        await("group frames", () -> a.received.size() >= 2 && b.received.size() >= 2);
        assertEquals("50001f0403010001ffff", Hex.encodeHexStr(b.received.get(1)));
        // The member's saved state must change its first part from 03000001 to 03010001 while the
        // second part stays, so a group switch is also stored for each member.
        await("member saved on", () -> saved(fresh(saved)).order2Save().equals("03010001" + "050305000500"));

        // A plain click opens Control for the group, identified by its id string and targetType 1.
        row(groups, "Porch").performClick();
        Intent i = shadowOf(g).getNextStartedActivity();
        assertEquals(Control.class.getName(), i.getComponent().getClassName());
        assertEquals(porch.id.toString(), i.getStringExtra("uniId"));
        assertEquals(1, i.getIntExtra("targetType", 0));

        // A long click opens the edit and delete sheet; edit passes the group's shortId to
        // EditGroup.
        row(groups, "Porch").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit).performClick();
        i = shadowOf(g).getNextStartedActivity();
        assertEquals(EditGroup.class.getName(), i.getComponent().getClassName());
        assertEquals(porch.shortId, i.getIntExtra("shortId", -1));

        // Deleting needs the confirmation click; the list must then read exactly All and Porch, in
        // that order.
        row(groups, "Empty").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        confirm();
        await("empty group deleted", () -> names(groups).equals(Arrays.asList("All", "Porch")));
        assertEquals(g.getString(R.string.delete_success), toast());
    }
}
