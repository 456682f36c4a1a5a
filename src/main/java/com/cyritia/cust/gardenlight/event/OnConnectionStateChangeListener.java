package com.cyritia.cust.gardenlight.event;

import com.cyritia.cust.gardenlight.entity.BallLight;

/**
 * state is one of BallLight's connection states; single-method callback.
 */
public interface OnConnectionStateChangeListener {
    void onChange(BallLight ball, int state);
}
