/*
 * Shows DevicePicker over About with targets made from every group Manager reports, then checks
 * the search filter and the tap callback. Typing in the search field filters the rows by name. A
 * tap hands the chosen Target to the callback passed to newInstance and removes the picker from
 * the fragment manager. The main looper is idled after each step because showing, filtering and
 * dismissing are all posted.
 */
package com.cyritia.cust.gardenlight.view;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.garden.About;
import com.cyritia.cust.gardenlight.entity.Target;
import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.framework.NetworkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cyritia.cust.gardenlight.Lights.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {
    @Test
    public void typingFiltersByNameAndATapHandsTheTargetOver() {
        Manager.inst().addGroup("Porch");
        Manager.inst().addGroup("Patio");
        List<Target> targets = new ArrayList<>();
        for (NetworkConfig.Group g : Manager.inst().getGroups())
            targets.add(new Target(g));
        // A one-slot array lets the callback lambda record the target it is given.
        Target[] picked = {null};
        About host = Robolectric.setupActivity(About.class);
        DevicePicker picker = DevicePicker.newInstance(null, t -> picked[0] = t);
        picker.setAllTargets(targets);
        picker.show(host.getSupportFragmentManager(), "picker");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = picker.getView().findViewById(R.id.rv_country);
        // Three rows are expected for the targets made from Manager's groups, which at least
        // include the two added above.
        assertEquals(3, rv.getChildCount());

        ((EditText) picker.getView().findViewById(R.id.et_search)).setText("PO");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Porch"), names(rv));
        rv.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Porch", picked[0].name());
        // The picker is gone from the fragment manager once the tap has handed the target over.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("picker"));
    }
}
