/*
 * Screen that scans for new devices, lists those of one device type and lets the user add each one
 * through the Manager. onCreate registers a Manager listener and starts a repeating scan task. The
 * task restarts the scan on each run until its count runs out, and then shows a refresh button
 * that resets the count and starts over. Found devices go into list, which the RecyclerView
 * adapter reads. Tapping a row's add button calls associateDevice, and the add callbacks mark that
 * row as added or reset it; onDestroy removes both the listener and the task.
 */
package com.cyritia.cust.gardenlight.activity.PDLight

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.oe.luckysdk.UiUtil
import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.framework.NetworkConfig
import com.oe.luckysdk.utils.TaskPool
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.garden.MeshActivity
import com.cyritia.cust.gardenlight.entity.DeviceInfo
import com.cyritia.cust.gardenlight.utils.UiUtils
import com.cyritia.widget.SignalView

class AddPDDevice : MeshActivity() {
    val TAG: String = AddPDDevice::class.java.simpleName
    private lateinit var tvState: TextView
    lateinit var tvRefresh: TextView
    private lateinit var ivConn: ImageView
    lateinit var pbSearching: ProgressBar

    /**
     * Holds the views of one item_add_device row, so onBindViewHolder does not look them up again.
     */
    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon = itemView.findViewById(R.id.iv_icon) as ImageView
        val tvName = itemView.findViewById(R.id.tv_name) as TextView
        val desc = itemView.findViewById(R.id.desc) as TextView
        val signal = itemView.findViewById(R.id.signal) as SignalView
        val ivAdd = itemView.findViewById(R.id.iv_add) as TextView
        val addStatus = itemView.findViewById(R.id.add_status) as ImageView
        val progress = itemView.findViewById(R.id.progress) as ProgressBar
    }

    inner class Adapter : RecyclerView.Adapter<VH>() {
        /**
         * Bottom gap in pixels, given only to the last row and computed once per adapter.
         */
        private val dp16 = UiUtils.dp2px(16f)

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VH {
            return VH(
                LayoutInflater.from(this@AddPDDevice).inflate(
                    R.layout.item_add_device,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val info = list[position]
            (holder.itemView.layoutParams as RecyclerView.LayoutParams).bottomMargin =
                if (position == itemCount - 1) dp16 else 0
            holder.ivIcon.setImageResource(R.drawable.eqt_xc_icon)
            // Shifts rssi up by 127, so a reading of -127.0 becomes 0 and -60.0 becomes 67 for the
            // SignalView.
            holder.signal.setSignal((info.rssi + 127).toInt())
            holder.tvName.text = info.dev.name
            // A joining row shows the spinner in place of the add button. An added row also hides
            // the button and shows the added mark, whatever joining is.
            holder.progress.visibility = if (info.joining) View.VISIBLE else View.GONE
            holder.ivAdd.visibility = if (info.joining) View.INVISIBLE else View.VISIBLE
            if (info.added) {
                holder.addStatus.visibility = View.VISIBLE
                holder.ivAdd.visibility = View.INVISIBLE
            } else {
                holder.addStatus.visibility = View.GONE
            }
            // The listener is attached only to rows that are neither added nor joining. Setting
            // joining first means a rebind during association keeps the spinner and does not
            // attach the listener again.
            if (!info.added && !info.joining) {
                holder.ivAdd.setOnClickListener {
                    info.joining = true
                    it.visibility = View.INVISIBLE
                    holder.progress.visibility = View.VISIBLE
                    // The result arrives later through onDevAdd or onDevAddFailed in lsnr.
                    manager.associateDevice(info.dev)
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    /**
     * Shared between the Manager callbacks and the adapter; the refresh handler, onDevFound and
     * onDevAdd lock on it while changing it.
     */
    val list = ArrayList<DeviceInfo>()
    val adapter = Adapter()
    val manager: Manager = Manager.inst()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_pddevice)
        val back = findViewById(R.id.iv_back) as ImageView
        ivConn = findViewById(R.id.iv_conn) as ImageView
        tvState = findViewById(R.id.tv_state) as TextView
        tvRefresh = findViewById(R.id.tv_refresh) as TextView
        pbSearching = findViewById(R.id.pb_searching) as ProgressBar
        val rvDevice = findViewById(R.id.rv_device) as RecyclerView

        (findViewById(R.id.tv_title) as TextView).setText(R.string.add_device)

        back.setOnClickListener {
            finish()
        }

        // The listener is added before the scan task starts, so devices seen by the first scan
        // reach lsnr.
        manager.listeners.addLsnr(lsnr)
        TaskPool.DefTaskPool()
            .PushCycTask(runnable, 6000L, 0L)

        // Restarts discovery from scratch: it empties the list, zeroes the run count, and cancels
        // the running task before pushing it again so that only one copy runs.
        tvRefresh.setOnClickListener {
            synchronized(list) { list.clear() }
            adapter.notifyDataSetChanged()
            times = 0
            tvRefresh.visibility = View.GONE
            pbSearching.visibility = View.VISIBLE
            TaskPool.DefTaskPool().CancelCycTask(runnable)
            TaskPool.DefTaskPool()
                .PushCycTask(
                    runnable,
                    6000L,
                    0L
                )
        }

        rvDevice.adapter = adapter
        rvDevice.layoutManager = LinearLayoutManager(this)

        val rlTitle = findViewById<View>(R.id.top_space)
        // The spacer spans the width and is as tall as the status bar.
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(this))
        rlTitle.layoutParams = lp
    }


    /**
     * started tells the runnable that a scan was begun and must be stopped first; times counts
     * runs of the runnable against maxTime.
     */
    var started = false
    var times = 0
    val maxTime = 6

    // Restarts the scan on every cycle and stops once maxTime cycles have passed
    private val runnable = object : Runnable {
        override fun run() {
            // Skipped on the first run, when no scan has been started yet.
            if (started) {
                manager.stopScanNewDevice()
            }
            manager.scanNewDevice(8000L)

            Log.e("SCAN", "==========" + times)
            started = true

            // With maxTime 6, times reaches 7 on the seventh run, so seven scans are started
            // before the task cancels itself.
            times++
            if (times > maxTime) {
                TaskPool.DefTaskPool().CancelCycTask(this)
                started = false

                // Shows the refresh button in place of the spinner, so the user can start another
                // round.
                postViewTask {
                    tvRefresh.visibility = View.VISIBLE
                    pbSearching.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Receives Manager events: found devices feed list, and add results update the flags of the
     * matching entry.
     */
    private var lsnr: Manager.ManagerLsnrI = object : Manager.ManagerLsnr() {
        override fun onDevFound(dev: NetworkConfig.Device, rssi: Double) {
            Log.e("DEV", "" + dev.name + dev.type() + "")
            // Only devices whose type() is 30726 are listed; others are just logged. Such a device
            // is renamed to the garden_pd string before it is stored.
            if (dev.type() == 30726) {
                if (arrayOf<Int>(
                        30726
                    ).contains(dev.type())
                ) {
                    dev.name = when (dev.type()) {
                        30726 -> getString(R.string.garden_pd)
                        else -> getString(R.string.triple)
                    }
                }

                // Lookups here and in the add callbacks build a DeviceInfo with rssi 0.0. They
                // depend on DeviceInfo equality ignoring rssi, so a repeat sighting updates rssi
                // instead of adding a duplicate.
                // Changed on the main thread together with its notify, as the list view needs.
                postViewTask { synchronized(list) {
                    val info = DeviceInfo(dev, rssi)
                    val index = list.indexOf(info)
                    if (index == -1) {
                        Log.i(TAG, "Found a new device and add to list: $dev")
                        // New devices go to index 0, so the most recent new find is shown at the
                        // top.
                        list.add(0, info)
                    } else {
                        val oriInfo = list[index]
                        oriInfo.rssi = rssi
                        Log.i(TAG, "Device already in list, update rssi : $dev")
                    }
                    adapter.notifyDataSetChanged()
                } }
            }
        }

        override fun onDevAddFailed(dev: NetworkConfig.Device) {
            UiUtil.Toast(R.string.operation_failed, false)
            // On failure the matching entry returns to the not-added, not-joining state, so its
            // row offers the add button again.
            val index = list.indexOf(DeviceInfo(dev, 0.0))
            if (index != -1) {
                list[index].apply {
                    added = false
                    joining = false
                }
            }
            postViewTask { adapter.notifyDataSetChanged() }
        }

        override fun onDevAdd(dev: NetworkConfig.Device) {
            synchronized(list) {
                val index = list.indexOf(DeviceInfo(dev, 0.0))
                if (index != -1) {
                    val info = list[index]
                    // Stores the Device object from this callback in place of the one found by the
                    // scan.
                    info.dev = dev
                    info.added = true
                    info.joining = false
                }
            }
            postViewTask { adapter.notifyDataSetChanged() }
        }
    }

    /**
     * Switches the connection icon and state text between connected and connecting, on the view
     * thread.
     */
    override fun onNetStateChange(connected: Boolean) {
        postViewTask {
            ivConn.setImageResource(
                if (connected) {
                    R.drawable.groud_bt_icon_sel
                } else {
                    R.drawable.groud_bt_icon_nor
                }
            )
            tvState.setText(if (connected) R.string.connected else R.string.connecting)
        }
    }

    override fun onDestroy() {
        // Removes the listener and cancels the cycle task, so later Manager events and task runs
        // no longer reach this activity.
        manager.listeners.remLsnr(lsnr)
        TaskPool.DefTaskPool().CancelCycTask(runnable)
        super.onDestroy()
    }
}
