/*
 * Sets up process-wide state when the application starts. It stores the application context in the
 * companion ctx and hands the same context to the UI helper, the SDK Manager, the SQL engine and
 * the SDK UI utility. It then configures the Manager with a key, restores it and enables automatic
 * upload and sync, and starts crash reporting. A lifecycle callback keeps the currently resumed
 * activity in a private field.
 */
package com.cyritia.cust.gardenlight

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.oe.luckysdk.UiUtil
import com.oe.luckysdk.framework.Manager
import com.oe.luckysdk.utils.SqlEngine
import com.cyritia.cust.gardenlight.utils.UiUtils

import io.fabric.sdk.android.Fabric

class App : MultiDexApplication() {
	companion object {
		/**
		 * Being lateinit, reading ctx before onCreate has assigned it throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var ctx: Context
	}

	private val TAG = App::class.java.simpleName

	override fun onCreate() {
		super.onCreate()
		ctx = this@App
		// onCreate runs on the main thread, so this Handler is bound to the main looper.
		UiUtils.init(Handler(), this)
		Manager.context = this
		SqlEngine.context = this
		UiUtil.setContext(this)
		val sdkKey = "YOUR_SDK_KEY"
		Manager.setSdkKey(sdkKey)
		// The contexts and key are assigned above before restore and sync are invoked on the
		// shared instance.
		Manager.inst().restore()
		Manager.inst().setAutoUploadAndSync(true)

		Fabric.with(this, Crashlytics())

		registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
			override fun onActivityPaused(activity: Activity?) {
				// Any pause clears the field, so it is null between one activity pausing and the
				// next resuming.
				this@App.activity = null
			}

			override fun onActivityResumed(activity: Activity?) {
				this@App.activity = activity
			}

			override fun onActivityStarted(activity: Activity?) {
			}

			override fun onActivityDestroyed(activity: Activity?) {
			}

			override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
			}

			override fun onActivityStopped(activity: Activity?) {
			}

			override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
			}
		})
	}

	private var activity: Activity? = null

}
