/*
 * Callback interface that hands a single integer result back to its caller.
 */
package com.cyritia.cust.gardenlight.response

interface OnInt {
    fun onInt(result: Int)
}
