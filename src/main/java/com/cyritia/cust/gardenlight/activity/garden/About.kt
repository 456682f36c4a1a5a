/*
 * Shows a static about screen with a title, a version text and a site text. Back finishes the
 * screen, the connection icon is hidden, and the top spacer is sized to the status bar height.
 * Tapping the site hands its own displayed text to UiUtils.jumpTo.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.BaseActivity
import com.cyritia.cust.gardenlight.utils.UiUtils
import android.os.Bundle

class About : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val ivBack = findViewById<View>(R.id.iv_back) as ImageView
        val tvVersion = findViewById<View>(R.id.tv_version) as TextView
        val tvSite = findViewById<View>(R.id.tv_site) as TextView
        val tvTitle = findViewById<View>(R.id.tv_title) as TextView
        val ivConn = findViewById<View>(R.id.iv_conn) as ImageView

        tvTitle.setText(R.string.about)
        ivConn.setVisibility(View.GONE)

        ivBack.setOnClickListener { finish() }
        tvVersion.setText("1.0.8")
        tvSite.setText("http://www.vendor.example")

        tvSite.setOnClickListener {
            // The text is read at click time, so whatever was set on tvSite is exactly what gets
            // passed on.
            UiUtils.jumpTo(tvSite.text.toString(),this)
        }

        //设置状态栏高度
        val rlTitle = findViewById<View>(R.id.top_space)
        // The height comes from BaseActivity's getStatusBarHeight and becomes the spacer's only
        // height.
        val height = getStatusBarHeight(this)
        // Sizes the top spacer to the status bar height, full width.
        rlTitle.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height))
    }

}
