/*
 * Callback given a LeConn client with its previous and new integer states.
 */
package com.cyritia.cust.gardenlight.event;

import com.cyritia.cust.gardenlight.manager.LeConn;

public interface StateChangeListener {
    void onStateChange(LeConn client, int prevState, int newState);
}
