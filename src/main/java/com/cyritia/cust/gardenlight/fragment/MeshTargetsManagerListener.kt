/*
 * Keeps the MeshTargets list in step with SDK manager callbacks for devices and groups. Each
 * callback posts a task to the view thread. That task takes the targets lock, updates an entry
 * through setSubject or adds or removes one, and usually posts a second task that calls
 * notifyDataSetChanged. Device callbacks edit the list only when it shows devices (type 0), and
 * group callbacks only when it shows groups (type 1). onDevDel, onDevChanged and
 * onGroupItemChanged can also just redraw the list without editing it.
 */
package com.cyritia.cust.gardenlight.fragment

import android.util.Log
import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.framework.NetworkConfig
import com.cyritia.cust.gardenlight.entity.Target

/**
 * Mirrors SDK add, change and delete callbacks into fragment.targets. Entries are matched by
 * Target equality through indexOf. The list backs the list view, so it changes on the view
 * thread together with its notify, and under its lock, as the bus listener reads it.
 */
internal class MeshTargetsManagerListener(private val fragment: MeshTargets) : Manager.ManagerLsnr() {

    /**
     * A new device that passes the dev_type filter is appended to a device list; a group list keeps its groups.
     */
    override fun onDevAdd(dev: NetworkConfig.Device?) {
        // A null device, or a group list, leaves targets untouched.
        fragment.postViewTask(Runnable { synchronized(fragment.targets) {
        if (dev != null) {
            if (fragment.type == 0) {
                val target = Target(dev)
                val i = fragment.targets.indexOf(target)
                // A device already listed is updated in place, and no notify is posted on this
                // path.
                if (i != -1) {
                    //更新
                    fragment.targets.get(i).setSubject(dev)
                } else {
                    //增加
                    if (fragment.dev_type == Target.TYPE_PD) {
                        if (dev.type() == 30726) {
                            fragment.targets.add(target)
                        }
                    } else if (fragment.dev_type == Target.TYPE_XMQ) {
                        if (dev.type() == 30725) {
                            fragment.targets.add(target)
                        }
                    } else {
                        if (dev.type() == Target.DOUBLE || dev.type() == Target.TRIPLE) {
                            fragment.targets.add(target)
                        }
                    }
                    // The refresh is posted even when the filter rejected the device and nothing
                    // was added.
                    fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                }
            }
        }
        } })
    }

    //删除设备后刷新
    override fun onDevDel(old: NetworkConfig.Device?) {
        fragment.postViewTask(Runnable { synchronized(fragment.targets) {
        if (old != null) {
            if (fragment.type == 0) {
                val target = Target(old)
                val i = fragment.targets.indexOf(target)
                if (i != -1) {
                    // remove uses the same equality as indexOf, so it drops the entry that was
                    // just found.
                    fragment.targets.remove(target)
                    fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                }
            } else if (fragment.type == 1) {
                // A group list is only redrawn; its entries are not edited when a device is
                // deleted.
                fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
            }
        }
        } })
    }

    override fun onDevChanged(changed: NetworkConfig.Device?) {
        fragment.postViewTask(Runnable { synchronized(fragment.targets) {
        if (changed != null) {
            if (fragment.type == 0) {
                val target = Target(changed)
                val i = fragment.targets.indexOf(target)
                if (i != -1) {
                    fragment.targets.get(i).setSubject(changed)
                    fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                }
            } else {
                // For any non-device list the change only triggers a redraw.
                fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
            }
        }
        } })
    }

    override fun onGroupAdd(group: NetworkConfig.Group?) {
        fragment.postViewTask(Runnable { synchronized(fragment.targets) {
        if (group != null) {
            if (fragment.type == 1) {
                val target = Target(group)
                Log.e("group", "----" + target.name() + target.lightType())
                // The three type branches do the same thing: update a listed group in place, or
                // append a new one and refresh. dev_type is not checked, so any added group joins
                // the list.
                if (target.type == 30726) {
                    val i = fragment.targets.indexOf(target)
                    if (i != -1) {
                        fragment.targets.get(i).setSubject(group)
                    } else {
                        fragment.targets.add(target)
                        fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                    }
                } else if (target.type == 30725) {//防盗器的类型
                    val i = fragment.targets.indexOf(target)
                    if (i != -1) {
                        fragment.targets.get(i).setSubject(group)
                    } else {
                        fragment.targets.add(target)
                        fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                    }
                } else {
                    val i = fragment.targets.indexOf(target)
                    if (i != -1) {
                        fragment.targets.get(i).setSubject(group)
                    } else {
                        fragment.targets.add(target)
                        fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                    }
                }
            }

        }
        } })
    }

    override fun onGroupDel(old: NetworkConfig.Group?) {
        fragment.postViewTask(Runnable { synchronized(fragment.targets) {
        if (old != null) {
            if (fragment.type == 1) {
                val target = Target(old)
                val i = fragment.targets.indexOf(target)
                if (i != -1) {
                    // Only a group that is already listed causes a refresh; unknown deletions are
                    // ignored.
                    fragment.targets.remove(target)
                    fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                }
            }

        }
        } })
    }

    override fun onGroupChanged(changed: NetworkConfig.Group?) {
        fragment.postViewTask(Runnable { synchronized(fragment.targets) {
        if (changed != null) {
            if (fragment.type == 1) {
                val target = Target(changed)
                val i = fragment.targets.indexOf(target)
                if (i != -1) {
                    fragment.targets.get(i).setSubject(changed)
                    fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
                } else {
                    // A changed group that is not listed is appended, and this branch posts no
                    // notify.
                    fragment.targets.add(target)
                }
            }
        }
        } })
    }

    //群组中添加或删除单个设备后刷新
    override fun onGroupItemChanged(dev: NetworkConfig.Device?, group: NetworkConfig.Group?, isAdd: Boolean, succ: Boolean) {
        // Redraws in any list type without editing targets or taking its lock.
        fragment.postViewTask(Runnable { fragment.adapter?.notifyDataSetChanged() })
    }
}
