/*
 * Shared group id constant plus a static mesh-connection flag that any code can change.
 */
package com.cyritia.cust.gardenlight.constant;

public class Global {
    public static final int GROUP_ALL = 0;

    public static boolean meshConn = false;
}
