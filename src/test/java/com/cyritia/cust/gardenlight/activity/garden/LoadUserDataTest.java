/*
 * Robolectric tests of LoadUserData, the screen started with first set to true that loads an
 * account's data and then hands over to Garden. They use the account, server and awaitToast
 * members of CloudTest. One test checks that the network named in the account's last preference is
 * current once loading ends; the other swaps the server and checks that a failed pull shows a
 * toast but still goes on to Garden.
 */
package com.cyritia.cust.gardenlight.activity.garden;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.utils.UiUtils;
import com.oe.luckysdk.framework.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LoadUserDataTest extends CloudTest {

    /**
     * Passes first=true and runs the full lifecycle through resume, so loading starts at once.
     */
    private static LoadUserData start() {
        return Robolectric.buildActivity(LoadUserData.class, new Intent().putExtra("first", true)).setup().get();
    }

    @Test
    public void loadsTheListThenTheLastNetworkThenGarden() {
        account("load@example.com", true);
        Manager m = Manager.inst();
        // Read before another network is created, so the final assertion shows that the network
        // named by the saved preference is current after loading.
        String last = m.getCurrNetInfo().network;
        assertTrue(m.createNetwork("Other net"));
        // The preference key is the account followed by last; the value is the network that was
        // current at the start.
        UiUtils.putSharedPreferences("config", "load@example.comlast", last);
        LoadUserData load = start();
        await("Garden", load::isFinishing);
        assertEquals(Garden.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        // The progress text must end at 100% before the hand-over.
        assertEquals(load.getString(R.string.loading_user_data_) + "100%",
                ((TextView) load.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(last, m.getCurrNetInfo().network);
    }

    @Test
    public void aFailedLoadSaysPullFailedAndGoesOn() throws Exception {
        account("lost@example.com", true);
        // The replacement server listens on the same port, so the app's cloud calls reach it
        // without any change in the app.
        int port = server.port();
        server.stop();
        server = new CloudServer(port); // a stand-in that no longer knows the account
        LoadUserData load = start();
        // The expected toast is the pull_failed text followed by a colon and the code 10.
        awaitToast(load.getString(R.string.pull_failed) + ": 10");
        await("Garden all the same", load::isFinishing);
        assertEquals(Garden.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
    }
}
