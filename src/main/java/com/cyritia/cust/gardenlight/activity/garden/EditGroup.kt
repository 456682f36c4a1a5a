/*
 * Lets the user move mesh devices into or out of one group through a two-tab list. One tab shows
 * the devices already in the group and the other shows eligible devices not yet in it. onCreate
 * reads the group ids and device type from the intent, attaches the adapter, fills both lists
 * through initData and registers lsnr, which onDestroy removes. A tap on add or delete sends a
 * request to the manager; if the request is accepted, the device id goes into processing so its
 * row shows a spinner. The listener later moves the device between adds and toAdds and clears that
 * mark.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.graphics.Color
import android.os.Bundle
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.Adapter
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.framework.Manager.ManagerLsnr
import com.oe.luckysdk.framework.NetworkConfig.Device
import com.oe.luckysdk.framework.NetworkConfig.Group
import com.oe.luckysdk.framework.UniId
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.db.OrderDao
import com.cyritia.cust.gardenlight.entity.Target
import com.cyritia.cust.gardenlight.utils.UiUtils

class EditGroup : MeshActivity() {
    private lateinit var uniId: UniId
    private var devType:Int = 0
    var adapter: Adapter<*>? = null
    /**
     * Chooses which list the single adapter shows: true for adds, false for toAdds. getItemCount,
     * getItemId and onBindViewHolder all read it, so every change to it is followed by
     * notifyDataSetChanged.
     */
    var selectAdd = true
    lateinit var group: Group
    lateinit var rlAdded: RelativeLayout
    lateinit var tvAdded: TextView
    lateinit var rlNotAdd: RelativeLayout
    lateinit var tvNotAdd: TextView
    private lateinit var llAdded: LinearLayout
    private lateinit var tvAddedCount: TextView
    private lateinit var llNotAdd: LinearLayout
    private lateinit var tvNotAddCount: TextView
    private lateinit var rvTarget: RecyclerView
    private var shortId:Int = 0

    /**
     * Devices currently in the group, shown on the added tab; lsnr moves entries between this list
     * and toAdds.
     */
    val adds = ArrayList<Device>()
    val toAdds = ArrayList<Device>()
    /**
     * Ids of devices whose add or delete request was accepted but not yet reported back. While an
     * id is here, its row shows the progress bar instead of the add or delete icon.
     */
    val processing = HashSet<UniId>()

    val manager = Manager.inst()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        rlAdded = findViewById(R.id.rl_added)
        llAdded = findViewById(R.id.ll_added)
        tvAddedCount = findViewById(R.id.tv_added_count)
        tvAdded = findViewById(R.id.tv_added)

        rlNotAdd = findViewById(R.id.rl_not_add)
        llNotAdd = findViewById(R.id.ll_not_add)
        tvNotAdd = findViewById(R.id.tv_not_add)
        tvNotAddCount = findViewById(R.id.tv_not_add_count)
        rvTarget = findViewById(R.id.rv_target)
        // devType selects which device types initData offers for adding; without the extra it is
        // 0.
        devType = intent.getIntExtra("dev_type",0)
        Log.e("666666","-----------$devType")
        val idStr = intent.getStringExtra("uniId")
        uniId = UniId(idStr)
        // shortId picks the current members in initData, while uniId resolves the Group object
        // that the add and delete calls receive.
        shortId = intent.getIntExtra("shortId",0)
        group = manager.getGroup(uniId)

        Log.d(tag(), "Edit group: $idStr")

        // The adapter, the data and the listener registration are set up only when an id string
        // arrived; otherwise adapter stays null and every adapter?. call does nothing.
        if(!TextUtils.isEmpty(idStr)) {
            val drawable = resources.getDrawable(R.drawable.shape_circle).mutate()
            val colorInner = resources.getColor(R.color.color_d69601)
            DrawableCompat.setTint(drawable, Color.RED)
            if (selectAdd) {
                rlAdded.setBackgroundResource(R.drawable.hyd_kz_sel)
                tvAdded.setTextColor(resources.getColor(R.color.colorPrimary))

            } else {
                rlNotAdd.setBackgroundResource(R.drawable.hyd_kz_nor)
                tvNotAdd.setTextColor(resources.getColor(R.color.color_2B2D31))
            }
            // Both tab handlers set selectAdd, refresh the list, then restyle each tab from its
            // selected state. The selected tab gets hyd_kz_sel with colorPrimary text, and the
            // other gets hyd_kz_nor with color_2B2D31.
            rlAdded.setOnClickListener {
                selectAdd = true
                adapter?.notifyDataSetChanged()
                tvAdded.setSelected(true)
                if(tvAdded.isSelected) {
                    rlAdded.setBackgroundResource(R.drawable.hyd_kz_sel)
                    tvAdded.setTextColor(resources.getColor(R.color.colorPrimary))
                }else{
                    rlAdded.setBackgroundResource(R.drawable.hyd_kz_nor)
                    tvAdded.setTextColor(resources.getColor(R.color.color_2B2D31))
                }
                tvNotAdd.setSelected(false)
                if(tvNotAdd.isSelected) {
                    rlNotAdd.setBackgroundResource(R.drawable.hyd_kz_sel)
                    tvNotAdd.setTextColor(resources.getColor(R.color.colorPrimary))
                }else{
                    rlNotAdd.setBackgroundResource(R.drawable.hyd_kz_nor)
                    tvNotAdd.setTextColor(resources.getColor(R.color.color_2B2D31))
                }

            }
            rlNotAdd.setOnClickListener {
                selectAdd = false
                adapter?.notifyDataSetChanged()
                tvAdded.setSelected(false)
                tvNotAdd.setSelected(true)
                if(tvAdded.isSelected) {
                    rlAdded.setBackgroundResource(R.drawable.hyd_kz_sel)
                    tvAdded.setTextColor(resources.getColor(R.color.colorPrimary))
                }else{
                    rlAdded.setBackgroundResource(R.drawable.hyd_kz_nor)
                    tvAdded.setTextColor(resources.getColor(R.color.color_2B2D31))
                }
                if(tvNotAdd.isSelected) {
                    rlNotAdd.setBackgroundResource(R.drawable.hyd_kz_sel)
                    tvNotAdd.setTextColor(resources.getColor(R.color.colorPrimary))
                }else{
                    rlNotAdd.setBackgroundResource(R.drawable.hyd_kz_nor)
                    tvNotAdd.setTextColor(resources.getColor(R.color.color_2B2D31))
                }
            }

            // The adapter is attached before initData, so the notify at the end of initData
            // reaches the list.
            adapter = ItemAdapter()
            rvTarget.adapter = adapter
            rvTarget.layoutManager = LinearLayoutManager(this)

            initData()
            // Paired with remLsnr in onDestroy.
            manager.listeners.addLsnr(lsnr)

            // The top spacer is resized to the status bar height.
            var rlTitle = findViewById<View>(R.id.top_space)
            var height= getStatusBarHeight(this)
            rlTitle.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height)
        }
    }

    override fun onDestroy() {
        manager.listeners.remLsnr(lsnr)

        super.onDestroy()
    }

    /**
     * A confirmed change (succ) moves the device between the lists by isAdd; a failed one only
     * ends its spinner.
     */
    private val lsnr = object: ManagerLsnr() {
        override fun onGroupItemChanged(
            device: Device,
            group: Group,
            isAdd: Boolean,
            succ: Boolean
        ) {
            // The lists back the adapter, so they change on the main thread together with the
            // notify.
            runOnUiThread(Runnable {
                if(succ && isAdd) {
                    toAdds.remove(device)
                    adds.add(device)
                } else if(succ) {
                    adds.remove(device)
                    toAdds.add(device)
                }

                processing.remove(device.id)

                adapter?.notifyDataSetChanged()
            })
        }
    }

    /**
     * Splits the manager's devices into the two lists. Members of group shortId go to adds, and
     * the remaining devices are filtered by devType into toAdds. Example: with devType 1, only
     * non-members whose type() is 0x7805 appear on the not-added tab. A devType other than 0, 1 or
     * 2 matches no branch and leaves toAdds empty.
     */
    private fun initData() {
        // The copy lets removeAll and clear work without touching the collection returned by the
        // manager.
        val devices = ArrayList(manager.getDevices())
        adds.addAll(manager.getDevicesInGroup(shortId))
        // removeAll matches by Device equality, so members are dropped before the type filter
        // runs.
        devices.removeAll(adds)

        val temp = ArrayList<Device>()
        for(device in devices){
            if(devType==2){
                if(device.type()==0x7806) temp.add(device)
            }else if(devType==0){
                if(device.type()==0x7802||device.type()==0x7803)temp.add(device)
            }else if(devType==1){
                if(device.type()==0x7805) temp.add(device)
            }
        }

        devices.clear()
        devices.addAll(temp)

        toAdds.addAll(devices)
        adapter?.notifyDataSetChanged()
    }

    inner class ItemAdapter : Adapter<VH>() {
        /**
         * Incremented on every bind and stored as the row's tag, so each binding gets a distinct
         * number.
         */
        private var counter = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(this@EditGroup).inflate(R.layout.item_sim_edit_room, parent, false)

            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {

            holder.itemView.tag = (counter++).toLong()

            // position indexes whichever list selectAdd chooses, which matches getItemCount.
            val device = if(selectAdd) adds[position] else toAdds[position]
            val name = device.name
            val targetId = device.id
            val contains = processing.contains(targetId)

            // At most one of the three controls is visible. A pending id shows only the spinner;
            // otherwise the added tab shows delete and the other tab shows add.
            holder.pb.visibility = if(contains) View.VISIBLE else View.GONE
            holder.ivAdd.visibility = if(!selectAdd && !contains) View.VISIBLE else View.GONE
            holder.ivDelete.visibility = if(selectAdd && !contains) View.VISIBLE else View.GONE
            holder.tvName.text = name

            // selectAdd is checked again because the tab may have changed since binding. A true
            // result only means the request was accepted: the row switches to the spinner at once,
            // and the list move happens later in lsnr. On false, a toast reports the failure and
            // nothing changes.
            holder.ivDelete.setOnClickListener {
                if (selectAdd) {
                    val succ = (manager.delDeviceFromGroup(device, group))

                    if (succ) {
                        processing.add(targetId)
                        holder.pb.visibility = View.VISIBLE
                        holder.ivDelete.visibility = View.GONE
                    } else {
                        UiUtils.showToast(R.string.operation_failed, false)
                    }
                }
            }

            // Mirrors the delete handler for the not-added tab, calling addDeviceToGroup instead.
            holder.ivAdd.setOnClickListener {
                if (!selectAdd) {
                    val succ = (manager.addDeviceToGroup(device, group))

                    if (succ) {
                        processing.add(targetId)
                        holder.pb.visibility = View.VISIBLE
                        holder.ivAdd.visibility = View.GONE
                    } else {
                        UiUtils.showToast(R.string.operation_failed, false)
                    }
                }
            }

            // Runs on a background thread. It looks the device up again by id and stops if it is
            // gone. It then loads stored orders into a Target through OrderDao, switches the light
            // off, and schedules it back on with a delay of 300 through runOnSubThreadDelayed.
            holder.ivLocate.setOnClickListener {
                UiUtils.runOnSubThread(Runnable {
                    val config = Manager.inst().getDevice(targetId) ?: return@Runnable

                    val target = Target(config)
                    OrderDao().get(target)

                    // The state checks below do not change "on"; the light is always switched off, then back on.
                    val on = false
                    if(target.lightType() == 0x7806) {
                        if(target.order1_3[1] == 0x70.toByte()) {}
                    } else if(target.order1_3[1] == 0.toByte()) {}
                    target.perform(on, target)

                    UiUtils.runOnSubThreadDelayed(Runnable {
                        target.perform(!on, target)
                    }, 300)
                })
            }
        }

        override fun getItemCount(): Int = if(selectAdd) adds.size else toAdds.size
        /**
         * The id is the hashCode of the device in the selected list. A position above that list's
         * size returns the position itself.
         */
        override fun getItemId(position: Int): Long {
            return if(position > if(selectAdd) adds.size else toAdds.size) {
                position.toLong()
            } else if(selectAdd) {
                adds[position].hashCode().toLong()
            } else {
                toAdds[position].hashCode().toLong()
            }
        }

    }

    /**
     * Holds the views of one item_sim_edit_room row, looked up once when the row is inflated and
     * reused by each bind.
     */
    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        internal var tvName: TextView = itemView.findViewById(R.id.tv_name)
        internal var ivLocate: ImageView = itemView.findViewById(R.id.iv_locate)
        internal var ivAdd: ImageView = itemView.findViewById(R.id.iv_add)
        internal var pb: ProgressBar = itemView.findViewById(R.id.pb)
        internal var ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)
    }
}
