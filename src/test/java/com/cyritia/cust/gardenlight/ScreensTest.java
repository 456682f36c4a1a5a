/*
 * Two Robolectric checks on screen start-up. The first runs the splash screen's main-looper clock
 * forward and checks that it starts MainActivity and finishes only after 2000 ms. The second reads
 * every activity the manifest declares and builds each one through setup with one shared set of
 * extras taken from the first SDK group. It then draws each screen with Start.draw and gathers
 * every failure, so one broken screen does not hide the others.
 */
package com.cyritia.cust.gardenlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cyritia.cust.gardenlight.activity.MainActivity;
import com.cyritia.cust.gardenlight.activity.SplashActivity;
import com.cyritia.cust.gardenlight.entity.Target;
import com.oe.luckysdk.framework.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void splashHandsOverToMainAfterTwoSeconds() {
        // setup runs create, start and resume; any hand-off the splash posts for later must not
        // have run yet.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Moves the fake main-looper clock 2000 ms, running the delayed work that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyScreenOpensAndDraws() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Target all = new Target(Manager.inst().getGroups().get(0)); // screens that control a target get it as their callers give it
        // The extra keys a control screen reads: its target's uniId, name and order1_3/order4_8
        // bytes, with shortId 0. get(0) above needs the restored SDK to have at least one group.
        Intent extras = new Intent().putExtra("uniId", all.uniId().toString()).putExtra("shortId", 0).putExtra("name", all.name())
                .putExtra("order1_3", all.order1_3).putExtra("order4_8", all.order4_8);
        List<String> failed = new ArrayList<>();
        // GET_ACTIVITIES fills activities with every activity the manifest declares.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Throwable is caught so a screen that crashes in create or draw is recorded and the
            // loop goes on.
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.name);
                // new Intent(extras) copies the shared extras; setClass aims that copy at this
                // screen.
                Start.draw(Robolectric.buildActivity(screen, new Intent(extras).setClass(app, screen)).setup().get());
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
                e.printStackTrace();
            }
        }
        // Comparing with an empty list makes a failure print every failed screen and its error.
        assertEquals(new ArrayList<String>(), failed);
    }
}
