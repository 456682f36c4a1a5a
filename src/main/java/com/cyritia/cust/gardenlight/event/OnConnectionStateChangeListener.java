package com.cyritia.cust.gardenlight.event;

import com.cyritia.cust.gardenlight.entity.BallLight;

/**
 * The meaning of code is set by whoever fires this; single-method callback.
 */
public interface OnConnectionStateChangeListener {
    void onChange(BallLight ball, int code);
}
