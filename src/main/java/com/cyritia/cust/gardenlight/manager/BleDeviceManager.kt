/*
 * Keeps one shared registry of BLE lights: it scans for advertisers, keeps those carrying either
 * of two 16-bit service UUIDs, pairs each with a BallLight and an LeConn, and starts connecting at
 * once. Connection changes come back through stateChangeListener, which updates the light's state
 * and tells the connection listeners. The UI-facing setters validate an index into devices, change
 * the light, save it through dao, ask checkConn whether it may send, and then call control to
 * write the command and notify the OnSwitch listeners. devices and conns must stay in step: every
 * scanned light goes into both, keyed by BallLight equality.
 */
package com.cyritia.cust.gardenlight.manager

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v7.app.AlertDialog
import android.util.Log

import com.oe.luckysdk.framework.BleScanner
import com.oe.luckysdk.utils.TaskPool
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.db.BallOrderDao
import com.cyritia.cust.gardenlight.entity.BallLight
import com.cyritia.cust.gardenlight.event.OnConnectionStateChangeListener
import com.cyritia.cust.gardenlight.event.OnDel
import com.cyritia.cust.gardenlight.event.OnDeviceFound
import com.cyritia.cust.gardenlight.event.StateChangeListener
import com.cyritia.cust.gardenlight.utils.UiUtils

class BleDeviceManager private constructor() {

    /**
     * Lights in discovery order; the public index used by every setter and by delete is a position
     * in this list.
     */
    val devices = ArrayList<BallLight>()
    private val onDels = ArrayList<OnDel>()
    private val dao = BallOrderDao()
    private val onSwitches = ArrayList<OnSwitch>()

    private val onChangeListeners = ArrayList<OnConnectionStateChangeListener>()
    private val onFounds = ArrayList<OnDeviceFound>()

    /**
     * One connection per light, keyed by BallLight equality, so a device seen again while scanning
     * is recognised and skipped.
     */
    private val conns = HashMap<BallLight, LeConn>()
    private val tag = javaClass.simpleName

    private val stateChangeListener = object : StateChangeListener {
        override fun onStateChange(conn: LeConn, oldState: Int, newState: Int) {
            // A fresh light is built only as a lookup key; indexOf finds the stored entry only if
            // BallLight equality matches lights that share the same device.
            val light = BallLight(BallLight.disconnected, false, conn.device)
            val index = devices.indexOf(light)//to judge whether the ble device is in the list, -1: it isn't in the list
            if(index != -1)
            {
                // Only the two LeConn states connecting and connected are carried over; any other
                // new state counts as disconnected.
                var state = if (newState == LeConn.connecting) {
                    BallLight.connecting
                } else if (newState == LeConn.connected) {
                    BallLight.connected
                } else BallLight.disconnected
                devices[index].state = state
                for (l in onChangeListeners) {
                    l.onChange(devices[index], state)
                }
            }
        }
    }

    interface OnSwitch {
        fun onSwitch(index: Int, on: Boolean)
    }

    companion object {
        private var instance: BleDeviceManager? = null
        val TIMEOUT:Long = 30000

        /**
         * The first read creates the manager under the class lock; later reads return the stored
         * instance until clear resets it.
         */
        val inst: BleDeviceManager get() {
            return instance ?: synchronized(BleDeviceManager::class.java) {
                instance ?: BleDeviceManager().also {
                    instance = it
                }
            }
        }

        /**
         * Disconnects every connection and empties both collections, then drops the instance so
         * the next inst read builds a new manager with no listeners.
         */
        fun clear() {
            synchronized(BleDeviceManager::class.java) {
                instance?.let {
                    it.devices.clear()
                    for (conn: LeConn in it.conns.values) {
                        conn.disConnect()
                    }
                    it.conns.clear()
                    instance = null
                }
            }
        }
    }

    /**
     * Handles each advertisement, from the legacy scan API directly or forwarded from
     * scanCallback.
     */
    private val callback = object: BluetoothAdapter.LeScanCallback {

        override fun onLeScan(device: BluetoothDevice, rssi: Int, record: ByteArray) {
            val bleDevice = BleScanner.BleDevice(device)
            val info =  BleScanner.BTScanInfo (bleDevice, record, rssi.toDouble())
            if(!validate(info)) {
                return
            }
            var light = BallLight(BallLight.disconnected, false, device)

            // Any advertisement from a device that is already stored ends here, so each device
            // gets at most one LeConn and one list entry per manager.
            if(conns.containsKey(light)) {
                Log.v(tag, "device $device has been put in the map, ignore...")
                return
            }

            var conn:LeConn = LeConn(device)
            conns.put(light, conn)
            devices.add(light)

            // dao.get runs before the found listeners on the task pool, so they hear about the
            // light only after that lookup, not on the scan callback thread.
            TaskPool.DefTaskPool().PushTask(Runnable {
                dao.get(light)
                for (f in onFounds) {
                    f.onFound(light)
                }
            })

            // The state listener is attached before connect so that no state change from this
            // connection is missed.
            conn.listeners.add(stateChangeListener)
            var context = UiUtils.getApplicationContext()
            conn.connect(context)

            Log.v(tag, "device $device has been put in the map now, waiting for connection")
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private var scanCallback: ScanCallback? = null
        /**
         * Built once and then reused, because stopScan must pass the same callback object that
         * startScan registered.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        get() {
            if(field == null) {
                field = object: ScanCallback() {
                    override fun onScanFailed(errorCode: Int) {
                        Log.e(tag, "onScanFailed...errorCode: $errorCode")
                    }

                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        callback.onLeScan(result.device, result.rssi, result.scanRecord.bytes)
                    }

                    // Each batched result goes through the single-result path; with the report
                    // delay of 0 set in startScan, results normally arrive one at a time.
                    override fun onBatchScanResults(results: MutableList<ScanResult>) {
                        for(r in results) {
                            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r)
                        }
                    }
                }
            }

            return field!!
        }


    /**
     * Uses the adapter from the system BluetoothManager and falls back to the default adapter when
     * the service or its adapter is missing.
     */
    private val adapter: BluetoothAdapter? get() {
        val ctx = UiUtils.getApplicationContext()
        val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE)
        if(manager != null) {
            val temp = (manager as BluetoothManager).adapter
            if(temp != null) return temp
        }
        return BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Does nothing for a light that has no stored connection, for example one that was never
     * scanned.
     */
    fun connect(light: BallLight) {
        conns[light]?.let {
            it.connect(UiUtils.getApplicationContext())
        }
    }

    fun disconnect(light: BallLight) {
        conns[light]?.let {
            it.disConnect()
        }
    }

    /**
     * For a disconnected light it shows a dialog whose OK button calls connect; the call returns
     * at once, before any choice is made.
     */
    private fun checkConn(ctx: Activity, light: BallLight): Boolean {
        if(light.state == BallLight.disconnected) {
            //Not connected yet, offer to reconnect
            AlertDialog.Builder(ctx)
                    .setMessage(R.string.device_disconnected)
                    .setNegativeButton(android.R.string.cancel, { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    })
                    .setPositiveButton(android.R.string.ok, {
                            dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        connect(light)
                    })
                    .show()
        }
        // True for connecting or connected, so a change can be sent while the link is still being
        // set up; after the dialog it is still false.
        return light.state != BallLight.disconnected

    }

    fun switchMode(ctx: Activity, index: Int, mode: Byte) {
        if(index < 0 || index >= devices.size) return
        // Only modes 1 to 3 are accepted; anything else leaves the light unchanged.
        if(mode < 1 || mode > 3) return
        val light = devices[index]
        light.setMode(mode)
        light.on = true
        dao.push(light)//add to database
        control(light)
        if(!checkConn(ctx, light)) return
        notifyOnSwitch(index, true)
    }

    fun changeProgress(ctx: Activity, index: Int, progress: Byte, isSelf: Boolean) {
        if(index < 0 || index >= devices.size) return
        // Progress is a percentage; values outside 0 to 100 are ignored before any state changes.
        if(progress < 0 || progress > 100) return
        val light = devices[index]
        light.setProgress(progress, isSelf)
        light.on = true
        dao.push(light)
        if(!checkConn(ctx, light)) return
        control(light)
        notifyOnSwitch(index, true)
    }

    fun changeBrightness(ctx: Activity, index: Int, brt: Byte) {
        if(index < 0 || index >= devices.size) return
        val light = devices[index]
        light.setBrightness(brt)
        light.on = true
        dao.push(light)
        if(!checkConn(ctx, light)) return
        control(light)
        notifyOnSwitch(index, true)
    }

    fun selectColor(ctx: Activity, index: Int, select: Byte) {
        if(index < 0 || index >= devices.size) return
        // Sixteen colour slots, 0 to 15, are accepted.
        if(select < 0 || select > 15) return
        val light = devices[index]
        light.setColor(select)
        light.on = true
        dao.push(light)
        if(!checkConn(ctx, light)) return
        control(light)
        notifyOnSwitch(index, true)
    }

    fun addOnSwitch(onSwitch: OnSwitch) {
        onSwitches.add(onSwitch)
    }

    fun removeOnSwitch(onSwitch: OnSwitch) {
        onSwitches.remove(onSwitch)
    }

    /**
     * The listener loop is passed to UiUtils.runOnSubThread as a Runnable, so listeners are called
     * from there and not from this method.
     */
    private fun notifyOnSwitch(index: Int, on: Boolean) {
        UiUtils.runOnSubThread(Runnable {
            for (sw: OnSwitch in onSwitches) {
                sw.onSwitch(index, on)
            }
        })
    }

    /**
     * The on/off flag is set even when checkConn fails, but it is saved and sent only once the
     * light is not disconnected.
     */
    fun switchOnOff(ctx: Activity, index: Int, on: Boolean) {
        if(index < 0 || index >= devices.size) return
        val light = devices[index]
        light.on = on
        if(!checkConn(ctx, light)) return
        control(light)
        dao.push(light)
        notifyOnSwitch(index, on)
    }

    fun addOnConnectionStateChangeListener(l: OnConnectionStateChangeListener) {
        onChangeListeners.add(l)
    }

    fun removeOnConnectionStateChangeListener(l: OnConnectionStateChangeListener) {
        onChangeListeners.remove(l)
    }

    fun addOnDelListener(onDel: OnDel) {
        // Adding the same listener twice has no effect here, unlike addOnSwitch and
        // addOnConnectionStateChangeListener, which would call a listener once for each time it
        // was added.
        if(!onDels.contains(onDel)) onDels.add(onDel)
    }

    fun removeOnDelListener(onDel: OnDel) {
        onDels.remove(onDel)
    }

    /**
     * Out-of-range positions are ignored; only the list entry is removed, and the light's entry in
     * conns stays.
     */
    fun delete(position: Int) {
        if(position < 0 || position >= devices.size) return
        val light = devices.removeAt(position)
        for (onDel: OnDel in onDels) {
            onDel.onDel(light)
        }
    }

    fun delete(light: BallLight?) {
        if(light != null) {
            // Listeners are told only when the light was actually in the list, so deleting twice
            // gives one notification.
            if(devices.remove(light)) {
                for (onDel: OnDel in onDels) {
                    onDel.onDel(light)
                }
            }
        }
    }

    //Judge whether valid a Ball
    internal fun validate(info: BleScanner.BTScanInfo): Boolean {
        // A device counts as a ball when its advertisement lists either of these two 16-bit
        // service UUIDs.
        return info.ContainsServiceUUID(0x4F45) || info.ContainsServiceUUID(0x454F)
    }

    fun startScan() {
        val bluetoothAdapter = adapter
        if(bluetoothAdapter == null) {
            Log.w(tag, "Bluetooth adapter is null??")
            return
        }
        // Below Lollipop the legacy scan feeds callback directly; from Lollipop on, the newer
        // scanner feeds scanCallback, which forwards to the same handler.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.startLeScan(callback)
        } else {
            Log.i(tag, "Start to scan bluetooth-LE devices using new api(5.0+)!")
            // Low-latency mode with no report delay; the callback type, match mode and match count
            // need Marshmallow, so they are set only there.
            val settings = ScanSettings.Builder().let {
                it.setReportDelay(0)
                it.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.i(tag, "Scan bluetooth-LE devices using new api(6.0+)!")
                    it.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    it.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    it.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                }
                it.build()
            }

            val scanner = bluetoothAdapter.bluetoothLeScanner
            if(scanner != null) {
                // The null filter list means every advertisement is reported, and validate does
                // the filtering afterwards.
                scanner.startScan(null, settings, scanCallback)
                Log.i(tag, "Success start scan bluetooth-LE devices!")
            } else {
                Log.v(tag, "Scanner is null, start failed, maybe bluetooth not opened/ready.")
            }
        }
    }

    fun stopScan() {
        val bluetoothAdapter = adapter
        if(bluetoothAdapter == null) {
            Log.w(tag, "Bluetooth adapter is null??")
            return
        }

        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.stopLeScan(callback)
        } else {
            Log.i(tag, "Stop scanning bluetooth-LE devices using new api(5.0+)!")
            val scanner = bluetoothAdapter.bluetoothLeScanner
            if(scanner != null) {
                // Stopping uses the same callback object that startScan registered.
                scanner.stopScan(scanCallback)
                Log.i(tag, "Success stop scanning bluetooth-LE devices!")
            } else {
                Log.v(tag, "Scanner is null, start failed, maybe bluetooth not opened/ready.")
            }
        }
    }

    fun addOnDeviceFoundListener(onFound: OnDeviceFound) {
        if (!onFounds.contains(onFound)) onFounds.add(onFound)
    }

    fun removeOnDeviceFoundListener(onFound: OnDeviceFound) {
        onFounds.remove(onFound)
    }

    private fun control(light: BallLight, order: ByteArray) {
        val conn = conns[light]
        if (conn != null) {
            // The frame is one leading command byte followed by the light's order; for a 12-byte
            // order the frame is 13 bytes, with 0 first and the order in positions 1 to 12.
            val bytes = ByteArray(light.order.size + 1)
            bytes[0] = 0//Command
            System.arraycopy(light.order, 0, bytes, 1, light.order.size)
            // The log reads indices 0 to 12, so it expects the order to hold at least 12 bytes.
            Log.e("ball data", "" + bytes[0] + bytes[1] + bytes[2] + bytes[3] + bytes[4] + bytes[5] + bytes[6] + bytes[7] + bytes[8] + bytes[9] + bytes[10] + bytes[11] + bytes[12])
            conn.send(bytes)
        }
    }

    /**
     * A null light is ignored; otherwise the frame is sent, the light is saved and the switch
     * listeners get its current on/off flag.
     */
    private fun control(light: BallLight?) {
        if(light == null) return
        control(light, light.finalOrder)
        dao.push(light)
        // indexOf returns -1 when the light has been removed from devices, and listeners then
        // receive that -1.
        notifyOnSwitch(devices.indexOf(light), light.on)
    }


}
