/*
 * Hosts OnLineMusic in a plain FragmentActivity and checks that it lists six named sites in a
 * fixed order. Tapping a row starts OnlineMusic, and that activity is then built from the captured
 * Intent to check the URL its WebView loads.
 */
package com.cyritia.cust.gardenlight.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.ball.OnlineMusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** OnLineMusic, hosted by a plain activity as no screen of the app hosts it. */
@RunWith(RobolectricTestRunner.class)
public class OnLineMusicTest {
    @Test
    public void listsSixSitesAndATapShowsTheSiteInAWebView() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OnLineMusic online = new OnLineMusic();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, online).commitNow();
        RecyclerView rv = online.getView().findViewById(R.id.rv_online);
        await("the sites", () -> rv.getChildCount() == 6);
        // The order is fixed, so the row tapped below is the fourth name.
        String[] names = {"QQ Music", "Kugou Music", "Kuwo Music", "NetEase Music", "Xiami Music", "Baidu Music"};
        for (int i = 0; i < 6; i++)
            assertEquals(names[i], ((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());

        rv.getChildAt(3).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(OnlineMusic.class.getName(), started.getComponent().getClassName());
        // The activity is built from the captured Intent, so the site choice reaches it only
        // through that Intent's extras.
        OnlineMusic page = Robolectric.buildActivity(OnlineMusic.class, started).setup().get();
        // The WebView is expected to be the first child of the content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://music.163.com/", shadowOf(web).getLastLoadedUrl());
    }
}
