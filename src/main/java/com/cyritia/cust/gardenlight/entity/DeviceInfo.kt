/*
 * Pairs a scanned network device with its signal strength and joining/added flags; equality looks
 * only at dev.id, so rssi and the flags never affect it.
 */
package com.cyritia.cust.gardenlight.entity

import com.oe.luckysdk.framework.NetworkConfig

data class DeviceInfo(
        var dev: NetworkConfig.Device,
        var rssi: Double,
        var joining: Boolean = false,
        var added: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is DeviceInfo) {
            return false
        }

        return dev.id == other.dev.id

    }

    override fun hashCode(): Int {
        return dev.hashCode()
    }
}
