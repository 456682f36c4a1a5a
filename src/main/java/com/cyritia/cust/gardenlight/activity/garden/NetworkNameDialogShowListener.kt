/*
 * Wires up a create-network dialog once it is shown, setting its title tip and binding its cancel
 * and confirm buttons. Confirm validates the typed name and asks the SDK manager to create the
 * network.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.utils.UiUtils

class NetworkNameDialogShowListener(private val dialog: AlertDialog) : DialogInterface.OnShowListener {
	override fun onShow(dl: DialogInterface?) {
		// The views exist only after the dialog is shown, which is why lookup happens in onShow.
		val window = (dl as AlertDialog).window!!
		val tips = window.findViewById<View>(R.id.tips) as TextView
		val edit = window.findViewById<View>(R.id.edit) as EditText
		val cancel = window.findViewById<View>(R.id.cancel) as TextView
		val confirm = window.findViewById<View>(R.id.confirm) as TextView
		tips.setText(R.string.create_network)

		cancel.setOnClickListener { dialog.dismiss() }
		confirm.setOnClickListener {
			// Trimmed, so a name made only of spaces counts as empty and the dialog stays open.
			val netName = edit.text.toString().trim()
			if (TextUtils.isEmpty(netName)) {
				UiUtils.showToast(R.string.input_empty, 0)
			} else {
				// The dialog closes after any creation attempt; a failure shows only a toast.
				val success = Manager.inst().createNetwork(netName)
				UiUtils.showToast(if (success) R.string.operation_success else R.string.operation_failed, 0)
				dialog.dismiss()
			}
		}
	}

}
