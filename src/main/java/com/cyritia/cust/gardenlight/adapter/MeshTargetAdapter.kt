/*
 * Shows mesh devices, groups and scenes as RecyclerView rows, and turns taps into on/off commands,
 * control screens, renames and deletes. onBindViewHolder reads each Target's order1_3 state bytes
 * to draw the switch, and writes them back when a group is toggled. It also wires the per-row
 * click, long-click and checkbox listeners. The selection list, the deleteSelect flag and the
 * main-thread handler are shared by single delete, batch delete and the redraws they post. Batch
 * delete needs tvBatchDelete (or deleteSelect(true)) to enter select mode, the checkboxes to fill
 * selectedTargets, and then BatchDelete to confirm and run deleteBatch.
 */
package com.cyritia.cust.gardenlight.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.framework.NetworkConfig
import com.oe.luckysdk.utils.Hex
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.PDLight.ControlPD
import com.cyritia.cust.gardenlight.activity.garden.Control
import com.cyritia.cust.gardenlight.activity.garden.ControlXMQ
import com.cyritia.cust.gardenlight.activity.garden.EditGroup
import com.cyritia.cust.gardenlight.activity.garden.EditScene
import com.cyritia.cust.gardenlight.constant.Global
import com.cyritia.cust.gardenlight.db.OrderDao
import com.cyritia.cust.gardenlight.entity.Target
import com.cyritia.cust.gardenlight.entity.message.BatchDeleteModeMessage
import com.cyritia.cust.gardenlight.event.Bus
import com.cyritia.cust.gardenlight.response.OnBoolean
import com.cyritia.cust.gardenlight.utils.SdkUtil
import com.cyritia.cust.gardenlight.utils.UiUtils

import org.greenrobot.eventbus.EventBus

open class MeshTargetAdapter(var data: ArrayList<Target>,
                        private val ctx: Context,private val dao: OrderDao? = null) : RecyclerView.Adapter<MeshTargetHolder>() {
    /**
     * Passed unchanged as the "dev_type" extra when the edit screen for a group or scene is opened
     * from the long-press menu.
     */
    var dev_type: Int = 0
    /**
     * Main-looper handler used for every notifyDataSetChanged and async label update, so callbacks
     * from worker threads touch views only on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val manager = Manager.inst()
    /**
     * Scenes whose execute button was pressed; a rebind checks membership so the button stays
     * disabled and shows "executing" after the row is recycled.
     */
    private val executings = ArrayList<Target>()
    /**
     * Incremented on every bind and stored as the row view's tag, so a late background result can
     * tell whether its holder has since been rebound to another item.
     */
    private var counter = 0
    var deleteSelect = false
    /**
     * Setting this to true drops every pending posted callback, including redraws and group-size
     * labels; the group-size callback also re-checks it before writing.
     */
    var clear = false
        set(value) {
            field = value
            if (value) handler.removeCallbacksAndMessages(null)
        }
    /**
     * Stable ids let RecyclerView keep row identity across notifyDataSetChanged; getItemId
     * supplies them.
     */
    init { setHasStableIds(true) }
    /**
     * Switches select mode on or off and posts a full redraw, so every visible row shows or hides
     * its rbDel checkbox.
     */
    fun deleteSelect(b: Boolean) {
        deleteSelect = b
        handler.post { notifyDataSetChanged() }
    }
    /**
     * Targets ticked through rbDel; it is filled by the checkbox listener set in onBindViewHolder
     * and consumed by deleteBatch.
     */
    private var selectedTargets = mutableListOf<Target>()
    /**
     * Replaces the selection with either every item in data or nothing, then redraws so each
     * checkbox picks up the new state.
     */
    fun selectAll(check: Boolean) {
        selectedTargets.clear()
        if (check) {
            selectedTargets.addAll(data)
        }
        handler.post { notifyDataSetChanged() }
    }

    /**
     * Asks for confirmation before deleting everything in selectedTargets. The message and button
     * text follow the first selected target, and the dialog opens only when that target is not a
     * group. Nothing runs unless the current network says the user is admin. If the first target
     * is a device and the mesh is not connected, only a toast appears.
     */
    fun BatchDelete() {
        if (selectedTargets.size != 0) {
            val target = selectedTargets[0]
            if (!target.isGroup) {
                val builder = AlertDialog.Builder(ctx)
                        .setNegativeButton(android.R.string.cancel, { dialog, _ -> dialog.dismiss() })
                builder.setMessage(
                        when {
                            target.isGroup -> R.string.sure_to_delete_group
                            target.isDevice -> R.string.sure_to_delete_device
                            target.isScene -> R.string.sure_to_delete_scene
                            else -> R.string.sure_to_delete_room
                        }
                ).setPositiveButton(if (target.isGroup) R.string.disband_group else R.string.delete)
                { dialog, _ ->
                    dialog.dismiss()
                    if (SdkUtil.isAdmin(manager.currNetInfo)) {
                        if (target.isDevice && !Global.meshConn) {
                            UiUtils.showToast(R.string.wait_for_bluetooth, false)
                        } else {
                            deleteBatch()
                        }
                    }
                }
                        .show()
            }
        }
    }

    /**
     * Deletes the selected targets one at a time on a worker thread. The loop flag is a gate: a
     * new SdkUtil.delete starts only after the previous onBool set it back to true. Every pass
     * then sleeps 500 ms and polls again. A failed delete still advances i, so one failure does
     * not stop the rest. The loop also ends early once admin rights are gone. Afterwards the
     * selection is cleared, listeners get BatchDeleteModeMessage(false) and select mode is left.
     */
    private fun deleteBatch() {
        UiUtils.runOnSubThread {
            var i = 0
            var loop = true
            while (i < selectedTargets.size && SdkUtil.isAdmin(manager.currNetInfo)) {
                if (loop) {
                    loop = false
                    val target = selectedTargets[i]
                    // A device cannot be removed without the mesh link, so it is skipped with a
                    // toast and the gate reopens at once.
                    if (target.isDevice && !Global.meshConn) {
                        UiUtils.showToast(R.string.wait_for_bluetooth, false)
                        i++
                        loop = true
                    } else {
                        SdkUtil.delete(ctx, target, true, object : OnBoolean {
                            override fun onBool(ok: Boolean) {
                                // Each result reopens the gate and moves to the next index; only
                                // success also drops the target from data and posts a redraw.
                                loop = if (ok) {
                                    data.remove(target)
                                    handler.post { notifyDataSetChanged() }
                                    i++
                                    true
                                } else {
                                    i++
                                    true
                                }
                            }

                        })
                    }
                }

                Thread.sleep(500)
            }
            selectedTargets.clear()
            EventBus.getDefault().post(BatchDeleteModeMessage(false))
            deleteSelect(false)
        }

    }
    /**
     * Turns a two-character hex string into 0..255 from the high digit times 16 plus the low
     * digit; for example "a3" gives 10*16+3 = 163. Only lowercase letters are matched, so "A3"
     * reaches toInt() on "A" and throws NumberFormatException. An empty string makes substring(0,
     * 1) throw.
     */
    fun hexToInt(x: String): Int {
        val x1 = x.substring(0, 1)
        val x2 = x.substring(1)
        var total = 0
        when (x1) {
            "a" -> total += 10 * 16
            "b" -> total += 11 * 16
            "c" -> total += 12 * 16
            "d" -> total += 13 * 16
            "e" -> total += 14 * 16
            "f" -> total += 15 * 16
            else -> total += x1.toInt() * 16
        }
        when (x2) {
            "a" -> total += 10
            "b" -> total += 11
            "c" -> total += 12
            "d" -> total += 13
            "e" -> total += 14
            "f" -> total += 15
            else -> total += x2.toInt()
        }
        return total
    }
    /**
     * Bit buffer shared by every bind; each bind clears it first.
     */
    private var open = intArrayOf(0, 0, 1, 0, 1, 1, 0, 1)
    /**
     * Binds one row. It tags the holder, draws the on/off state from order1_3, and sets
     * type-specific visibility and listeners for device, group or scene. It then installs the
     * shared click, checkbox and long-press handlers. All listeners capture this call's target and
     * position, so they are replaced on each rebind of a recycled holder.
     */
    override fun onBindViewHolder(holder: MeshTargetHolder, position: Int) {
        val tag = counter++
        holder.itemView.tag = tag

        val target = data[position]
        holder.tvName.text = target.name()
        if (deleteSelect) {
            holder.rbDel.visibility = View.VISIBLE
        } else {
            holder.rbDel.visibility = View.GONE
        }

        // Only devices and groups carry a switch state; the result ends up in itemView.isSelected,
        // which the device branch below reads to pick its label and colours.
        if (target.type == Target.TYPE_DEVICE || target.type == Target.TYPE_GROUP) { //更新开关的选中状态
                Log.e("tar","----" + target.order1_3[1])
            if(target.lightType() == 0x7806) {
                // switch bits are taken from the second byte of order1_3
                val b = hexToInt(Hex.encodeHexStr(target.order1_3).substring(2, 4))
                // Integer.toBinaryString drops leading zeros, so result has as many slots as b has
                // significant bits: 1 for b=0, 8 for b>=128.
                val result = IntArray(Integer.toBinaryString(b).trim().length)
                var i = 0
                while (i < result.size) {
                    result[i] = 0
                    i++
                }
                i = 0
                // Copies the bits most-significant first into result; for example b=163 gives
                // "10100011" and result {1,0,1,0,0,0,1,1}.
                if (0 <= Integer.toBinaryString(b).trim().length - 1) {
                    while (true) {
                        if (Integer.toBinaryString(b).trim()[i] == '1') {
                            result[i] = 1
                        } else {
                            result[i] = 0
                        }
                        Log.i("----", "var: i_____________" + result[i])
                        if (i == Integer.toBinaryString(b).trim().length - 1) break
                        i++
                    }
                }
                open.fill(0)
                // Right-aligns result into the 8-slot open buffer so open[0] is always bit 7 of
                // the byte. For example b=112 is "1110000" (7 bits), which is copied to open[1..7]
                // and leaves open[0]=0. When result has 3 bits or fewer (b<8), no branch matches
                // and open stays all zero.
                when (8 - result.size) {
                    0 -> {
                        System.arraycopy(result, 0, open, 0, 8)
                    }
                    1 -> {
                        System.arraycopy(result, 0, open, 1, 7)
                    }
                    2 -> {
                        System.arraycopy(result, 0, open, 2, 6)
                    }
                    3 -> {
                        System.arraycopy(result, 0, open, 3, 5)
                    }
                    4 -> {
                        System.arraycopy(result, 0, open, 4, 4)
                    }
                }

                // On exactly when the byte's top bit is set, i.e. b>=128: 163 reads as on and 112
                // as off, the two values the group toggle writes for this light type.
                var isStatus = open[0] == 1
                holder.itemView.isSelected = isStatus
                holder.ivSwitch.isSelected = isStatus
            }else {
                // Other light types count as on only for the five listed byte values of
                // order1_3[1]; any other value, 0 included, shows off.
                val isOpen = target.order1_3[1] == 1.toByte() || target.order1_3[1] == 49.toByte() ||
                    target.order1_3[1] == 33.toByte() || target.order1_3[1] == 17.toByte() || target.order1_3[1] == 163.toByte()
                holder.itemView.isSelected = isOpen
        }
        }
        when (target.type) {
            Target.TYPE_DEVICE -> {
                // The icon is chosen by the device's light type, with every unlisted type getting
                // the default icon.
                if (target.lightType() == 0x7806 ) {
                    holder.ivIcon.setImageResource(R.drawable.eqt_xc_icon)
                }else if(target.lightType() == 0x7805){
                    holder.ivIcon.setImageResource(R.drawable.eqt_mini_icon)
                }else {

                    holder.ivIcon.setImageResource(R.drawable.eqt_hyd_icon)
                }
                holder.llOnOff.visibility = View.GONE
                holder.tvExtra.visibility = View.GONE
                holder.tvExecute.visibility = View.GONE
                holder.ivSwitch.visibility = View.VISIBLE
                holder.llSwitchStatus.visibility = View.VISIBLE
                holder.tvExtra.setText(when (holder.itemView.isSelected) {
                    true -> R.string.power_on
                    false -> R.string.power_off
                })
                // The on/off badge follows the state decoded above; the same three settings are
                // repeated in the switch listener so a tap updates the row without a rebind.
                if (holder.itemView.isSelected){
                    holder.tvSwitch.setText(R.string.device_open)
                    holder.tvSwitch.setTextColor(Color.parseColor("#FF2825"))
                    holder.tvSwitch.setBackgroundResource(R.drawable.open_txt_dev)
                }else {
                    holder.tvSwitch.setText(R.string.device_close)
                    holder.tvSwitch.setTextColor(Color.parseColor("#a1a1a1"))
                    holder.tvSwitch.setBackgroundResource(R.drawable.close_txt_dev)
                }

                holder.ivSwitch.setOnClickListener {
                    if (checkConn()) {
                        // The view's selected flag is the row's only copy of the switch state: it
                        // is flipped, then passed to perform and persisted through dao if one was
                        // given.
                        holder.itemView.isSelected = !holder.itemView.isSelected
                        if (holder.itemView.isSelected){
                            holder.tvSwitch.setText(R.string.device_open)
                            holder.tvSwitch.setTextColor(Color.parseColor("#FF2825"))
                            holder.tvSwitch.setBackgroundResource(R.drawable.open_txt_dev)
                        }else {
                            holder.tvSwitch.setText(R.string.device_close)
                            holder.tvSwitch.setTextColor(Color.parseColor("#a1a1a1"))
                            holder.tvSwitch.setBackgroundResource(R.drawable.close_txt_dev)
                        }
                        holder.tvExtra.setText(when (holder.itemView.isSelected) {
                            true -> R.string.power_on
                            false -> R.string.power_off
                        })
                        target.perform(holder.itemView.isSelected, target)
                        dao?.push(target)
                    }
                }
            }
            Target.TYPE_GROUP -> {
                holder.ivIcon.setImageResource(R.drawable.group_group_img_sel)
                holder.llOnOff.visibility = View.VISIBLE
                holder.tvExtra.visibility = View.GONE
                holder.ivSwitch.visibility = View.GONE
                holder.tvExecute.visibility = View.GONE
                holder.llSwitchStatus.visibility = View.GONE
                // Toggling a group flips the row state, tells Bus listeners, swaps the icon and
                // writes the new on/off byte into order1_3[1]. With lightType 0x7806 that is 163
                // or 112, which the decoding above reads back as on or off; other types get 1 or
                // 0. The command is sent with the group's first member device, after its stored
                // order is loaded through OrderDao, as the template. A group with no devices only
                // shows a toast.
                val groupClick = View.OnClickListener {
                    if (checkConn()) {
                        holder.itemView.isSelected = !holder.itemView.isSelected
                        val on = holder.itemView.isSelected
                        Bus.notifyGroupOnOff(target.subject as NetworkConfig.Group, on)
                        if (holder.itemView.isSelected){
                            holder.ivIcon.setImageResource(R.drawable.group_group_img_sel)
                        }else {
                            holder.ivIcon.setImageResource(R.drawable.group_group_img_nor)
                        }
                        when (target.lightType()) {
                            0x7806 -> target.order1_3[1] = if (on) 163.toByte() else 112.toByte()
                            else ->  target.order1_3[1] = if (on) 1.toByte() else 0.toByte()
                        }
                        Log.e("8888888","-----------${target.lightType()}")
                        val groupDevice = manager.getDevicesInGroup(target.shortId())
                        if (groupDevice.size == 0) {
                            UiUtils.showToast(ctx.getString(R.string.group_no_the_device_please_go_to_add_device), false)
                        } else {
                            val t = Target(groupDevice[0])
                            OrderDao().get(t)
                            target.perform(on, t)
                        }
                        dao?.push(target)
                    }
                }
                holder.tvOff.setOnClickListener(groupClick)
                //get the group item count
                UiUtils.runOnSubThread {
                    val size = manager.getDevicesInGroup(target.shortId()).size
                    handler.post {
                        if (!clear && holder.itemView.tag is Int && holder.itemView.tag == tag) {
                            holder.tvExtra.text = ctx.getString(R.string.total) + " $size " + ctx.getString(R.string._devices)
                        }
                    }
                }
            }
            // Scene rows hide the icon and switch controls and show only the execute button;
            // pressing it marks the scene executing and disables the button until the row leaves
            // executings.
            Target.TYPE_SCENE -> {
                holder.ivIcon.visibility = View.GONE
                holder.tvExtra.visibility = View.GONE
                holder.llOnOff.visibility = View.GONE
                holder.ivSwitch.visibility = View.GONE
                holder.llSwitchStatus.visibility = View.GONE
                holder.tvExecute.visibility = View.VISIBLE
                val contains = executings.contains(target)
                holder.tvExecute.isEnabled = !contains
                holder.tvExecute.setText(if (contains) R.string.executing else R.string.execute)
                holder.tvExecute.setOnClickListener {
                    holder.tvExecute.setText(ctx.getString(R.string.executing))
                    holder.tvExecute.isEnabled = false
                    executings.add(target)
                }
            }

        }
        // A row tap needs the mesh link. A device opens its control screen through
        // jumpControllerGui. A group picks the screen by the light type of its first member
        // device, but passes the group's own name, uniId, order bytes, light type and target type
        // as extras.
        holder.itemView.setOnClickListener {
            if (!Global.meshConn) {
                UiUtils.showToast(R.string.wait_for_bluetooth, false)
            } else {
                if (target.type == Target.TYPE_DEVICE || target.type == Target.TYPE_GROUP) {
                    if (target.type == Target.TYPE_DEVICE) {
                        jumpControllerGui(target)
                    } else {
                        val groupDevice = manager.getDevicesInGroup(target.shortId())
                        if (groupDevice.size == 0) {
                            UiUtils.showToast(ctx.getString(R.string.group_no_the_device_please_go_to_add_device), false)
                        } else {
                            val t = Target(groupDevice[0])
                            OrderDao().get(t)
                            if (t.lightType() == 0x7806) {
                                Log.e("0x7806","0x7806")
                                var intent = Intent(ctx, ControlPD::class.java)
                                intent.putExtra("name",target.name())
                                intent.putExtra("uniId",target.uniId().toString())
                                intent.putExtra("order1_3",target.order1_3)
                                intent.putExtra("order4_8",target.order4_8)
                                intent.putExtra("type",target.lightType())
                                intent.putExtra("targetType",target.type)
                                ctx.startActivity(intent)
                            }else {
                                if (t.lightType() == Target.TRIPLE || t.lightType() == Target.DOUBLE) {
                                    Log.e("0x7803","0x7803")
                                    var intent = Intent(ctx, Control::class.java)
                                    intent.putExtra("name",target.name())
                                    intent.putExtra("uniId",target.uniId().toString())
                                    intent.putExtra("order1_3",target.order1_3)
                                    intent.putExtra("order4_8",target.order4_8)
                                    intent.putExtra("type",target.lightType())
                                    intent.putExtra("targetType",target.type)
                                    ctx.startActivity(intent)
                                }else {
                                    Log.e("0x7805","0x7805")
                                    var intent = Intent(ctx, ControlXMQ::class.java)
                                    intent.putExtra("name",target.name())
                                    intent.putExtra("uniId",target.uniId().toString())
                                    intent.putExtra("order1_3",target.order1_3)
                                    intent.putExtra("order4_8",target.order4_8)
                                    intent.putExtra("type",target.lightType())
                                    intent.putExtra("targetType",target.type)
                                    ctx.startActivity(intent)
                                }
                            }

                        }
                    }
                }
            }
        }
        // Keeps selectedTargets in step with the checkbox, and the contains check prevents
        // duplicate entries.
        val onCheckedChange: CompoundButton.OnCheckedChangeListener =
                CompoundButton.OnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        if (!selectedTargets.contains(target)) selectedTargets.add(target)
                    } else selectedTargets.remove(target)
                }


        // The new listener is installed before isChecked is set. The programmatic check therefore
        // runs this row's listener, which is a no-op because it agrees with selectedTargets,
        // instead of a recycled holder's old listener, which would add or remove the previous
        // target.
        holder.rbDel.setOnCheckedChangeListener(onCheckedChange)
        holder.rbDel.isChecked = selectedTargets.contains(target)
        // Long press opens the bottom sheet of per-item actions; returning true consumes the
        // event, so the normal click handler does not also fire.
        holder.itemView.setOnLongClickListener {
            UiUtils.showBottomDialog(ctx, R.layout.dialog_mesh_more) { dialog, window ->
                val tvEditName: TextView = window.findViewById(R.id.tv_edit_name)
                val tvDelete: TextView = window.findViewById(R.id.tv_delete)
                val tvBatchDelete: TextView = window.findViewById(R.id.tv_batch_delete)
                val tvEdit: TextView = window.findViewById(R.id.tv_edit)
                val tvCancel: TextView = window.findViewById(R.id.tv_cancel)
                val lineThree: View = window.findViewById(R.id.line_three)
                val lineFive: View = window.findViewById(R.id.line_five)
                tvCancel.setOnClickListener {
                    dialog.dismiss()
                }
                // Renaming is allowed only for admins and rejects empty input; the view is
                // refreshed with notifyItemChanged at the position captured when this row was
                // bound.
                tvEditName.setOnClickListener {
                    if (SdkUtil.isAdmin(manager.currNetInfo)) {
                        dialog.dismiss()
                        val d = AlertDialog.Builder(ctx).setView(R.layout.dialog_edit).create()
                        d.setOnShowListener {
                            val w = d.window
                            val tv: TextView = w.findViewById(R.id.tv_title)
                            val et: EditText = w.findViewById(R.id.et)
                            UiUtils.showKeyBoard(et)
                            w.findViewById<View>(R.id.tv_cancel).setOnClickListener {
                                d.dismiss()
                            }
                            w.findViewById<View>(R.id.tv_ok).setOnClickListener {
                                val newName = et.text.toString()
                                if (TextUtils.isEmpty(newName)) {
                                    UiUtils.showToast(R.string.input_empty, false)
                                } else {
                                    d.dismiss()
                                    manager.rename(target.subject, newName)
                                    notifyItemChanged(position)
                                    UiUtils.showToast(R.string.operation_success, false)
                                }
                            }
                        }
                        d.show()
                    }
                }
                tvDelete.setText(when (target.type) {
                    Target.TYPE_DEVICE -> R.string.delete_device
                    Target.TYPE_GROUP -> R.string.disband_group
                    Target.TYPE_SCENE -> R.string.delete_scene
                    else -> R.string.delete_room
                })
                // Single delete reuses the confirmation texts of batch delete but calls
                // SdkUtil.delete with false. The item leaves data only when the callback reports
                // success, and a device delete needs the mesh link.
                tvDelete.setOnClickListener {
                    val builder = AlertDialog.Builder(ctx)
                            .setNegativeButton(android.R.string.cancel, { dialog, _ -> dialog.dismiss() })
                    builder.setMessage(
                            when {
                                target.isGroup -> R.string.sure_to_delete_group
                                target.isDevice -> R.string.sure_to_delete_device
                                target.isScene -> R.string.sure_to_delete_scene
                                else -> R.string.sure_to_delete_room
                            }
                    )
                            .setPositiveButton(if (target.isGroup) R.string.disband_group else R.string.delete)
                            { dialogDel, _ ->
                                dialogDel.dismiss()
                                if (SdkUtil.isAdmin(manager.currNetInfo)) {
                                    dialog.dismiss()
                                    if (target.isDevice && !Global.meshConn) {
                                        UiUtils.showToast(R.string.wait_for_bluetooth, false)
                                    } else {
                                        SdkUtil.delete(ctx, target, false, object : OnBoolean {
                                            override fun onBool(ok: Boolean) {
                                                if (ok) {
                                                    data.remove(target)
                                                    handler.post { notifyDataSetChanged() }
                                                }
                                            }
                                        })
                                    }
                                }
                            }
                            .show()

                }
                tvBatchDelete.setOnClickListener {
                    // Enters batch mode with an empty selection; BatchDeleteModeMessage(true) tells listeners,
                    // and deleteBatch later posts BatchDeleteModeMessage(false).
                    deleteSelect = true
                    EventBus.getDefault().post(BatchDeleteModeMessage(true))
                    dialog.dismiss()
                    selectedTargets.clear()
                    handler.post { notifyDataSetChanged() }
                }
                // The edit entry and its divider are hidden for devices and for the GROUP_ALL
                // group, so only ordinary groups and scenes can be edited.
                tvEdit.visibility = if ((target.isDevice) || (target.shortId() == Global.GROUP_ALL)) View.GONE else View.VISIBLE
                lineThree.visibility = if ((target.isDevice) || (target.shortId() == Global.GROUP_ALL)) View.GONE else View.VISIBLE
                if (target.isDevice) tvBatchDelete.visibility = View.VISIBLE //单个设备才展示批量删除
                if (target.isDevice) lineFive.visibility = View.VISIBLE
                // Opens EditGroup or EditScene with the target's ids and dev_type; other target
                // kinds do nothing here.
                tvEdit.setOnClickListener {
                    if (SdkUtil.isAdmin(manager.currNetInfo)) {
                        dialog.dismiss()
                        if (target.isGroup || target.isScene) {
                            val intent = Intent(ctx, if (target.isGroup) EditGroup::class.java else EditScene::class.java)
                            intent.putExtra("uniId", target.uniId().toString())
                            intent.putExtra("shortId", target.shortId())
                            intent.putExtra("dev_type", dev_type)
                            ctx.startActivity(intent)
                        }
                    }
                }
            }
            true
        }
    }

    /**
     * Starts one of three control activities by light type: 0x7806 goes to ControlPD, TRIPLE or
     * DOUBLE to Control, and everything else to ControlXMQ. Each gets the same six extras: name,
     * uniId, order1_3, order4_8, light type and target type.
     */
    private fun jumpControllerGui(target: Target) {
        if (target.lightType() == 0x7806) {
            Log.e("0x7806", Hex.encodeHexStr(target.order1_3) + Hex.encodeHexStr(target.order4_8))
            var intent = Intent(ctx, ControlPD::class.java)
            intent.putExtra("name",target.name())
            intent.putExtra("uniId",target.uniId().toString())
            intent.putExtra("order1_3",target.order1_3)
            intent.putExtra("order4_8",target.order4_8)
            intent.putExtra("type",target.lightType())
            intent.putExtra("targetType",target.type)
            ctx.startActivity(intent)
        }else if (target.lightType() == Target.TRIPLE || target.lightType() == Target.DOUBLE) {
            var intent = Intent(ctx, Control::class.java)
            intent.putExtra("name",target.name())
            intent.putExtra("uniId",target.uniId().toString())
            intent.putExtra("order1_3",target.order1_3)
            intent.putExtra("order4_8",target.order4_8)
            intent.putExtra("type",target.lightType())
            intent.putExtra("targetType",target.type)
            ctx.startActivity(intent)
        }else {
            var intent = Intent(ctx, ControlXMQ::class.java)
            intent.putExtra("name",target.name())
            intent.putExtra("uniId",target.uniId().toString())
            intent.putExtra("order1_3",target.order1_3)
            intent.putExtra("order4_8",target.order4_8)
            intent.putExtra("type",target.lightType())
            intent.putExtra("targetType",target.type)
            ctx.startActivity(intent)
        }
    }

    /**
     * Gate for commands that need the mesh link: shows the wait-for-bluetooth toast and returns
     * false when Global.meshConn is off.
     */
    private fun checkConn(): Boolean {
        if (!Global.meshConn) {
            UiUtils.showToast(R.string.wait_for_bluetooth, false)
            return false
        }
        return true
    }

    /**
     * Inflates with attachToRoot false, since RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int) =
            MeshTargetHolder(LayoutInflater.from(ctx).inflate(R.layout.item_mesh_target, parent, false))

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Id for stable ids, derived by the Target from the default id (RecyclerView.NO_ID), so rows
     * keep identity across full refreshes.
     */
    override fun getItemId(position: Int): Long {
        return data[position].longHashCode(super.getItemId(position))
    }
}
