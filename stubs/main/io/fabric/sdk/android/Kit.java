/*
 * Stand-in for io.fabric.sdk.android.Kit of Fabric's crash-reporting SDK (io.fabric.sdk.android:fabric),
 * which is not served from the build's repositories. The base type of a kit handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
