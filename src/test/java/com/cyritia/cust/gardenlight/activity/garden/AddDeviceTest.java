/*
 * Tests AddDevice: lights placed with MeshService.placeLight are discovered, one is added, and it
 * then shows on Garden's device page. The first test places two lights but expects only one row.
 * The second test takes the light out of MeshService.lights() to make the add fail, then puts it
 * back and checks that refresh clears the list and finds the light again.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.csr.ixteno.MeshService;
import com.cyritia.cust.gardenlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.cyritia.cust.gardenlight.Lights.*;
import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    @Test
    public void listsNewGardenLightsAndAddsOneThatThenShowsInGarden() {
        MeshService.Light light = MeshService.placeLight(0x7803);
        MeshService.placeLight(0x7805);
        Garden garden = Robolectric.setupActivity(Garden.class);
        garden.findViewById(R.id.iv_add).performClick();
        // Only the class of the started intent is checked. AddDevice is then set up fresh without
        // that intent.
        assertEquals(AddDevice.class.getName(), shadowOf(garden).getNextStartedActivity().getComponent().getClassName());
        AddDevice a = Robolectric.setupActivity(AddDevice.class);
        RecyclerView rv = a.findViewById(R.id.rv_device);
        await("found lights", () -> rv.getChildCount() == 1);
        assertEquals(Arrays.asList(a.getString(R.string.triple)), names(rv));
        View row = rv.getChildAt(0);
        // The signal view's private level field is read by reflection and must equal 127 plus the
        // light's rssi. For example, an rssi of -60 gives 67.
        assertEquals(127 + light.rssi, (int) ReflectionHelpers.getField(row.findViewById(R.id.signal), "level"));

        // Tapping add shows the spinner at once. When the add completes, the row shows its added
        // mark and hides the spinner.
        row.findViewById(R.id.iv_add).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
        await("added mark", () -> rv.getChildAt(0).findViewById(R.id.add_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.progress).getVisibility());
        RecyclerView devices = page(garden, R.id.vp_content, 0);
        await("the new light in Garden", () -> names(devices).equals(Arrays.asList(device(light).name)));
        assertFalse(names(page(garden, R.id.vp_content, 1)).contains(device(light).name)); // the groups page keeps its groups
    }

    @Test
    public void failedAddToastsAndRefreshStartsAgain() {
        MeshService.Light light = MeshService.placeLight(0x7802);
        AddDevice a = Robolectric.setupActivity(AddDevice.class);
        RecyclerView rv = a.findViewById(R.id.rv_device);
        await("found light", () -> rv.getChildCount() == 1);
        // With the light gone from the mesh list, the add fails. The screen then toasts
        // wait_for_bluetooth and offers add again.
        MeshService.lights().remove(light);
        rv.getChildAt(0).findViewById(R.id.iv_add).performClick();
        await("failure toast", () -> a.getString(R.string.wait_for_bluetooth).equals(ShadowToast.getTextOfLatestToast()));
        await("add offered again", () -> rv.getChildAt(0).findViewById(R.id.iv_add).getVisibility() == View.VISIBLE);

        MeshService.lights().add(light);
        a.findViewById(R.id.tv_refresh).performClick();
        // Refresh empties the list at once and shows the searching bar. The light, now placed
        // back, is found again under the double_ name.
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb_searching).getVisibility());
        await("found again", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals(a.getString(R.string.double_), ((TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }
}
