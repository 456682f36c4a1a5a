/*
 * Keeps an activity informed of the mesh connection and starts a bridge scan whenever it is down.
 * A manager listener is registered in onCreate and removed in onDestroy, and it calls
 * checkConnectivity on each connect event, as does onResume. checkConnectivity reads the manager's
 * state, copies it into the shared flag and Global.meshConn, passes it to onNetStateChange, and
 * queues scanBridges when disconnected.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.os.Bundle
import android.util.Log
import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.utils.TaskPool
import com.cyritia.cust.gardenlight.activity.BaseActivity
import com.cyritia.cust.gardenlight.constant.Global

/**
 * 功能：保持蓝牙mesh连接状态,mesh连接断开时，扫描网桥
 */
abstract class MeshActivity : BaseActivity() {

    companion object {
        /**
         * It lives in the companion, so one value is shared by every instance of every subclass
         * and outlasts any single activity.
         */
        private var connected = false
    }

    private var lsnr: Manager.ManagerLsnr = object : Manager.ManagerLsnr() {
        override fun onConnect(ble: Boolean, wifi: Boolean) {
            checkConnectivity()
            Log.d(tag(), "mesh connected? $ble")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Manager.inst().listeners.addLsnr(lsnr)
    }

    override fun onDestroy() {
        Manager.inst().listeners.remLsnr(lsnr)
        super.onDestroy()
    }

    /**
     * 检查mesh连接状态
     */
    private fun checkConnectivity() {
        connected = Manager.inst().isConnected
        Global.meshConn = connected
        onNetStateChange(connected)
        Log.d(tag(), "mesh Connected?$connected")
        if (!connected) {
            // The scan is pushed onto the default task pool instead of being called inline, with
            // 12000 passed to scanBridges.
            TaskPool.DefTaskPool().PushTask {
                Manager.inst().scanBridges(12000)
            }
        }
    }

    /**
     * Empty by default, for subclasses to override. checkConnectivity calls it with the freshly
     * read state, whether a connect event or onResume triggered the check.
     */
    open fun onNetStateChange(connected: Boolean) {

    }

    protected fun currNet(): Manager.NetworkInfo? {
        return Manager.inst().currNetInfo
    }

    override fun onResume() {
        super.onResume()
        checkConnectivity()
        onNetStateChange(connected)
    }
}
