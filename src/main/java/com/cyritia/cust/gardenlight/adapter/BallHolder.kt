/*
 * Caches the views of one ball-light list row so the adapter can set them on each bind without
 * searching the view tree again.
 */
package com.cyritia.cust.gardenlight.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyritia.cust.gardenlight.R

class BallHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each view is found by id and cast once, when the holder is built, so a missing or wrongly
     * typed view fails there.
     */
    val ivIcon: ImageView = itemView.findViewById<View>(R.id.iv_icon) as ImageView
    val tvName: TextView = itemView.findViewById<View>(R.id.tv_name) as TextView
    val tvState: TextView = itemView.findViewById<View>(R.id.tv_state) as TextView
    val tvOn: TextView = itemView.findViewById<View>(R.id.tv_on) as TextView
    val ivSpeaker: ImageView = itemView.findViewById<View>(R.id.iv_speaker) as ImageView
    val ivPower: ImageView = itemView.findViewById<View>(R.id.iv_power) as ImageView

}
