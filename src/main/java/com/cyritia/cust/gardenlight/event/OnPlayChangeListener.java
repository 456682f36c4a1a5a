package com.cyritia.cust.gardenlight.event;

/**
 * last and now are positions in the play list; single method, usable as a lambda.
 */
public interface OnPlayChangeListener {
    void onChange(int last, int now, boolean playing);
}
