/*
 * Stateless Runnable singleton whose run does nothing, for callers that require a Runnable.
 */
package com.cyritia.cust.gardenlight.activity.garden

object AdapterNoOpRunnable : Runnable {
	override fun run() {
		/** No-op. */
	}
}
