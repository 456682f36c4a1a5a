/*
 * Stand-in for io.fabric.sdk.android.Fabric of Fabric's crash-reporting SDK (io.fabric.sdk.android:fabric),
 * which is not served from the build's repositories. with() starts nothing and reports nothing:
 * no crash handler is installed and no traffic is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
