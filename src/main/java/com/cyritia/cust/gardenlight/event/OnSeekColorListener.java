/*
 * Single-method callback handing over a float array of color values.
 */
package com.cyritia.cust.gardenlight.event;

public interface OnSeekColorListener {
    void onSeekColorListener(float[] colors);
}
