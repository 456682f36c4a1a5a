/*
 * Single-method callback that passes one Target to its implementer.
 */
package com.cyritia.cust.gardenlight.event;

import com.cyritia.cust.gardenlight.entity.Target;

public interface OnTarget {
    void onTarget(Target target);
}
