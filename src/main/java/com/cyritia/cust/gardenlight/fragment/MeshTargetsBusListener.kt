/*
 * Handles Bus events for MeshTargets. onEvent copies received order bytes into the matching target
 * and refreshes its row. onGroupChange writes an on or off byte into each listed member of a group
 * and saves it. Both hold the targets lock while they touch the list, and they post redraws to the
 * view thread.
 */
package com.cyritia.cust.gardenlight.fragment

import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.framework.NetworkConfig
import com.oe.luckysdk.framework.UniId
import com.cyritia.cust.gardenlight.entity.Target
import com.cyritia.cust.gardenlight.event.Bus
import com.cyritia.cust.gardenlight.utils.UiUtils

internal class MeshTargetsBusListener(private val fragment: MeshTargets) : Bus.Listener {

    /**
     * Stores the new order bytes in the first target with the same uniId and refreshes only that
     * row. The list is read under its lock, as load swaps it on the view thread.
     */
    override fun onEvent(uniId: UniId?, order1_3: ByteArray, order4_8: ByteArray) {
        synchronized(fragment.targets) {
            for (target in fragment.targets) {
                if (target.uniId() == uniId) {
                    target.order1_3 = order1_3
                    target.order4_8 = order4_8
                    fragment.postViewTask(Runnable {
                        if (fragment.adapter != null)
                            fragment.adapter!!.notifyItemChanged(fragment.targets.indexOf(target))
                    })
                    break
                }
            }
        }

        // Only with a current network and a device list: the uniId is also looked up as a group,
        // and it counts as on when the second order byte is one of the five listed values.
        if (fragment.currNet != null) {
            if (fragment.type == 0) {
                onGroupChange(Manager.inst().getGroup(uniId), order1_3[1] == 0x01.toByte() || order1_3[1] == 0x11.toByte() || order1_3[1] == 0x21.toByte() || order1_3[1] == 0x31.toByte() || order1_3[1] == 0xA3.toByte())
            }
        }
    }

    override fun onGroupChange(group: NetworkConfig.Group?, on: Boolean) {
        if (fragment.type == 0) {
            // A null group does nothing.
            if (group != null) {
                UiUtils.runOnSubThread(Runnable {
                    // The member lookup runs on a worker thread, and the lock is taken per device
                    // rather than for the whole loop.
                    val devs = Manager.inst().getDevicesInGroup(group.shortId)
                    for (device in devs) {
                        val target = Target(device)
                        synchronized(fragment.targets) {
                            val i = fragment.targets.indexOf(target)
                            if (i != -1) {
                                // A light type of 30726 gets 0xA3 or 0x70, any other gets 0x01 or
                                // 0x00, and each changed target is saved through dao.push.
                                if (target.lightType() == 30726)
                                    fragment.targets.get(i).order1_3[1] = if (on) 0xA3.toByte() else 0x70.toByte()
                                else
                                    fragment.targets.get(i).order1_3[1] = if (on) 0x01.toByte() else 0x00.toByte()
                                fragment.dao.push(fragment.targets.get(i))
                            }
                        }
                    }
                    // One full refresh for the whole group, after every member is updated.
                    fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                })
            }
        }
    }
}
