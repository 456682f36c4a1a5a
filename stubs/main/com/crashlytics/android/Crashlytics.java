/*
 * Stand-in for com.crashlytics.android.Crashlytics (com.crashlytics.sdk.android:crashlytics), a
 * crash-reporting kit that is not served from the build's repositories. It does nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
