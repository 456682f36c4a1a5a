/*
 * Builds a click listener that toggles the drawer on the right: it closes the drawer if open and
 * opens it otherwise.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View

/** 点击时切换右侧抽屉的打开/关闭状态 */
internal fun drawerToggleListener(drawer: DrawerLayout) = View.OnClickListener {
    if (drawer.isDrawerOpen(Gravity.RIGHT)) {
        drawer.closeDrawer(Gravity.RIGHT)
    } else {
        drawer.openDrawer(Gravity.RIGHT)
    }
}
