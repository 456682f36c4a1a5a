/*
 * Fills in a per-network action dialog offering use, sync, share, rename and delete entries for
 * one network record. Each handler dismisses the dialog and then works through the adapter's
 * network object, which serves as the Context and holds the SDK manager. Whether the network
 * exists locally is read once when the dialog is built and decides several branches. Results from
 * manager callbacks come back through toasts, posted view tasks and helper callback classes.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.app.Dialog
import android.app.ProgressDialog
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView

import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.utils.SdkUtil
import com.cyritia.cust.gardenlight.utils.UiUtils

class EditNetworkDialogCreate(internal val adapter: Network.NetworkListAdapter, internal val net: Manager.NetworkInfo, internal val group: Int) : UiUtils.OnDialogCreate {
	override fun onDialogCreate(dialog: Dialog, window: Window) {
		val use = window.findViewById<View>(R.id.`use`) as TextView
		val rlShare = window.findViewById<View>(R.id.rl_share) as RelativeLayout
		val rlSync = window.findViewById<View>(R.id.rl_sync) as RelativeLayout
		val rlName = window.findViewById<View>(R.id.rl_modify_name)
		val rlDelete = window.findViewById<View>(R.id.rl_delete)

		// Read only once, so every handler below uses the local state as it was when the dialog
		// opened.
		val existLocal = adapter.network.manager.existLocal(net.account, net.network)
		use.text = adapter.network.getString(if (existLocal) R.string.use_place else R.string.down_and_use)
		use.setOnClickListener {
			dialog.dismiss()
			// Local networks are switched to directly; others are downloaded first, with the flag
			// set to true.
			if (existLocal) {
				SdkUtil.switchNetwork(net.account, net.network)
			} else {
				adapter.download(net, true)
			}
		}
		// Shared by the share and sync entries. The tapped view passed in as "it" tells the two
		// apart inside the upload callback.
		val onClick = View.OnClickListener {
			dialog.dismiss()
			// Only the account that owns the network may upload it; any other account gets a
			// permission toast and nothing is sent.
			if (adapter.network.manager.account != net.account) {
				UiUtils.showToast(R.string.admin_permission_req, true)
			} else {
				val d = ProgressDialog(adapter.network)
				d.setMessage(adapter.network.getString(R.string.synchronizing_network))
				d.setCancelable(false)
				d.show()
				// The progress dialog cannot be cancelled, so it stays until the callback posts
				// its dismissal.
				adapter.network.manager.uploadNetwork(net.account, net.password, net.network) { code, reason, token ->
					adapter.network.postViewTask {
						d.dismiss()
					}
					if (code == 0) {
						Log.i(adapter.network.TAG, "Share network succeeded.")
						UiUtils.showToast(R.string.operation_success, true)
						// Only the share entry shows the QR code; sync just uploads
						if (it == rlShare) {
							adapter.network.postViewTask { adapter.showQr(token) }
						}
					} else {
						UiUtils.showToast(R.string.failed, true)
						Log.w(adapter.network.TAG, "Share network failed: { code: $code, reason: $reason}.")
					}
				}
			}
		}
		rlSync.setOnClickListener {
			// Sync uploads only when the network is local, the SDK reports admin, and it changed
			// after the last upload (for example lastChangeUtc 200 > lastUploadUtc 150). In every
			// other case it downloads with the flag set to false.
			if (existLocal && SdkUtil.isAdmin(net) && net.lastChangeUtc > net.lastUploadUtc) {
				onClick.onClick(it)
			} else {
				dialog.dismiss()
				adapter.download(net, false)
			}
		}
		rlShare.setOnClickListener(onClick)
		rlName.setOnClickListener(ModifyNameClickListener(this, dialog))
		rlDelete.setOnClickListener {
			dialog.dismiss()
			// A group must keep at least one network, so deleting the only entry (size 1) is
			// refused with a toast.
			if (adapter.networks.get(group).size == 1) {
				UiUtils.showToast(R.string.only_one_net, false)
			} else {
				AlertDialog.Builder(adapter.network)
						.setMessage(R.string.sure_to_delete_network)
						.setNegativeButton(android.R.string.cancel, DismissClickListener)
						.setPositiveButton(android.R.string.ok) { d, which ->
							d.dismiss()
							// The entry leaves the adapter's list before any SDK delete call,
							// regardless of how those calls turn out.
							adapter.networks.get(group).remove(net)
							// Local networks are deleted locally and then remotely. Remote-only
							// networks get a blocking progress dialog, which is handed to the
							// callback, followed by a data reload.
							if (existLocal) {
								adapter.network.manager.delLocalNetwork(net.account,
										net.password, net.network)
								adapter.network.manager.delRemoteNetwork(net.account,
										net.password, net.network, DeleteRemoteCallback(this))
							} else {
								val dlg = ProgressDialog(adapter.network)
								dlg.setMessage(adapter.network.getString(R.string.deleting))
								dlg.setCancelable(false)
								dlg.show()
								adapter.network.manager.delRemoteNetwork(net.account,
										net.password, net.network, DeleteRemoteProgressCallback(this, dlg))
								adapter.reloadData(false)
							}
							// Runs after either branch, right after the delete requests are
							// issued.
							adapter.network.manager.save()
						}
						.show()
			}
		}
	}

}
