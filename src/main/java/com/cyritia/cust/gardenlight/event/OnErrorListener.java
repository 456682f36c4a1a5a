/*
 * Single-method callback that receives an Exception; it can be written as a lambda.
 */
package com.cyritia.cust.gardenlight.event;

public interface OnErrorListener {
    void onError(Exception e);
}
