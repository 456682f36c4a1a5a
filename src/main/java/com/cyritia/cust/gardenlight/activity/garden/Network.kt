package com.cyritia.cust.gardenlight.activity.garden

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import com.oe.luckysdk.framework.CBS
import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.utils.SdkUtil
import com.cyritia.cust.gardenlight.utils.UiUtils

/**
 * The user's mesh networks, grouped by account: other accounts' first, the own account's last.
 * A row's edit control opens the edit sheet; create asks a name for a new network.
 */
class Network : MeshActivity() {

    val manager: Manager = Manager.inst()

    val TAG = "Network"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network)
        val list = findViewById<ExpandableListView>(R.id.elv_network)
        val adapter = NetworkListAdapter(this)
        list.setAdapter(adapter)
        // Every group stays open, so each network shows without a tap on its account.
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                for (i in 0 until adapter.groupCount) list.expandGroup(i)
            }
        })
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_create).setOnClickListener {
            val dialog = AlertDialog.Builder(this).setView(R.layout.dialog_network_name).create()
            dialog.setOnShowListener(NetworkNameDialogShowListener(dialog))
            dialog.setOnDismissListener { adapter.reloadData(false) }
            dialog.show()
        }
        adapter.reloadData(true)
    }

    class NetworkListAdapter(val network: Network) : BaseExpandableListAdapter() {

        val networks: MutableList<MutableList<Manager.NetworkInfo>> = ArrayList()

        override fun getGroupCount() = networks.size

        override fun getChildrenCount(groupPosition: Int) = networks[groupPosition].size

        override fun getGroup(groupPosition: Int): Any = networks[groupPosition]

        override fun getChild(groupPosition: Int, childPosition: Int): Any = networks[groupPosition][childPosition]

        override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

        override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

        override fun hasStableIds() = false

        override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(network)
                    .inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
            val account = networks[groupPosition].firstOrNull()?.account ?: ""
            (view as TextView).text = if (account.isEmpty()) network.getString(R.string.not_login) else account
            return view
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(network).inflate(R.layout.item_network, parent, false)
            val net = networks[groupPosition][childPosition]
            (view.findViewById<View>(R.id.tv_name) as TextView).text = net.network
            view.findViewById<View>(R.id.tv_edit).setOnClickListener(EditNetworkClickListener(this, groupPosition, net))
            return view
        }

        fun editNetwork(groupPosition: Int, net: Manager.NetworkInfo) {
            UiUtils.showBottomDialog(network, R.layout.dialog_edit_network, EditNetworkDialogCreate(this, net, groupPosition))
        }

        /**
         * Downloads net into the local store; with switchTo it then becomes the current network
         * through SdkUtil, so the last-network preference and the device lists follow.
         */
        fun download(net: Manager.NetworkInfo, switchTo: Boolean) {
            val dlg = ProgressDialog(network)
            dlg.setMessage(network.getString(R.string.synchronizing_network))
            dlg.setCancelable(false)
            dlg.show()
            network.manager.downloadNetwork(net.account, net.password, net.network, false) { code, reason ->
                network.postViewTask {
                    dlg.dismiss()
                    val ok = code == 0 && (!switchTo || SdkUtil.switchNetwork(net.account, net.network))
                    if (!ok) Log.w(network.TAG, "Download network failed: { code: $code, reason: $reason}.")
                    UiUtils.showToast(if (ok) R.string.operation_success else R.string.failed, true)
                    reloadData(true)
                }
            }
        }

        fun showQr(token: String) {
            UiUtils.showBottomDialog(network, R.layout.dialog_network_qr, QrDialogCreate(token))
        }

        /**
         * Groups the local networks by account and posts them to the list; when remote, the
         * account's networks in the cloud that are not local join its own group first.
         */
        fun reloadData(remote: Boolean) {
            val account = network.manager.account
            val netMap = HashMap<String, MutableList<Manager.NetworkInfo>>()
            val own = ArrayList<Manager.NetworkInfo>()
            for (info in network.manager.localNetworkList) {
                if (info.account == account) own.add(info) else netMap.getOrPut(info.account) { ArrayList() }.add(info)
            }
            if (!remote) {
                network.postViewTask(ReloadDataRunnable(this, netMap, own.takeIf { it.isNotEmpty() }))
                return
            }
            network.manager.getNetworkList(account, network.manager.passwordSig) { code, _, remoteList ->
                if (code == 0) remoteList.filter { r -> own.none { it.network == r.network } }.forEach { own.add(it) }
                network.postViewTask(ReloadDataRunnable(this, netMap, own.takeIf { it.isNotEmpty() }))
            }
        }
    }
}

/**
 * Renames the sheet's network, for its own account only.
 */
class ModifyNameClickListener(private val owner: EditNetworkDialogCreate, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        if (!SdkUtil.isAdmin(owner.net)) return
        val adapter = owner.adapter
        val edit = EditText(adapter.network)
        edit.setText(owner.net.network)
        AlertDialog.Builder(adapter.network)
                .setTitle(R.string.lay_rename)
                .setView(edit)
                .setNegativeButton(android.R.string.cancel, DismissClickListener)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val ok = adapter.network.manager.setNetworkName(owner.net.account, owner.net.network, edit.text.toString().trim())
                    UiUtils.showToast(if (ok) R.string.operation_success else R.string.operation_failed, true)
                    adapter.reloadData(false)
                    adapter.network.manager.save()
                }
                .show()
    }
}

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/**
 * Ends the remote part of deleting a local network. The local copy is gone already, and a network
 * never uploaded has no remote copy, so the delete counts as done either way.
 */
class DeleteRemoteCallback(private val owner: EditNetworkDialogCreate) : CBS.ProcCB {
    override fun Ret(procCode: Int, reason: String?) {
        Log.i(owner.adapter.network.TAG, "Remote delete: { code: $procCode, reason: $reason}.")
        UiUtils.showToast(R.string.delete_success, true)
        owner.adapter.network.postViewTask { owner.adapter.reloadData(true) }
    }
}

class DeleteRemoteProgressCallback(private val owner: EditNetworkDialogCreate, private val dlg: ProgressDialog) : CBS.ProcCB {
    override fun Ret(procCode: Int, reason: String?) {
        UiUtils.showToast(if (procCode == 0) R.string.delete_success else R.string.delete_failed, true)
        owner.adapter.network.postViewTask {
            dlg.dismiss()
            owner.adapter.reloadData(true)
        }
    }
}
