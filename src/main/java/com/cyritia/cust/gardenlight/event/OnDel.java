/*
 * Single-method callback that receives a BallLight; it can be written as a lambda.
 */
package com.cyritia.cust.gardenlight.event;

import com.cyritia.cust.gardenlight.entity.BallLight;

public interface OnDel {
    void onDel(BallLight ball);
}
