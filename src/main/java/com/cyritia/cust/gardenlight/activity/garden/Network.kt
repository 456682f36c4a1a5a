package com.cyritia.cust.gardenlight.activity.garden

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import com.oe.luckysdk.framework.CBS
import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.utils.UiUtils

/**
 * The user's mesh networks, grouped by account: other accounts' first, the own account's last.
 * A row opens the edit sheet.
 */
class Network : MeshActivity() {

    val manager: Manager = Manager.inst()

    val TAG = "Network"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ExpandableListView(this)
        val adapter = NetworkListAdapter(this)
        list.setAdapter(adapter)
        setContentView(list)
        adapter.reloadData(false)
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
            (view as TextView).text = networks[groupPosition].firstOrNull()?.account ?: ""
            return view
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(network)
                    .inflate(android.R.layout.simple_list_item_1, parent, false)
            val net = networks[groupPosition][childPosition]
            (view as TextView).text = net.network
            view.setOnClickListener(EditNetworkClickListener(this, groupPosition, net))
            return view
        }

        fun editNetwork(groupPosition: Int, net: Manager.NetworkInfo) {
            UiUtils.showBottomDialog(network, R.layout.dialog_edit_network, EditNetworkDialogCreate(this, net, groupPosition))
        }

        fun down(net: Manager.NetworkInfo, switchTo: Boolean) {
            network.manager.downloadNetwork(net.account, net.password, net.network, switchTo) { code, _ ->
                UiUtils.showToast(if (code == 0) R.string.operation_success else R.string.failed, true)
                network.postViewTask { reloadData(false) }
            }
        }

        fun showQr(token: String) {
            UiUtils.showBottomDialog(network, R.layout.dialog_network_qr, QrDialogCreate(token))
        }

        /**
         * Groups the local networks by account and posts them to the list.
         */
        fun reloadData(remote: Boolean) {
            val account = network.manager.account
            val netMap = HashMap<String, MutableList<Manager.NetworkInfo>>()
            val own = ArrayList<Manager.NetworkInfo>()
            for (info in network.manager.localNetworkList) {
                if (info.account == account) own.add(info) else netMap.getOrPut(info.account) { ArrayList() }.add(info)
            }
            network.postViewTask(ReloadDataRunnable(this, netMap, own))
        }
    }
}

class ModifyNameClickListener(private val owner: EditNetworkDialogCreate, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}

object CancelDeleteListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

class DeleteRemoteCallback(private val owner: EditNetworkDialogCreate) : CBS.ProcCB {
    override fun Ret(procCode: Int, reason: String?) {
        UiUtils.showToast(if (procCode == 0) R.string.delete_success else R.string.failed, true)
        owner.adapter.network.postViewTask { owner.adapter.reloadData(false) }
    }
}

class DeleteRemoteProgressCallback(private val owner: EditNetworkDialogCreate, private val dlg: ProgressDialog) : CBS.ProcCB {
    override fun Ret(procCode: Int, reason: String?) {
        UiUtils.showToast(if (procCode == 0) R.string.delete_success else R.string.failed, true)
        owner.adapter.network.postViewTask {
            dlg.dismiss()
            owner.adapter.reloadData(false)
        }
    }
}
