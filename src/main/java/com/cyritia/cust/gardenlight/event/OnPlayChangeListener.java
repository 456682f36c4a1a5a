package com.cyritia.cust.gardenlight.event;

/**
 * Here ball is an int, not a BallLight; single method, usable as a lambda.
 */
public interface OnPlayChangeListener {
    void onChange(int ball, int code, boolean playing);
}
