package com.cyritia.cust.gardenlight.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * ViewPager whose finger swiping can be turned off, so pages change only through the tabs; a tab
 * change jumps to the page without a smooth scroll.
 */
class CustomViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var scanScroll = true

    fun setScanScroll(enabled: Boolean) {
        scanScroll = enabled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scanScroll && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scanScroll && super.onInterceptTouchEvent(ev)
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, false)
    }
}
