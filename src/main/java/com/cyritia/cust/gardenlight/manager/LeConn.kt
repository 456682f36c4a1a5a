/*
 * Manages one Bluetooth LE GATT link to a single device as a small state machine, using the
 * integer states in the companion object and reporting every transition to the registered
 * listeners. connect opens the link, and onConnectionStateChange reacts to it by posting service
 * discovery to the main thread 300 ms later. onServicesDiscovered then finds a known service and
 * its 0x8888 characteristic, enables notifications and only then marks the link connected. send
 * writes bytes only in that connected state, and close releases the GATT object so a later connect
 * starts afresh.
 */
package com.cyritia.cust.gardenlight.manager

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.cyritia.cust.gardenlight.event.StateChangeListener

import java.util.UUID

/**
 * Equality and hash code use only the device, so two instances for the same device count as the
 * same entry in sets and maps.
 */
class LeConn(val device: BluetoothDevice) {
    private val tag: String = this::class.java.simpleName

    private var gatt: BluetoothGatt? = null
    private var gattService: BluetoothGattService? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * Holds one of the companion constants and changes only through changeState, so listeners see
     * every transition.
     */
    var state = notConnect
        private set

    /**
     * Listeners are called synchronously, on whichever thread calls changeState, either a
     * Bluetooth callback thread or the main thread.
     */
    val listeners = ArrayList<StateChangeListener>()
    /**
     * Bound to the main looper, so every task passed to doInMain runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Acts only while a GATT object exists and sets it to null afterwards, so the next connect
     * creates a new one through connectGatt.
     */
    fun close() {
        val g = gatt
        if (g != null) {
            Log.w(tag, "mBluetoothGatt closed")
            disConnect()
            g.close()
            gatt = null
            changeState(disconnected)
        }
    }

    /**
     * Values outside 0..5 throw IllegalArgumentException; a repeat of the current state returns
     * early, so listeners never get a no-op change.
     */
    internal fun changeState(newState: Int) {
        require(newState in notConnect..failed) { "newState < notConnect || newState > failed" }

        if (newState == state) {
            Log.i(tag, "newState == state, not change")
            return
        }
        val old = state
        state = newState
        for (l in listeners) {
            l.onStateChange(this, old, newState)
        }
    }

    /**
     * Only a connected link is disconnected, and the state moves to disconnecting before the stack
     * call so it is already set when the callback arrives.
     */
    fun disConnect() {
        val g = gatt
        if (g == null || state != connected) {
            Log.w(tag, "Cannot disconnect now, gatt == null? ${g == null}, state = $state")
            return
        }

        if (state == disconnecting) return

        changeState(disconnecting)
        g.disconnect()
    }

    internal fun doInMain(task: Runnable) {
        handler.post(task)
    }

    internal fun doInMain(task: Runnable, delay: Long) {
        handler.postDelayed(task, delay)
    }

    /**
     * A call while already connecting returns true without doing anything. An existing GATT object
     * is reused and its connect result returned; otherwise connectGatt with autoConnect true is
     * started and true is returned at once.
     */
    fun connect(ctx: Context): Boolean {
        if (state == connecting) return true
        changeState(connecting)

        val g = gatt
        if (g != null) {
            return g.connect()
        }
        Log.i(tag, "start connect gatt !")
        gatt = device.connectGatt(ctx, true, gattCallback)
        return true
    }

    /**
     * Returns false unless connected with a characteristic and GATT object. The bytes are stored
     * on the characteristic, and writeCharacteristic reports whether the write was queued.
     */
    fun send(order: ByteArray): Boolean {
        if (state != connected) return false
        val c = characteristic
        if (c == null) {
            Log.w(tag, "character == null, send failed!")
            return false
        }
        val g = gatt
        if (g == null) {
            Log.w(tag, "character == null, send failed!")
            return false
        }
        c.value = order
        return g.writeCharacteristic(c)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return device == (other as LeConn).device
    }

    override fun hashCode(): Int {
        return device.hashCode()
    }

    /**
     * These methods run on Bluetooth stack threads; work that reads services or changes the
     * characteristic is posted to the main thread.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            Log.i(tag, "onCharacteristicRead ${if (status == 0) "succ(" else "failed("}$status)")
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            Log.i(tag, "onCharacteristicWrite ${if (status == 0) "succ(" else "failed("}$status)")
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.i(tag, "onServicesDiscovered ${if (status == 0) "succ(" else "failed("}$status)")

            // A failed discovery, including the forced failure from onConnectionStateChange, ends
            // in the failed state.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                changeState(failed)
                return
            }
            doInMain(Runnable {
                gattService = null
                // Services are tried in array order and the first one the device offers wins.
                for (serviceId in validServiceUUIDs) {
                    gattService = gatt.getService(serviceId)
                    if (gattService != null) break
                }
                if (gattService == null) {
                    changeState(failed)
                    Log.e(tag, "Connected a not known device, disconnected: $device")
                    return@Runnable
                }

                // short2UUID(0x8888) gives 00008888-0000-1000-8000-00805F9B34FB.
                characteristic = gattService!!.getCharacteristic(short2UUID(0x8888))
                if (characteristic == null) {
                    changeState(failed)
                    Log.w(tag, "CSR open characteristic failed!")
                    return@Runnable
                }

                Log.i(tag, "CSR open characteristic succeed!")

                // The state becomes connected once local notification is enabled, before the
                // descriptor write below; a descriptor failure is only logged and send still
                // works.
                val r = gatt.setCharacteristicNotification(characteristic!!, true)
                if (r) {
                    changeState(connected)
                } else {
                    changeState(failed)
                    Log.e(tag, "enable notification char failed! NO receive channel for this device...")
                    return@Runnable
                }


                Log.i(tag, "enable notification of char succ(descriptor needed still)!")
                // 0x2902 is the standard Client Characteristic Configuration descriptor; writing
                // ENABLE_NOTIFICATION_VALUE to it asks the device to send notifications.
                val uuid_descriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                val descriptor = characteristic!!.getDescriptor(uuid_descriptor)
                if (descriptor == null || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !gatt.writeDescriptor(descriptor)) {
                    Log.w(tag, "enable notification descriptor failed! NO receive channel for this device...")
                } else {
                    Log.i(tag, "enable notification descriptor succ!")
                }
            })
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            Log.i(tag, "onReliableWriteCompleted ${if (status == 0) "succ(" else "failed("}$status)")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            Log.i(tag, "onDescriptorWrite ${if (status == 0) "succ(" else "failed("}$status)")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            val arrayOfByte = characteristic!!.getValue()
            Log.e(tag, " onCharacteristicChanged return value = " + arrayOfByte.toString())
        }

        override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
        }

        // Callbacks from any GATT object other than the current one are ignored, for example one
        // left over after close.
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Log.i(tag, "Connection status changed($status): $newState")
            super.onConnectionStateChange(gatt, status, newState)
            if (gatt == null) return
            if (gatt != this@LeConn.gatt) {
                return
            }

            // Any non-success status tears the link down through close.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(tag, "Conn changed failed(error: $status): $newState")
                if (state != disconnected || state != disconnecting) {
                    close()
                }
                return
            }

            // A remote disconnect also goes through close, so the GATT object is released and the
            // state ends at disconnected.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                close()
                return
            }


            Log.i(tag, "Connection status changed($status): $newState")


            // STATE_CONNECTED maps to connecting because connected is only reached after service
            // setup succeeds.
            changeState(when (newState) {
                BluetoothProfile.STATE_CONNECTED -> connecting
                BluetoothProfile.STATE_CONNECTING -> connecting
                BluetoothProfile.STATE_DISCONNECTED -> disconnected
                BluetoothProfile.STATE_DISCONNECTING -> disconnecting
                else -> state
            })

            // Discovery starts on the main thread 300 ms after the link comes up; if
            // discoverServices returns false, onServicesDiscovered is called directly with
            // GATT_FAILURE so the state becomes failed.
            doInMain(Runnable {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        Log.w(tag, "Discover failed, maybe do directly...")
                        onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE)
                    } else {
                        Log.i(tag, "Start discover services: $device")
                    }
                    // requestMtu exists from API 21 and asks for a 32-byte MTU; its result is not
                    // awaited here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gatt.requestMtu(32)
                    }
                }
            }, 300)
        }
    }

    companion object {

        /**
         * The states are consecutive from 0 to 5, and changeState checks that range.
         */
        val notConnect = 0
        val connecting = 1
        val connected = 2
        val disconnecting = 3
        val disconnected = 4
        val failed = 5

        /**
         * Masks the value to 16 bits and places it in the Bluetooth base UUID, for example 0x12345
         * becomes 00002345-0000-1000-8000-00805F9B34FB.
         */
        fun short2UUID(shortUUID: Int): UUID {
            return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", shortUUID and 0xffff))
        }

        /**
         * These are the accepted primary services, checked in order during discovery.
         */
        val validServiceUUIDs =
            arrayOf<UUID>(short2UUID(0x4F45))
    }
}
