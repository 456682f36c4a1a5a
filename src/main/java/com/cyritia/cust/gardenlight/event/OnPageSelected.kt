package com.cyritia.cust.gardenlight.event

import android.support.v4.view.ViewPager

/**
 * Page change listener with no-op members, so a caller overrides only what it needs.
 */
abstract class OnPageSelected : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
