/*
 * Click listener that toggles the right-hand drawer of the given DrawerLayout, closing it when it
 * is open and opening it otherwise.
 */
package com.cyritia.cust.gardenlight.activity.PDLight

import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View

class DrawerToggleListener(private val drawer: DrawerLayout) : View.OnClickListener {
    override fun onClick(it: View?) {
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT)
        } else {
            drawer.openDrawer(Gravity.RIGHT)
        }
    }
}
