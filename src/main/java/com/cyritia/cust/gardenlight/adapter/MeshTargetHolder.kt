/*
 * Holds the views of one mesh target row: its icon, name, on/off group, delete checkbox, extra and
 * execute labels, and switch status views. An adapter can then reach them on each bind without
 * searching the view tree again.
 */
package com.cyritia.cust.gardenlight.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyritia.cust.gardenlight.R

class MeshTargetHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val ivIcon: ImageView = itemView.findViewById<View>(R.id.iv_icon) as ImageView
    val ivSwitch: ImageView = itemView.findViewById<View>(R.id.iv_switch) as ImageView
    val tvName: TextView = itemView.findViewById<View>(R.id.tv_name) as TextView
    val llOnOff: LinearLayout = itemView.findViewById<View>(R.id.ll_on_off) as LinearLayout
    /**
     * A CheckBox found under the id rb_detele. Like every field here, the cast runs once at
     * construction and fails there if the layout holds another view type.
     */
    val rbDel: CheckBox = itemView.findViewById<View>(R.id.rb_detele) as CheckBox
    val tvOff: TextView = itemView.findViewById<View>(R.id.tv_off) as TextView
    val tvExtra: TextView = itemView.findViewById<View>(R.id.tv_extra) as TextView
    val tvExecute: TextView = itemView.findViewById<View>(R.id.tv_execute) as TextView
    val rlControl: RelativeLayout = itemView.findViewById<View>(R.id.rl_control) as RelativeLayout
    val tvSwitch: TextView = itemView.findViewById<View>(R.id.tv_switch) as TextView
    val ivSwitchStatus: ImageView = itemView.findViewById<View>(R.id.iv_switch_status) as ImageView
    val llSwitchStatus: LinearLayout = itemView.findViewById<View>(R.id.ll_switch_status) as LinearLayout
}
