/*
 * Click listener that hands its stored group position and network record to the adapter's
 * editNetwork when the bound view is tapped.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.view.View

import com.oe.luckysdk.framework.Manager

class EditNetworkClickListener(private val adapter: Network.NetworkListAdapter, private val groupPosition: Int, private val net: Manager.NetworkInfo) : View.OnClickListener {
	override fun onClick(it: View) {
		adapter.editNetwork(this.groupPosition, this.net)
	}
}
