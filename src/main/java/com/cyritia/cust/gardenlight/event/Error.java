/*
 * Integer error codes for a missing network and a login timeout.
 */
package com.cyritia.cust.gardenlight.event;

public class Error {
    public static final int NETWORK_NULL = 10001;
    public static final int LOGIN_TIMEOUT = 10002;
}
