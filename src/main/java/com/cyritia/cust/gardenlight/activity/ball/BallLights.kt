/*
 * Shows the BLE ball lights held by BleDeviceManager.inst in a list and keeps that list in step
 * with the manager's found, deleted and connection-state callbacks. The three listener objects are
 * registered in onCreate and removed in onDestroy, and each one only asks the shared adapter to
 * redraw, because the device data itself lives in the manager. A scan starts on launch and again
 * on each refresh tap. After each scan, wait schedules a stop after BleDeviceManager.TIMEOUT that
 * swaps the progress bar back for the refresh text.
 */
package com.cyritia.cust.gardenlight.activity.ball

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.BaseActivity
import com.cyritia.cust.gardenlight.adapter.BallLightAdapter
import com.cyritia.cust.gardenlight.entity.BallLight
import com.cyritia.cust.gardenlight.event.OnConnectionStateChangeListener
import com.cyritia.cust.gardenlight.event.OnDel
import com.cyritia.cust.gardenlight.event.OnDeviceFound
import com.cyritia.cust.gardenlight.manager.BleDeviceManager
import com.cyritia.cust.gardenlight.utils.UiUtils
import com.cyritia.cust.gardenlight.widget.Decoration

class BallLights : BaseActivity(), View.OnClickListener {

    val manager = BleDeviceManager.inst
    /**
     * The adapter is given the same manager, so the rows show whatever the manager holds; the
     * callbacks below only tell the adapter that something changed.
     */
    val adapter = BallLightAdapter(this@BallLights, manager)
    private val onDeviceFound = object : OnDeviceFound {
        override fun onFound(light: BallLight) {
            // Redraws the whole list because a found device may sit anywhere in it; the work is
            // handed to postViewTask rather than touching the adapter inside the callback itself.
            postViewTask(Runnable {
                adapter.notifyDataSetChanged()
            })
        }
    }
    private val onDel = object : OnDel {
        override fun onDel(light: BallLight) {
            adapter.notifyDataSetChanged()
        }
    }
    private val onChange = object : OnConnectionStateChangeListener {
        override fun onChange(light: BallLight, state: Int) {
            postViewTask(Runnable {
                // Finds the light in the manager's device list to refresh just that row; -1 means
                // it is no longer listed, so nothing is notified.
                val indexOf = manager.devices.indexOf(light)
                if (indexOf != -1) {
                    adapter.notifyItemChanged(indexOf)
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ball_light)

        findViewById<View>(R.id.iv_back).setOnClickListener(this)
        val rvBallLights = findViewById<View>(R.id.rv_ball_lights) as RecyclerView
        val tvRefresh = findViewById<View>(R.id.tv_refresh) as TextView
        val pb = findViewById<View>(R.id.pb_searching) as ProgressBar
        (findViewById<View>(R.id.tv_title) as TextView).text = getString(R.string.magic_ball_light)
        val ivConn = findViewById<View>(R.id.iv_conn) as ImageView
        // The connection icon of the shared title bar has no use on this screen.
        ivConn.visibility = View.GONE
        rvBallLights.adapter = adapter
        //设置LayoutManager为RecycleView设置布局管理器
        rvBallLights.layoutManager = LinearLayoutManager(this)
        rvBallLights.addItemDecoration(Decoration())

        tvRefresh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each tap repeats the BLE feature check, starts a new scan, shows the spinner in
                // place of the refresh text and schedules the timed stop.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    manager.startScan()
                    tvRefresh.visibility = View.GONE
                    pb.visibility = View.VISIBLE
                    wait(tvRefresh, pb)
                } else {
                    UiUtils.showToast("不支持蓝牙4.0", false)
                }
            }
        })

        // Listeners are added before the first scan starts so devices reported by that scan reach
        // the list.
        manager.addOnDeviceFoundListener(onDeviceFound)
        manager.addOnDelListener(onDel)
        manager.addOnConnectionStateChangeListener(onChange)

        // Without BLE, no scan runs and no timed stop is scheduled; only the toast is shown.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            manager.startScan()
            wait(tvRefresh, pb)
        } else {
            UiUtils.showToast("不支持蓝牙4.0", false)
        }
        // Sizes the top_space view to the height from getStatusBarHeight so the title sits below
        // the status bar.
        val rlTitle = findViewById<View>(R.id.top_space)
        val height = getStatusBarHeight(this@BallLights)
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        rlTitle.layoutParams = lp
    }

    override fun onResume() {
        super.onResume()

        // Redraws on every return to the screen, since the manager's devices may have changed
        // while it was hidden.
        adapter.notifyDataSetChanged()
    }

    /**
     * After BleDeviceManager.TIMEOUT, stops the scan and brings back the refresh text in place of
     * the spinner.
     */
    private fun wait(tvRefresh: TextView, pb: ProgressBar) {
        postViewTaskDelayed(Runnable {
            manager.stopScan()
            tvRefresh.visibility = View.VISIBLE
            pb.visibility = View.GONE
        }, BleDeviceManager.TIMEOUT)
    }

    override fun onDestroy() {
        Log.i(tag(), "BallLights destroyed at ${System.currentTimeMillis()}")

        // Unregistering keeps the manager from calling into this finished activity, and the scan
        // is stopped so it does not outlive the screen.
        manager.removeOnDeviceFoundListener(onDeviceFound)
        manager.removeOnDelListener(onDel)
        manager.removeOnConnectionStateChangeListener(onChange)

        manager.stopScan()

        super.onDestroy()
    }

    /**
     * Only iv_back is wired to this listener, and every id, matched or not, finishes the activity.
     */
    override fun onClick(v: View?) {
        if (null == v) return
        when (v.id) {
            R.id.iv_back -> finish()
            else -> finish()
        }
    }
}
