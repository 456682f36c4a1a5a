/*
 * Shows a list of mesh devices (type 0) or groups (type 1) from the SDK manager, filtered by
 * dev_type, with each entry's stored order bytes read through OrderDao. initView reads the
 * arguments, binds the adapter to the shared targets list and calls load. It then registers three
 * listeners, which onDestroy removes: the bus listener, a network-switch callback that reloads,
 * and the manager listener. Those listener classes and load all change targets under its lock.
 * Batch-delete and select-all EventBus messages are forwarded to the adapter.
 */
package com.cyritia.cust.gardenlight.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.adapter.MeshTargetAdapter
import com.cyritia.cust.gardenlight.constant.Global
import com.cyritia.cust.gardenlight.db.OrderDao
import com.cyritia.cust.gardenlight.entity.Target
import com.cyritia.cust.gardenlight.entity.message.BatchDeleteMessage
import com.cyritia.cust.gardenlight.entity.message.SelectAllMessage
import com.cyritia.cust.gardenlight.event.Bus
import com.cyritia.cust.gardenlight.utils.SdkUtil
import com.cyritia.cust.gardenlight.widget.Decoration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Collections

class MeshTargets : MeshFragment() {
    private val TAG = MeshTargets::class.java.simpleName
    /**
     * The adapter holds this same instance, so load and both listener classes change it in place
     * rather than replacing it.
     */
    internal val targets = ArrayList<Target>()
    internal val dao = OrderDao()
    internal var adapter: MeshTargetAdapter? = null
    /**
     * 0 builds a device list and 1 a group list; any other value leaves the list empty after load.
     */
    internal var type = 0
    /**
     * In a device list, TYPE_PD keeps type 30726, TYPE_XMQ keeps 30725, and any other value keeps
     * Target.DOUBLE or TRIPLE devices.
     */
    internal var dev_type = 0
    private val busListener = MeshTargetsBusListener(this)
    /**
     * account and name are not used; the whole list is rebuilt for the new network.
     */
    private val onSwitch = SdkUtil.OnSwitchNetwork { account, name -> load() }
    private val managerListener = MeshTargetsManagerListener(this)

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.frag_mesh_targets, container, false) as RecyclerView
        // Missing arguments give 0, so the default is a device list with the DOUBLE/TRIPLE filter.
        type = arguments?.getInt("type", 0) ?: 0
        dev_type = arguments?.getInt("dev_type", 0) ?: 0
        adapter = MeshTargetAdapter(targets, context!!, dao)
        adapter!!.dev_type = dev_type
        root.adapter = adapter
        root.layoutManager = LinearLayoutManager(context)
        root.addItemDecoration(Decoration())
        load()

        // Each registration here has a matching removal in onDestroy.
        Bus.addListener(busListener)
        SdkUtil.addOnSwitchNetworkListener(onSwitch)
        Manager.inst().listeners.addLsnr(managerListener)

        return root
    }

    override fun onStart() {
        super.onStart()
        // BatchDeleteMessage and SelectAllMessage are delivered only between onStart and onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    //删除终端设备的监听
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatchDelete(m: BatchDeleteMessage) {
        if (m.batchDelete) {
            adapter!!.BatchDelete()
        }
        // Only a false deleteSelect is passed on; true is ignored here.
        if (!m.deleteSelect) {
            adapter!!.deleteSelect(m.deleteSelect)
        }
    }

    //全选按钮的监听
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectAll(m: SelectAllMessage) {
        adapter!!.selectAll(m.check)
    }

    private fun load() {
        // The new list is filled on a worker thread; the view thread swaps it into targets and
        // notifies the adapter at once, so the view never sees it half filled.
        val list = ArrayList<Target>()
        Log.e("type", "---" + type)
        runOnSubThread(Runnable {
            var all: Target? = null
            when (type) {
                0 -> {
                    val devices = Manager.inst().getDevices()
                    for (device in devices) {
                        val target = Target(device)
                        // dao.get runs for every device before the filter, including devices that
                        // are then dropped.
                        dao.get(target)
                        if (dev_type == Target.TYPE_PD) {
                            if (device.type() == 30726) {//冰点灯
                                list.add(target)
                            }
                        } else if (dev_type == Target.TYPE_XMQ) {//感应式防盗警报器
                            if (device.type() == 30725) {//防盗器的类型
                                list.add(target)
                            }
                        } else {
                            if (device.type() == Target.DOUBLE || device.type() == Target.TRIPLE) {
                                list.add(target)
                            }
                        }
                    }
                }
                1 -> {
                    val groups = Manager.inst().getGroups()
                    for (group in groups) {
                        val target = Target(group)
                        // The Global.GROUP_ALL group is kept whatever its members are, and is
                        // remembered so it can be moved to the front.
                        if (target.shortId() == Global.GROUP_ALL) {
                            dao.get(target)
                            all = target
                            list.add(target)
                            continue
                        }
                        // A group is judged only by its first member's type: with dev_type
                        // TYPE_XMQ, a group whose first device is 30725 is kept even if later
                        // members differ.
                        val devices = ArrayList(Manager.inst().getDevicesInGroup(group.shortId))
                        // Groups with no members are always kept.
                        if (devices.size == 0) {
                            dao.get(target)
                            list.add(target)
                            continue
                        }
                        if (devices.size >= 1) {
                            // Unlike the device branch, DOUBLE/TRIPLE groups need TYPE_GARDEN
                            // here, and the fallback keeps 30726.
                            if (dev_type == Target.TYPE_GARDEN) {
                                if (devices[0].type() == Target.DOUBLE || devices[0].type() == Target.TRIPLE) {
                                    dao.get(target)
                                    list.add(target)
                                }
                            } else if (dev_type == Target.TYPE_XMQ) {
                                if (devices[0].type() == 30725) {
                                    dao.get(target)
                                    list.add(target)
                                }
                            } else {
                                if (devices[0].type() == 30726) {
                                    dao.get(target)
                                    list.add(target)
                                }
                            }
                        }
                    }
                }
            }

            // This is a swap, not a move: [A, B, ALL] becomes [ALL, B, A].
            if (all != null && list.size > 1) {
                val i = list.indexOf(all)
                if (i != 0) {
                    Collections.swap(list, 0, i)
                }
            }

            // Listeners on other threads read targets under its lock.
            postViewTask(Runnable {
                synchronized(targets) {
                    targets.clear()
                    targets.addAll(list)
                }
                // The notify runs in the same view task as the swap, so the adapter is told at
                // once.
                adapter?.notifyDataSetChanged()
            })
        })
    }

    public override fun onDestroy() {
        Bus.removeListener(busListener)
        Manager.inst().listeners.remLsnr(managerListener)
        SdkUtil.removeOnSwitchNetworkListener(onSwitch)
        super.onDestroy()
    }

    override fun onDestroyView() {
        if (adapter != null)
            // The adapter stays non-null after the view goes; only its clear flag is set.
            adapter!!.clear = true
        super.onDestroyView()
    }
}
