/*
 * Robolectric tests of MainActivity that drive its main looper by hand through idle. Together they
 * cover banner paging and its dots, the product tiles with the one-time login, drawer rows and
 * their closing, the delayed Bluetooth dialog, and double-back exit with teardown. Each test gets
 * a fresh TestApp, so shared preferences, the SDK singletons and the BLE state start clean. slide
 * stands in for the frames that would drive the drawer's animation, and next reads the class of
 * the last started screen.
 */
package com.cyritia.cust.gardenlight.activity;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.ball.BallLights;
import com.cyritia.cust.gardenlight.activity.common.OperationSelectorActivity;
import com.cyritia.cust.gardenlight.activity.garden.About;
import com.cyritia.cust.gardenlight.activity.garden.Garden;
import com.cyritia.cust.gardenlight.activity.garden.Login;
import com.cyritia.cust.gardenlight.activity.PDLight.PDLight;
import com.cyritia.cust.gardenlight.activity.xball.XmqLight;
import com.cyritia.cust.gardenlight.entity.BallLight;
import com.cyritia.cust.gardenlight.manager.BleDeviceManager;
import com.cyritia.cust.gardenlight.manager.MusicManager;
import com.cyritia.cust.gardenlight.music.MusicService;
import com.oe.luckysdk.framework.BleScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs: banner, product entries, drawer, Bluetooth dialog, back to leave. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The test Application, used for preferences and for shadow queries about stopped and unbound
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every main-looper task due within ms of fake time; idle(0) runs only those already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the drawer's slide run to its end, as the frames drawn meanwhile would. */
    private static void slide(DrawerLayout drawer) {
        // A second of fake time lets the drawer's scroller reach its end point.
        idle(1000);
        // computeScroll is what a drawn frame would call. It moves the drawer to where its
        // scroller now is and settles its open state.
        drawer.computeScroll();
        // Runs the callbacks that settling posted.
        idle(0);
    }

    private static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * null when nothing was started since the last read; each read consumes that start.
     */
    private static Class<?> next(MainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : shadowOf(i).getIntentClass();
    }

    /** The dot that is lit (enabled); fails unless exactly one is. */
    private static int litDot(MainActivity a) {
        LinearLayout ll = a.findViewById(R.id.ll);
        // -1 means no dot is lit yet; a second lit dot fails the assertion.
        int lit = -1;
        for (int i = 0; i < ll.getChildCount(); i++)
            if (ll.getChildAt(i).isEnabled()) {
                assertEquals("one dot lit", -1, lit);
                lit = i;
            }
        return lit;
    }

    @Test
    public void bannerAdvancesEvery4sAfterTheFirst2sWithTheShownPagesDotLit() {
        MainActivity a = start();
        ViewPager banner = a.findViewById(R.id.banner);
        // The start item may be any value, so later checks are relative to it.
        int first = banner.getCurrentItem();
        assertEquals(0, litDot(a));
        // The first move comes at 2000 ms, then one every 4000 ms. The lit dot goes 0, 1, 0 as the
        // item advances by one each time.
        idle(2000);
        assertEquals(first + 1, banner.getCurrentItem());
        assertEquals(1, litDot(a));
        idle(4000);
        assertEquals(first + 2, banner.getCurrentItem());
        assertEquals(0, litDot(a));
        idle(4000);
        assertEquals(first + 3, banner.getCurrentItem());
        // TestApp turned Bluetooth LE on, so no dialog may have appeared.
        assertNull("Bluetooth LE is on: no dialog", ShadowDialog.getLatestDialog());
    }

    @Test
    public void ballOpensBallLightsOthersOpenLoginOnlyTheVeryFirstTime() {
        MainActivity a = start();
        // The ball tile needs no login.
        a.findViewById(R.id.ll_ball).performClick();
        assertEquals(BallLights.class, next(a));
        // First non-ball tap: Login with first=true, and the firstLogin preference is stored as
        // false.
        a.findViewById(R.id.ll_xmq).performClick();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(Login.class, shadowOf(login).getIntentClass());
        assertTrue(login.getBooleanExtra("first", false));
        // The default is true, so reading false proves a value was written.
        assertFalse(app.getSharedPreferences("config", 0).getBoolean("firstLogin", true));
        // With firstLogin now false, garden, xmq and pd open their screens directly.
        a.findViewById(R.id.ll_garden).performClick();
        assertEquals(Garden.class, next(a));
        a.findViewById(R.id.ll_xmq).performClick();
        assertEquals(XmqLight.class, next(a));
        a.findViewById(R.id.ll_pd).performClick();
        assertEquals(PDLight.class, next(a));
    }

    @Test
    public void drawerTogglesAndItsRowsOpenBrowserOrScreens() {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        // Row id names paired with the address each must open; ids are resolved by name in the
        // loop.
        String[][] rows = {{"ll_question", "http://app.vendor.example/question/question"},
                {"ll_feedback", "http://app.vendor.example/ideas/index"},
                {"ll_new", "http://app.vendor.example/dipper/NewPro/NewPro_queryNewPro.action"}};
        // Each row is reached from an open drawer; tapping it must close the drawer and start
        // ACTION_VIEW.
        for (String[] row : rows) {
            a.findViewById(R.id.iv_about).performClick();
            slide(drawer);
            assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
            a.findViewById(a.getResources().getIdentifier(row[0], "id", a.getPackageName())).performClick();
            slide(drawer);
            assertFalse(row[0], drawer.isDrawerOpen(Gravity.RIGHT));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(row[1], view.getDataString());
        }
        // Instruction is tapped with the drawer closed and still opens the guide selector.
        a.findViewById(R.id.ll_instruction).performClick();
        assertEquals(OperationSelectorActivity.class, next(a));
        // Two taps on the icon open and then close the drawer.
        a.findViewById(R.id.iv_about).performClick();
        slide(drawer);
        a.findViewById(R.id.iv_about).performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        a.findViewById(R.id.iv_about).performClick();
        slide(drawer);
        a.findViewById(R.id.ll_about).performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertEquals(About.class, next(a));
    }

    @Test
    public void bluetoothOffShowsDialogAfter300msWhoseOpenEnablesAndCancelCloses() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Disabling alone is not seen by the app. The broadcast reaches its receiver, and idle(0)
        // delivers it before the scanner status is read.
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertEquals(1, BleScanner.SingleInst().Status());

        Robolectric.setupActivity(MainActivity.class);
        // Nothing at 250 ms but a dialog by 350 ms puts the dialog's delay between those two
        // times.
        idle(250);
        assertNull(ShadowDialog.getLatestDialog());
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and leaves Bluetooth off.
        assertFalse(adapter.isEnabled());

        // Bluetooth is still off, so a new MainActivity shows the dialog again; this time Open
        // turns the adapter on.
        Robolectric.setupActivity(MainActivity.class);
        idle(300);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_open).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void backTwiceWithin2sLeavesAndLeavingClearsBallAndMusicManagers() {
        // The controller is kept so the test can drive the activity through destroy at the end.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        BleDeviceManager balls = BleDeviceManager.Companion.getInst();
        // A connected ball light lets the test see destroy empty the device list.
        balls.getDevices().add(new BallLight(BallLight.Companion.getConnected(), true,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        // Calls into MusicManager before leaving, so the teardown below has a music service to
        // stop and a connection to unbind.
        MusicManager.INSTANCE.seekTo(0);
        idle(0);

        // The first back press only toasts press_again.
        a.onBackPressed();
        idle(0);
        assertEquals(a.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        // After 2100 ms the next press starts a new 2 s window and does not finish.
        idle(2100);
        a.onBackPressed();
        assertFalse("the 2 s window has passed", a.isFinishing());
        idle(1000);
        // This press comes 1000 ms after the last one, inside the window, so the activity
        // finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // Destroy must empty the ball devices, replace the BleDeviceManager instance, stop
        // MusicService and unbind exactly one connection.
        c.pause().stop().destroy();
        assertTrue(balls.getDevices().isEmpty());
        assertNotSame(balls, BleDeviceManager.Companion.getInst());
        assertEquals(MusicService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
