/*
 * Click handler that closes the right-hand drawer of the given DrawerLayout and then shows the
 * already_latest toast, without checking anything first.
 */
package com.cyritia.cust.gardenlight.activity.PDLight

import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View

import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.utils.UiUtils

class CloseDrawerAlreadyLatest(private val drawer: DrawerLayout) : View.OnClickListener {
    override fun onClick(it: View?) {
        drawer.closeDrawer(Gravity.RIGHT)
        UiUtils.showToast(R.string.already_latest, false)
    }

}
