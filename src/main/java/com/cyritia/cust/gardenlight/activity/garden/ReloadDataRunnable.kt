/*
 * Rebuilds the adapter's group list from a map of network lists plus an optional own list, then
 * tells the adapter to redraw.
 */
package com.cyritia.cust.gardenlight.activity.garden

import com.oe.luckysdk.framework.Manager

class ReloadDataRunnable(private val adapter: Network.NetworkListAdapter, private val netMap: HashMap<*, MutableList<Manager.NetworkInfo>>,
                         private val own: MutableList<Manager.NetworkInfo>?) : Runnable {

	override fun run() {
		adapter.networks.clear()
		adapter.networks.addAll(netMap.values)
		// The own list, when present, always goes last, after the map's groups in HashMap
		// iteration order.
		if (own != null) adapter.networks.add(own)
		adapter.notifyDataSetChanged()
	}
}
