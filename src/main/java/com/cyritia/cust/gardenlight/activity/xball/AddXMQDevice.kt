/*
 * Searches for new devices of type 30725 and lets the user add them to the mesh. A cyclic task
 * restarts the manager's new-device scan round after round until a limit is reached, then swaps
 * the spinner for a refresh control that clears the list and starts again. A manager listener
 * fills the shared list from found devices and updates entries when association succeeds or fails.
 * The RecyclerView adapter draws that list and starts association when a row's add control is
 * tapped, and view changes from callbacks are posted through postViewTask.
 */
package com.cyritia.cust.gardenlight.activity.xball

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.util.Log
import com.oe.luckysdk.UiUtil
import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.framework.NetworkConfig
import com.oe.luckysdk.utils.TaskPool
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.garden.MeshActivity
import com.cyritia.cust.gardenlight.entity.DeviceInfo
import com.cyritia.cust.gardenlight.utils.UiUtils
import com.cyritia.widget.SignalView

class AddXMQDevice : MeshActivity() {

    private lateinit var ivConn: ImageView
    private lateinit var tvState: TextView
    lateinit var pbSearching: ProgressBar
    lateinit var tvRefresh: TextView

    val TAG = AddXMQDevice::class.java.simpleName
    /**
     * Round limit checked in the runnable. times is pre-incremented, so runs 1 to 6 pass, and the
     * seventh run starts a scan and then cancels the cycle.
     */
    val maxTime = 6

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)

        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivConn = findViewById(R.id.iv_conn)
        tvState = findViewById(R.id.tv_state)
        tvRefresh = findViewById(R.id.tv_refresh)
        pbSearching = findViewById(R.id.pb_searching)

        val rvDevice = findViewById<RecyclerView>(R.id.rv_device)
        findViewById<TextView>(R.id.tv_title).setText(R.string.add_device)

        ivBack.setOnClickListener {
            finish()
        }

        // This listener is separate from MeshActivity's, which is private to that class. It
        // receives discovery and add results and is removed in onDestroy.
        manager.listeners.addLsnr(lsnr)
        // The scan cycle starts as soon as the screen is created, and onDestroy cancels it.
        TaskPool.DefTaskPool().PushCycTask(runnable, 6000, 0);
        tvRefresh.setOnClickListener {
            // Reset steps: empty the list and redraw, zero the round count so the limit applies
            // afresh, show the spinner, then cancel the pending cycle before pushing a new one so
            // the runnable is not scheduled twice.
            synchronized(list) { list.clear() }
            adapter.notifyDataSetChanged()
            times = 0
            tvRefresh.visibility = View.GONE
            pbSearching.visibility = View.VISIBLE
            TaskPool.DefTaskPool().CancelCycTask(runnable)
            TaskPool.DefTaskPool().PushCycTask(runnable, 6000, 0);
        }

        rvDevice.setAdapter(adapter)
        rvDevice.setLayoutManager(LinearLayoutManager(this))

        val rlTitle = findViewById<View>(R.id.top_space)
        // The top spacer is given the status bar's height.
        val height = getStatusBarHeight(this@AddXMQDevice)
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height)
        rlTitle.setLayoutParams(params)
    }


    /**
     * Binds each DeviceInfo of list by position. The entry's joining and added flags decide which
     * of the add control, the progress bar and the added mark are visible.
     */
    inner class Adapter : RecyclerView.Adapter<VH>() {
        private val dp16 = UiUtils.dp2px(16f)
        override fun onBindViewHolder(holder: VH, position: Int) {
            val info = list[position]
            val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
            // Only the last row gets a 16dp bottom margin. Other rows are set back to 0 because
            // holders are reused.
            layoutParams.bottomMargin = if (position == itemCount - 1) dp16 else 0
            holder.ivIcon.setImageResource(R.drawable.eqt_mini_icon)
            // Adds 127 to rssi for the SignalView, so -60.0 becomes 67. toInt truncates any
            // fraction.
            holder.signal.setSignal((info.rssi + 127).toInt())
            holder.tvName.setText(info.dev.name)

            holder.progress.visibility = if (info.joining) View.VISIBLE else View.GONE

            holder.ivAdd.visibility = if (info.joining) View.INVISIBLE else View.VISIBLE
            // An added entry hides the add control even if joining is still set, and shows the
            // added mark.
            if (info.added) {
                holder.addStatus.visibility = View.VISIBLE
                holder.ivAdd.visibility = View.INVISIBLE
            } else {
                holder.addStatus.visibility = View.GONE
            }

            // A tap marks the entry joining and swaps the control for the spinner before
            // associateDevice runs. onDevAdd or onDevAddFailed later clears joining and triggers a
            // redraw.
            if (!info.added && !info.joining) {
                holder.ivAdd.setOnClickListener {
                    info.joining = true
                    it.visibility = View.INVISIBLE
                    holder.progress.visibility = View.VISIBLE
                    manager.associateDevice(info.dev)
                }
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VH {
            val itemView =
                    LayoutInflater.from(this@AddXMQDevice).inflate(R.layout.item_add_device, parent, false)
            return VH(itemView)
        }

    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val desc: TextView = itemView.findViewById(R.id.desc)
        val signal: SignalView = itemView.findViewById(R.id.signal)
        val ivAdd = itemView.findViewById<TextView>(R.id.iv_add)
        val addStatus = itemView.findViewById<ImageView>(R.id.add_status)
        val progress = itemView.findViewById<ProgressBar>(R.id.progress)
    }

    /**
     * Shared by the adapter and the listener callbacks. Where the code changes it from a callback,
     * it is mostly wrapped in synchronized(list).
     */
    val list = ArrayList<DeviceInfo>()
    val adapter = Adapter()

    val manager = Manager.inst()

    /**
     * The icon and text are updated through postViewTask, in the same way as the list redraws
     * below.
     */
    override fun onNetStateChange(connected: Boolean) {
        postViewTask(Runnable {
            ivConn.setImageResource(if (connected) R.drawable.groud_bt_icon_sel else R.drawable.groud_bt_icon_nor)
            tvState.setText(if (connected) R.string.connected else R.string.connecting)
        })
    }

    override fun onDestroy() {
        manager.listeners.remLsnr(lsnr)
        TaskPool.DefTaskPool().CancelCycTask(runnable)
        super.onDestroy()
    }

    /**
     * Records whether an earlier run started a scan, so the next run stops that scan before
     * starting another.
     */
    var started = false
    var times = 0

    /**
     * Each run restarts the new-device scan with 8000 and counts one round. Past maxTime it
     * cancels itself and posts a change that hides the spinner and shows the refresh control.
     */
    private val runnable = object : Runnable {
        override fun run() {
            if (started) {
                manager.stopScanNewDevice()
            }
            manager.scanNewDevice(8000)
            started = true
            if (++times > maxTime) {
                TaskPool.DefTaskPool().CancelCycTask(this)
                // With started false, the first run after a refresh starts a scan without calling
                // stopScanNewDevice first.
                started = false;
                postViewTask(object : Runnable {
                    override fun run() {
                        tvRefresh.visibility = View.VISIBLE
                        pbSearching.visibility = View.GONE
                    }
                })
            }
        }

    }

    private var lsnr: Manager.ManagerLsnrI = object : Manager.ManagerLsnr() {
        override fun onDevFound(dev: NetworkConfig.Device, rssi: Double) {
            // Only devices of type 30725 are listed, and they are renamed with the magic_ball
            // string before entering the list.
            if (dev.type() == 30725) {
                val arrayOf = arrayOf(
                        30725
                )
                if (arrayOf.contains(dev.type())) dev.name = getString(when (dev.type()) {
                    30725 -> R.string.magic_ball
                    else -> R.string.triple
                })
                // Changed on the main thread together with its notify, as the list view needs.
                postViewTask(Runnable { synchronized(list) {
                    // A device that is not yet listed is inserted at the top, and one already
                    // listed only has its rssi updated. Whether repeated discoveries collapse into
                    // one row depends on how DeviceInfo defines equality.
                    val info = DeviceInfo(dev, rssi)
                    val idx = list.indexOf(info)
                    if (idx == -1) {
                        Log.i(TAG, "Found a new device and add to list: $dev")
                        list.add(0, info)
                    } else {
                        list[idx].rssi = rssi
                        Log.i(TAG, "Device already in list, update rssi : $dev")
                    }
                    adapter.notifyDataSetChanged()
                } })
            }

        }

        override fun onDevAddFailed(dev: NetworkConfig.Device) {
            UiUtil.Toast(R.string.operation_failed, false);
            // The entry is looked up with a probe DeviceInfo whose rssi is 0.0. Both flags are
            // then cleared, so the next bind shows the add control again for a retry.
            val index = list.indexOf(DeviceInfo(dev, 0.0))
            if (index != -1) {
                list[index].added = false
                list[index].joining = false
            }
            postViewTask(Runnable {
                adapter.notifyDataSetChanged()
            })

        }

        // On success the stored device is replaced by the one passed in and the entry is marked
        // added, so the next bind shows the added mark. The redraw is posted.
        override fun onDevAdd(dev: NetworkConfig.Device) {
            synchronized(list) {
                val idx = list.indexOf(DeviceInfo(dev, 0.0))
                if (idx != -1) {
                    list[idx].dev = dev
                    list[idx].added = true
                    list[idx].joining = false
                }
            }
            postViewTask(Runnable {
                adapter.notifyDataSetChanged()
            })
        }
    }

}
