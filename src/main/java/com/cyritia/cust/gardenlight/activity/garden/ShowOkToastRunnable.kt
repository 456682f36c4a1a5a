/*
 * Runnable singleton that shows the system OK string as a toast.
 */
package com.cyritia.cust.gardenlight.activity.garden

import com.cyritia.cust.gardenlight.utils.UiUtils

object ShowOkToastRunnable : Runnable {
	override fun run() {
		UiUtils.showToast(android.R.string.ok, true)
	}
}
