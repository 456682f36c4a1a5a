/*
 * Callback that delivers one true/false result, such as whether a delete succeeded.
 */
package com.cyritia.cust.gardenlight.response;

public interface OnBoolean {
    void onBool(boolean b);
}
