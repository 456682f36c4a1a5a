/*
 * Opens About and checks its title, the version text and the site link. Tapping the link must
 * start an ACTION_VIEW intent whose data is that same address.
 */
package com.cyritia.cust.gardenlight.activity;

import android.content.Intent;
import android.widget.TextView;

import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.garden.About;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void showsVersionAndSiteAndTappingTheSiteOpensTheBrowser() {
        About a = Robolectric.setupActivity(About.class);
        assertEquals(a.getString(R.string.about), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // The version is compared as a fixed string, so it must change whenever the app's shown
        // version changes.
        assertEquals("1.0.8", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        TextView site = a.findViewById(R.id.tv_site);
        assertEquals("http://www.vendor.example", site.getText().toString());
        // The click has to start a browser intent; it is read back from the shadow activity below.
        site.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example", view.getDataString());
    }
}
