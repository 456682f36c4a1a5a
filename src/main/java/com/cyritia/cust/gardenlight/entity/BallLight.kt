/*
 * Models one Bluetooth light as a 12-byte command buffer that setters edit in place and finalOrder
 * reads out for sending. The mode, color and progress setters return without change when given an
 * out-of-range value. Each read of finalOrder stamps a checksum and the next session id into the
 * buffer, so two reads never return the same bytes 0..1. Two lights are equal when their device
 * addresses match.
 */
package com.cyritia.cust.gardenlight.entity

import android.bluetooth.BluetoothDevice

import com.oe.luckysdk.utils.Hex

class BallLight(
        var state: Int,
        on: Boolean,
        var info: BluetoothDevice
) {

    companion object {
        val connected = 0
        var connecting = 1
            private set
        var disconnected = 2
            private set
    }

    /**
     * Starting and wrapping at 256 keeps the high byte stamped into byte 0 between 1 and 255.
     */
    private var sessionId = 256

    var addr: String?

    var order = byteArrayOf(
            0x00, 0x00, 0x06, 0x08, 0x80.toByte(),
            0x01, 0x01, 0x01, 0x01, 0x01, 0xff.toByte(), 0x00
    )
    var name: String? = info.name

    init {
        this.addr = info.address
    }

    // The on/off state is read from and written to byte 5 of the order
    var on: Boolean = on
        get() {
            return order[5] == 0x01.toByte()
        }
        set(value) {
            field = value
            order[5] = (if (value) 0x01 else 0x00).toByte()
        }

    // Writes the checksum of bytes 5..10 into the last byte and the session id into bytes 0..1,
    // then advances the session id, wrapping back to 256 past 65535
    val finalOrder: ByteArray
        get() {
            // The bytes are summed as Ints and then truncated; the initial buffer gives
            // 1+1+1+1+1+(-1) = 4.
            order[order.size - 1] = (order[5] + order[6] + order[7] + order[8] + order[9] + order[10]).toByte()

            order[1] = sessionId.toByte()
            order[0] = (sessionId shr 8).toByte()

            // Advancing after stamping means the next read carries a different id.
            sessionId++

            if (sessionId > 65535) {
                sessionId = 256
            }

            return order
        }

    fun setBrightness(brt: Byte) {
        order[10] = brt
    }

    fun setColor(color: Byte) {
        if (color < 0x00 || color > 0x0f) {
            return
        }

        order[9] = color
    }

    fun setProgress(progress: Byte, isSelf: Boolean) {
        if (progress < 0 || progress > 100) {
            return
        }

        if (isSelf) {
            order[7] = progress
        } else {
            order[8] = progress
        }
    }

    fun setMode(mode: Byte) {
        if (mode < 0x01 || mode > 0x03) {
            return
        }

        order[6] = mode
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BallLight

        // Equality by address agrees with hashCode, which also uses only addr.
        return if (addr != other.addr) false else true
    }

    override fun hashCode(): Int {
        return addr.hashCode()
    }

    fun order2Save(): String {

        return Hex.encodeHexStr(order, 5, 6);

    }

}
