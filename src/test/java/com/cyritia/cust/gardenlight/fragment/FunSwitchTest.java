/*
 * Checks that FunSwitch does not add a second listener to MusicManager or BleDeviceManager when
 * BallControl rebuilds its page view. A ball light with a fixed Bluetooth address is registered
 * before the activity is set up. The user then switches to the local-music tab and back to the
 * switch tab. Reflection counts the FunSwitch entries in both managers' private listener lists.
 */
package com.cyritia.cust.gardenlight.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.ball.BallControl;
import com.cyritia.cust.gardenlight.entity.BallLight;
import com.cyritia.cust.gardenlight.manager.BleDeviceManager;
import com.cyritia.cust.gardenlight.manager.MusicManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** FunSwitch in BallControl's pager, whose page views are made anew when the user comes back to them. */
@RunWith(RobolectricTestRunner.class)
public class FunSwitchTest {
    @Test
    public void listenersStayOnceWhenThePageViewIsMadeAgain() throws ReflectiveOperationException {
        // The light is added before setup so BallControl finds a device when it builds its pages.
        BleDeviceManager.Companion.getInst().getDevices().add(new BallLight(BallLight.Companion.getDisconnected(), false,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        Activity ball = Robolectric.buildActivity(BallControl.class).setup().get();
        ball.findViewById(R.id.ll_local_music).performClick();
        ball.findViewById(R.id.ll_switch).performClick();
        assertEquals(1, count(MusicManager.class, "onPlays"));
        assertEquals(1, count(BleDeviceManager.Companion.getInst(), "onSwitches"));
    }

    /** FunSwitch entries in a manager's listener list. */
    private static long count(Object owner, String list) throws ReflectiveOperationException {
        // A Class owner means a static list, which is read with a null receiver; any other owner
        // is read as an instance field of its own class.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(list);
        f.setAccessible(true);
        // Only FunSwitch entries are counted, so listeners of other kinds in the same list do not
        // change the result.
        return ((List<?>) f.get(owner instanceof Class ? null : owner)).stream().filter(l -> l instanceof FunSwitch).count();
    }
}
