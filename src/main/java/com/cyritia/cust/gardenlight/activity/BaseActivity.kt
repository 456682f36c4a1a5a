/*
 * Base for the app's screens, which tracks every open instance in one static list: each activity
 * adds itself on create and removes itself on destroy. clearActivities, clearActivitiesBut and
 * existActivity work on that list to finish or find other screens. View tasks are wrapped so they
 * run only while the activity is not destroyed, and onDestroy drops any delayed ones still pending
 * on the per-activity Handler. Every resume reapplies the status bar style, trying vendor
 * reflection hooks before falling back to a transparent, layout-fullscreen bar.
 */
package com.cyritia.cust.gardenlight.activity

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.crashlytics.android.Crashlytics
import com.cyritia.cust.gardenlight.utils.UiUtils

import io.fabric.sdk.android.Fabric

/**
 * Base class for activities, keeping track of the open activities.
 */
abstract class BaseActivity : AppCompatActivity() {

    private lateinit var handler: Handler
    private val taskQueue = ArrayList<Runnable>()

    companion object {
        // Shared by all instances and holds strong references until each activity's onDestroy
        // removes it.
        private val activities = ArrayList<BaseActivity>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        handler = Handler()
        activities.add(this)
    }

    /**
     * The destroyed check is repeated inside the block because the activity can be destroyed
     * between posting and running; runOnUiThread runs the block at once if already on the UI
     * thread.
     */
    fun postViewTask(r: Runnable) {
        if (!this.isDestroyed) {
            runOnUiThread{
                if (!this.isDestroyed) {
                    r.run()
                }
            }
        }
    }

    protected fun postViewTaskDelayed(r: Runnable, delay: Long) {
        if (!this.isDestroyed) {
            val queueItem = Runnable {
                if (!this.isDestroyed) {
                    r.run()
                }
            }
            taskQueue.add(queueItem)
            handler.postDelayed(queueItem, delay)
        }
    }

    fun removeCallbacks(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    override fun onDestroy() {
        // Null removes every pending callback of this handler, so delayed view tasks never run
        // after destroy.
        handler.removeCallbacksAndMessages(null)
        activities.remove(this)
        super.onDestroy()
    }

    /**
     * Clear Activities
     */
    protected fun clearActivities() {
        // Runs size times, each time removing index 0, so the list is emptied; every other entry
        // is finished. Example: [A, B, this] finishes A and B and leaves [this]. Their later
        // onDestroy calls remove entries no longer present, which does nothing.
        for (i in activities.size downTo 1) {
            val at = activities.removeAt(0)
            if (at != this) {
                at.finish()
            }
        }
        activities.add(this)
    }

    /**
     * Clear Activities but specific class of Activity
     */
    protected fun <T : Activity> clearActivitiesBut(except: Class<T>) {
        var exceptAt: BaseActivity? = null
        // Example: [E, B, this] with E of the excepted class finishes B and leaves [this, E].
        // Matching is by exact class; if several match, none are finished but only the last one is
        // re-added.
        for (i in activities.size downTo 1) {
            val at = activities.removeAt(0)
            if (at.javaClass == except) {
                exceptAt = at
                continue
            }
            if (at != this) {
                at.finish()
            }
        }
        activities.add(this)
        if (null != exceptAt) {
            activities.add(exceptAt)
        }
    }

    /**
     * The new activity is started before clearing, and with clear set this activity finishes too;
     * it stays in the list until its own onDestroy removes it.
     */
    fun startActivity(intent: Intent?, clear: Boolean) {
        super.startActivity(intent)
        if (clear) {
            clearActivities()
            finish()
        }
    }

    fun existActivity(clazz: Class<out BaseActivity>): Boolean {
        for (ac in activities) {
            // Exact class match, so a subclass of clazz does not count.
            if (ac.javaClass == clazz) {
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        setStatusBar()
    }

    fun runOnSubThread(r: () -> Unit) {
        UiUtils.runOnSubThread(Runnable(r))
    }

    fun runOnSubThread(r: Runnable) {
        UiUtils.runOnSubThread(r)
    }

    protected open fun tag(): String {
        return javaClass.simpleName
    }


    /**
     * Set statusbar color and icon color
     */
    private fun setStatusBar() {
        // Above API 23 the MIUI hook is skipped; otherwise the Meizu hook runs only if the MIUI
        // one fails.
        window?.let {w ->
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || !setMiuiStatusBarDarkMode(this, true)) {
                // When the Meizu hook succeeds, the generic styling below is skipped; on
                // pre-Lollipop devices nothing more is done.
                if (!setMeizuStatusBarDarkIcon(this, true)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                    val visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    w.decorView.systemUiVisibility = visibility
                    w.statusBarColor = Color.TRANSPARENT
                }
            }
        }
    }

    /**
     * Set StatusBar Icon color
     */
    protected fun setMiuiStatusBarDarkMode(activity: Activity, darkmode: Boolean): Boolean {
        val clazz = activity.window.javaClass
        try {
            // Only present on MIUI builds; elsewhere the lookup throws, is caught, and the method
            // returns false.
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
            val darkModeFlag = field.getInt(layoutParams)
            val extraFlagField = clazz.getMethod("setExtraFlags",
                    Integer.TYPE, Integer.TYPE)
            // Passing the flag as mask and either the flag or 0 as value sets or clears just that
            // bit.
            extraFlagField.invoke(activity.window, if (darkmode) darkModeFlag else 0, darkModeFlag)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Set Meizu Status Icon color
     */
    protected fun setMeizuStatusBarDarkIcon(activity: Activity?, dark: Boolean): Boolean {
        var result = false
        if (activity != null) {

            try {
                val layoutParams = activity.window.attributes
                // These hidden fields exist only on Meizu builds; otherwise NoSuchFieldException
                // leads to false.
                val darkFlag = WindowManager.LayoutParams::class.java
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                    .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                // Static field, so it is read with a null receiver.
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(layoutParams)
                if (dark) {
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(layoutParams, value)
                // Reassigning attributes is what applies the changed flags to the window.
                activity.window.attributes = layoutParams
                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return result
    }

    protected fun color(resId: Int): Int { return resources.getColor(resId) }
    protected fun drawable(resId: Int): Drawable { return resources.getDrawable(resId) }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected fun setImmerseLayout(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val statusBarHeight = getStatusBarHeight(this.baseContext)
            val lp = view.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = statusBarHeight
            view.layoutParams = lp
        }
    }

    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.getResources()
                .getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the framework has no such dimen, so the height falls back
        // to 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId)
        }
        return result
    }

}
