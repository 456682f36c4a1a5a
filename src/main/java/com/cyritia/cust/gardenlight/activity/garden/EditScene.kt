/*
 * Shows the scene editing layout with a back button that closes the screen; the extras sent by
 * Create are not read here.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.os.Bundle
import android.view.View
import com.cyritia.cust.gardenlight.R

class EditScene : MeshActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_scene)
        findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }

    }


}
