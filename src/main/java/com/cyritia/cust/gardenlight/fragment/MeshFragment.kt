/*
 * Base fragment that seals onCreateView. Each time, it clears the destroyed flag and refreshes
 * currNet from the SDK Manager before handing off to the subclass's initView. onDestroyView sets
 * the flag, and postViewTask checks it both before posting and again on the UI thread.
 */
package com.cyritia.cust.gardenlight.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.utils.UiUtils

/**
 * fragment基类<br></br>
 */
abstract class MeshFragment : Fragment() {
    protected var isDestroyed = false
        private set
    /**
     * Read when the fragment is constructed and read again on every onCreateView.
     */
    internal var currNet = Manager.inst().currNetInfo

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isDestroyed = false
        currNet = Manager.inst().currNetInfo
        return initView(inflater, container, savedInstanceState)
    }

    abstract fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View?

    override fun onDestroyView() {
        isDestroyed = true
        super.onDestroyView()
    }

    /**
     * 在ui线程上执行任务<br></br>
     */
    internal fun postViewTask(r: Runnable) {
        if (!isDestroyed) {
            activity!!.runOnUiThread {
                // A second check covers a view that is destroyed after posting but before the task
                // runs.
                if (!isDestroyed) {
                    r.run()
                }
            }
        }
    }

    /**
     * 在子线程上执行任务<br></br>
     */
    protected fun runOnSubThread(r: Runnable) {
        UiUtils.runOnSubThread(r)
    }

    protected fun tag(): String {
        return javaClass.simpleName
    }
}
