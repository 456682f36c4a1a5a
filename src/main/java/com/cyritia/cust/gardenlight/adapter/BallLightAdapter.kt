/*
 * Shows each device in the manager's list as a row with its name, power state and connection
 * state, and turns taps into device actions. Binding reads manager.devices by position and sets
 * the row's selected flag from the light's on value. A tap on the power icon flips that flag and
 * asks the manager to switch the light. A tap on the row opens BallControl with the position. A
 * long press asks to confirm connect or disconnect, then redraws the row. Power and row taps only
 * act when the light is connected; otherwise they show a toast naming its state.
 */
package com.cyritia.cust.gardenlight.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.ball.BallControl
import com.cyritia.cust.gardenlight.entity.BallLight
import com.cyritia.cust.gardenlight.manager.BleDeviceManager
import com.cyritia.cust.gardenlight.utils.UiUtils

/**
 * ctx is used to inflate rows and to open screens and dialogs; the manager owns the device list
 * the rows are drawn from.
 */
class BallLightAdapter(private var ctx: Activity, private val manager: BleDeviceManager) : RecyclerView.Adapter<BallHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BallHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        return BallHolder(LayoutInflater.from(ctx).inflate(R.layout.item_ball_light, parent, false))
    }

    override fun onBindViewHolder(holder: BallHolder, position: Int) {
        // The same list backs getItemCount.
        val light = manager.devices[position]
        // The selected flag carries the on state: it picks the label below, and the power icon
        // flips it.
        holder.itemView.isSelected = light.on
        if (holder.itemView.isSelected) {
            holder.tvOn.setText(R.string.device_open)
            holder.tvOn.setTextColor(Color.parseColor("#FF2825"))
            holder.tvOn.setBackgroundResource(R.drawable.open_txt_dev)
        } else {
            holder.tvOn.setText(R.string.device_close)
            holder.tvOn.setTextColor(Color.parseColor("#a1a1a1"))
            holder.tvOn.setBackgroundResource(R.drawable.close_txt_dev)
        }
        holder.tvName.text = light.name
        if (light.state == BallLight.connected) {
            holder.tvState.setText(R.string.connected)
            holder.tvState.setTextColor(Color.parseColor("#FF2825"))
            holder.tvState.setBackgroundResource(R.drawable.open_txt_dev)
        } else if (light.state == BallLight.disconnected) {
            holder.tvState.setText(R.string.disconnected)
            holder.tvState.setTextColor(Color.parseColor("#a1a1a1"))
            holder.tvState.setBackgroundResource(R.drawable.close_txt_dev)
        } else {
            holder.tvState.setText(R.string.connecting)
            holder.tvState.setTextColor(Color.parseColor("#a1a1a1"))
            holder.tvState.setBackgroundResource(R.drawable.close_txt_dev)
        }
        holder.ivPower.setOnClickListener { v ->
            UiUtils.easyAnim(v)
            if (light.state != BallLight.connected) {
                // Disconnected gets its own message; every other non-connected state reads as
                // connecting.
                val resId = if (light.state == BallLight.disconnected)
                    R.string.disconnected
                else
                    R.string.connecting
                UiUtils.showToast(resId, false)
            } else {
                // Flip first so the manager gets the new value: a row that was on sends false.
                holder.itemView.isSelected = !holder.itemView.isSelected
                manager.switchOnOff(ctx, position, holder.itemView.isSelected)
                holder.tvOn.text = ctx.getString(if (light.on) R.string.power_on else R.string.power_off)
            }
        }
        holder.itemView.setOnClickListener {
            if (light.state != BallLight.connected) {
                val resId = if (light.state == BallLight.disconnected)
                    R.string.disconnected
                else
                    R.string.connecting
                UiUtils.showToast(resId, false)
            } else {
                val intent = Intent(ctx, BallControl::class.java)
                // The position doubles as the light's index in manager.devices.
                intent.putExtra("index", position)
                ctx.startActivity(intent)
            }
        }
        holder.itemView.setOnLongClickListener {
            // A light that is still connecting falls to the disconnect branch as well.
            if (light.state == BallLight.disconnected) {
                AlertDialog.Builder(ctx)
                        .setMessage(R.string.sure_to_connect)
                        .setNegativeButton(android.R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
                        .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            manager.connect(light)
                            // Redraw only this row so its state label follows the manager's
                            // change.
                            this@BallLightAdapter.notifyItemChanged(position)
                        }
                        .show()
            } else {
                AlertDialog.Builder(ctx)
                        .setMessage(R.string.sure_to_disconnect)
                        .setNegativeButton(android.R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
                        .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            manager.disconnect(light)
                            this@BallLightAdapter.notifyItemChanged(position)
                        }
                        .show()
            }
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            true
        }
    }

    override fun getItemCount(): Int {
        return manager.devices.size
    }

}
