/*
 * Scans for nearby mesh devices, lists those of two accepted types and lets the user add each one
 * to the network. onCreate registers a Manager listener and starts a cyclic task that restarts the
 * scan each round. Once the round count passes maxTime, the task stops and a refresh button
 * appears that clears the list and starts over. The listener's found, added and add-failed
 * callbacks update the shared list, then notify the adapter through postViewTask. onDestroy
 * removes the listener and cancels the task.
 */
package com.cyritia.cust.gardenlight.activity.garden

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
import com.cyritia.cust.gardenlight.entity.DeviceInfo
import com.cyritia.cust.gardenlight.utils.UiUtils
import com.cyritia.widget.SignalView
import org.greenrobot.eventbus.EventBus

/**
 * 扫描可以添加的设备的界面，并负责将设备添加到网络中
 */
class AddDevice : MeshActivity() {
    private lateinit var ivConn: ImageView
    private lateinit var tvState: TextView
    private lateinit var tvRefresh: TextView
    private lateinit var pbSearching: ProgressBar
    private val TAG = AddDevice::class.java.simpleName
    private val maxTime = 6 // 扫描次数超过该值后停止扫描
    /**
     * Rounds run since the last start or refresh; refresh resets it to 0.
     */
    private var times: Int = 0
    /**
     * True once a scan has been started and not yet ended by the round limit, so the next round
     * stops that scan before starting another.
     */
    private var started = false
    /**
     * Adapter data with the newest device first; the callbacks and the add button change its
     * entries in place.
     */
    private val list = ArrayList<DeviceInfo>()
    private val adapter = Adapter()
    private val manager = Manager.inst()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        /* init view */
        val ivBack = findViewById(R.id.iv_back) as ImageView
        ivConn = findViewById(R.id.iv_conn) as ImageView
        tvState = findViewById(R.id.tv_state) as TextView
        tvRefresh = findViewById(R.id.tv_refresh) as TextView
        pbSearching = findViewById(R.id.pb_searching) as ProgressBar
        val rvDevice = findViewById(R.id.rv_device) as RecyclerView

        (findViewById(R.id.tv_title) as TextView).setText(R.string.add_device)
        ivBack.setOnClickListener { finish() }
        // Registering before the task is pushed lets devices from the first scan reach onDevFound.
        manager.listeners.addLsnr(lsnr)
        TaskPool.DefTaskPool().PushCycTask(runnable, 6000, 0)// 6s后重复扫描
        // Restarts a finished search: it empties the list, resets the round count and shows the
        // spinner instead of the refresh button.
        tvRefresh.setOnClickListener {
            synchronized(list) { list.clear() }
            adapter.notifyDataSetChanged()
            times = 0
            tvRefresh.setVisibility(View.GONE)
            pbSearching.setVisibility(View.VISIBLE)
            // Cancelling first means runnable is not pushed a second time while it is still
            // scheduled.
            TaskPool.DefTaskPool().CancelCycTask(runnable)
            TaskPool.DefTaskPool().PushCycTask(runnable, 6000, 0)
        }
        rvDevice.setAdapter(adapter)
        rvDevice.setLayoutManager(LinearLayoutManager(this))

        // Sizes the top spacer to getStatusBarHeight's value at full parent width.
        val rlTitle = findViewById<View>(R.id.top_space)
        val height = getStatusBarHeight(this)
        rlTitle.setLayoutParams(RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Connected shows the selected icon and "connected"; otherwise it shows the normal icon and
     * "connecting".
     */
    override fun onNetStateChange(connected: Boolean) {
        postViewTask {
            ivConn.setImageResource(
                    if (connected) R.drawable.groud_bt_icon_sel
                    else R.drawable.groud_bt_icon_nor)
            tvState.setText(if (connected) R.string.connected else R.string.connecting)
        }
    }

    /**
     * Removing the listener and cancelling the task keep callbacks and scan rounds from touching
     * this activity's views after it is destroyed.
     */
    override fun onDestroy() {
        manager.listeners.remLsnr(lsnr)
        TaskPool.DefTaskPool().CancelCycTask(runnable)
        super.onDestroy()
    }

    /**
     * Each round stops the previous scan if one is running, starts an 8000 ms scan and counts the
     * round. With maxTime 6, rounds 1 to 6 go on. In round 7, times becomes 7 > 6, so the task
     * cancels itself after that scan starts and swaps the spinner for the refresh button.
     */
    private val runnable = object : Runnable {
        override fun run() {
            if (started) {
                manager.stopScanNewDevice()
            }
            manager.scanNewDevice((8 * 1000).toLong());
            started = true
            times++
            if (times > maxTime) {
                TaskPool.DefTaskPool().CancelCycTask(this);
                started = false
                postViewTask {
                    tvRefresh.setVisibility(View.VISIBLE)
                    pbSearching.setVisibility(View.GONE)
                }
            }
        }
    }

    private var lsnr: Manager.ManagerLsnrI = object : Manager.ManagerLsnr() {
        override fun onDevAddFailed(dev: NetworkConfig.Device) {
            UiUtil.Toast(R.string.wait_for_bluetooth, false)
            // Finds the listed entry equal to a DeviceInfo built from dev. If found, the entry is
            // reset so its add button returns; if not, only the toast and the redraw happen.
            val index = list.indexOf(DeviceInfo(dev, 0.0))
            if (-1 != index) {
                list[index]!!.added = false
                list[index]!!.joining = false
            }
            postViewTask { adapter.notifyDataSetChanged() }
        }

        override fun onDevAdd(dev: NetworkConfig.Device) {
            synchronized(list) {
                val idx = list.indexOf(DeviceInfo(dev, 0.0))
                if (-1 != idx) {
                    // The stored device is replaced by the callback's one before it is marked
                    // added.
                    list[idx]!!.dev = dev
                    list[idx]!!.added = true
                    list[idx]!!.joining = false
                }
            }
            // Sticky, so EventBus subscribers registering later still receive this true value.
            EventBus.getDefault().postSticky(true)
            postViewTask { adapter.notifyDataSetChanged() }
        }

        override fun onDevFound(dev: NetworkConfig.Device, rssi: Double) {
            // Only types 30722 and 30723 are listed; they are named with the double_ or triple
            // string, and other types are ignored.
            if (dev.type() in arrayOf(30722, 30723)) {
                dev.name = this@AddDevice.getString(if (dev.type() == 30722) R.string.double_ else R.string.triple);
                // Changed on the main thread together with its notify, as the list view needs.
                postViewTask { synchronized(list) {
                    val devInfo = DeviceInfo(dev, rssi)
                    val idx = list.indexOf(devInfo)
                    if (-1 == idx) {
                        Log.i(TAG, "Found a new device and add to list: " + dev)
                        // Inserting at index 0 puts the newest device on top.
                        list.add(0, devInfo)
                    } else {
                        list[idx]!!.rssi = rssi
                        Log.i(TAG, "Device already in list, update rssi : " + dev)
                    }
                    adapter.notifyDataSetChanged()
                    EventBus.getDefault().postSticky(true)
                } }
            }
        }
    }


    inner class Adapter : RecyclerView.Adapter<VH>() {
        /**
         * Bottom margin given only to the last row.
         */
        private val dp16 = UiUtils.dp2px(16f)

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VH {
            return VH(LayoutInflater.from(this@AddDevice).inflate(R.layout.item_add_device, parent, false))
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val info = list[position]
            (holder.itemView.layoutParams as RecyclerView.LayoutParams).bottomMargin = if (position == itemCount - 1) dp16 else 0
            holder.ivIcon.setImageResource(R.drawable.eqt_hyd_icon)
            // The signal view gets rssi shifted by 127; for example, rssi -60.0 gives 67.
            holder.signal.setSignal((127 + info.rssi).toInt());
            holder.tvName.setText(info.dev.name)
            // While joining, the spinner shows and the add view is hidden but keeps its space. An
            // added entry also hides the add view and shows the status icon.
            holder.progress.visibility = if (info.joining) View.VISIBLE else View.GONE
            holder.ivAdd.visibility = if (info.joining) View.INVISIBLE else View.VISIBLE
            if (info.added) {
                holder.addStatus.visibility = View.VISIBLE
                holder.ivAdd.visibility = View.INVISIBLE
            } else {
                holder.addStatus.visibility = View.GONE
            }
            // A click handler is attached only for entries that are neither added nor joining.
            if (!info.added && !info.joining) {
                holder.ivAdd.setOnClickListener {
                    // Marking the entry itself keeps the spinner on a rebind until onDevAdd or
                    // onDevAddFailed clears joining.
                    info.joining = true
                    it.visibility = View.INVISIBLE
                    holder.progress.visibility = View.VISIBLE
                    manager.associateDevice(info.dev)
                }
            }
        }
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon) as ImageView
        val tvName: TextView = itemView.findViewById(R.id.tv_name) as TextView
        val desc: TextView = itemView.findViewById(R.id.desc) as TextView
        val signal: SignalView = itemView.findViewById(R.id.signal) as SignalView
        val ivAdd: TextView = itemView.findViewById(R.id.iv_add) as TextView
        val addStatus: ImageView = itemView.findViewById(R.id.add_status) as ImageView
        val progress: ProgressBar = itemView.findViewById(R.id.progress) as ProgressBar
    }
}
