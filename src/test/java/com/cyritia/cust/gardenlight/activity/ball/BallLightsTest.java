/*
 * Tests BallLights, the list that scans for lamps placed with Lamps.place and connects each one.
 * placeLamp puts one lamp in range before every test, and open builds the activity into screen.
 * row, text and awaitState read row views after running the main looper. saved reads the ball
 * table and is also used by BallControlTest. The tests cover the scan and refresh, a device
 * without Bluetooth LE, the power button, long-press connect and disconnect, and row taps.
 */
package com.cyritia.cust.gardenlight.activity.ball;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.oe.luckysdk.utils.Hex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import lamp.Lamps;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ball list screen with lamps in range of the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BallLightsTest {
    private Lamps.Lamp lamp;
    private BallLights screen;

    @Before
    public void placeLamp() {
        lamp = Lamps.place("AA:BB:CC:DD:EE:01", "MagicBall");
    }

    private BallLights open() {
        screen = Robolectric.buildActivity(BallLights.class).setup().get();
        return screen;
    }

    private View row(int i) {
        RecyclerView rv = screen.findViewById(R.id.rv_ball_lights);
        // Runs the looper first so pending adapter changes are bound, since an unbound position
        // has no view holder.
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void awaitState(String state) {
        // Looks the row up again on each poll instead of keeping one view.
        await(state, () -> text(row(0), R.id.tv_state).equals(state));
    }

    /** Long-presses the first row and answers the dialog's question with OK. */
    private void longPressAnswering(String question) {
        // The dialog message is compared exactly, so the same helper tells a connect prompt from a
        // disconnect prompt before confirming with the positive button.
        row(0).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static String saved(String addr) {
        // Opens the order file read-only and returns the datas text of the address's row, or null
        // when there is none. Opening throws if the file does not exist yet.
        File db = new File(RuntimeEnvironment.getApplication().getDir("SQLite", 0), "order");
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("select datas from ball where addr=?", new String[]{addr})) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    @Test
    public void scanListsEachLampOnceAndConnectsIt() {
        open();
        View first = row(0);
        assertEquals("MagicBall", text(first, R.id.tv_name));
        // A new row shows Connecting… and On before the connection completes.
        assertEquals("Connecting…", text(first, R.id.tv_state));
        assertEquals("On", text(first, R.id.tv_on));
        awaitState("Connected");
        assertTrue(lamp.notifying);

        Lamps.place("AA:BB:CC:DD:EE:02", "Garden ball");
        await("the second lamp", () -> text(row(1), R.id.tv_state).equals("Connected"));
        // Advances the clock 30 seconds, after which the refresh link must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        View refresh = screen.findViewById(R.id.tv_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // Refresh hides the link and shows the progress bar, yet the two lamps already found stay
        // listed.
        refresh.performClick();
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pb_searching).getVisibility());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.rv_ball_lights)).getAdapter().getItemCount());
    }

    @Test
    public void withoutBluetoothLeAToastSaysSo() {
        // Without the BLE feature, open shows the toast instead of listing lamps, and the list
        // stays empty.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不支持蓝牙4.0", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rv_ball_lights)).getAdapter().getItemCount());
    }

    @Test
    public void powerSwitchSendsOffThenOnAndIsSaved() {
        open();
        awaitState("Connected");
        row(0).findViewById(R.id.iv_power).performClick();
        // Each power click's frame is compared exactly as hex. The off state is then stored in the
        // ball row, which is awaited.
        assertEquals("0001000608800001010101ff03", Hex.encodeHexStr(lamp.frame));
        assertFalse(lamp.on());
        assertEquals("Power off", text(row(0), R.id.tv_on));
        await("the saved row", () -> "0001010101ff".equals(saved("AA:BB:CC:DD:EE:01")));

        row(0).findViewById(R.id.iv_power).performClick();
        assertEquals("0001010608800101010101ff04", Hex.encodeHexStr(lamp.frame));
        assertEquals("Power on", text(row(0), R.id.tv_on));
    }

    @Test
    public void longPressAsksThenDisconnectsAndConnects() {
        open();
        awaitState("Connected");
        // A long press flips the link: a connected row asks to disconnect and a disconnected row
        // asks to connect. lamp.drop cuts the link from the lamp side, and the row must then
        // accept a reconnect.
        longPressAnswering("Disconnect this device?");
        awaitState("Disconnected");
        longPressAnswering("Connect to this device?");
        awaitState("Connected");
        lamp.drop();
        awaitState("Disconnected");
        longPressAnswering("Connect to this device?");
        awaitState("Connected");
    }

    @Test
    public void linkDroppedWhileConnectingCanConnectAgain() {
        open();
        // drop comes while the row is still connecting, and the row must still reach Disconnected
        // and then connect on request.
        shadowOf(Looper.getMainLooper()).idle();
        lamp.drop();
        awaitState("Disconnected");
        longPressAnswering("Connect to this device?");
        awaitState("Connected");
    }

    @Test
    public void tapOnConnectedLampOpensBallControlOnIt() {
        Lamps.place("AA:BB:CC:DD:EE:02", "Garden ball");
        open();
        // The first tap on a row that is not yet connected toasts Connecting… and starts nothing.
        // Once connected, a tap starts BallControl with the row position as index, which is 1 for
        // the second lamp.
        row(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connecting…", ShadowToast.getTextOfLatestToast());
        await("connected", () -> text(row(1), R.id.tv_state).equals("Connected"));
        row(1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(BallControl.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("index", -1));
    }
}
