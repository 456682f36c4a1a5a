/*
 * Click listener shared as one object that does nothing on any click.
 */
package com.cyritia.cust.gardenlight.activity.PDLight

import android.view.View

object ControlPDNoOpClickListener : View.OnClickListener {
    override fun onClick(it: View?) {
        // nothing to do
    }
}
