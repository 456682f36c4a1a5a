/*
 * Feeds a ViewPager from a fixed list of image views so that paging seems endless. The count is
 * huge, and each position wraps onto the list by modulo, which reuses the same views.
 */
package com.cyritia.cust.gardenlight.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.util.ArrayList

class MyPageAdapter(imglist: ArrayList<ImageView>) : PagerAdapter() {

    var images: ArrayList<ImageView> = imglist

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        // With 3 images, position 7 maps to image 7 % 3 = 1.
        return Integer.MAX_VALUE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // An empty list makes position % 0 throw.
        val view = images[position % images.size]
        val parent = view.parent
        // A reused view may still sit in its old container, so it is detached before being added.
        if (parent != null) {
            val vp = parent as ViewGroup
            vp.removeView(view)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Views are kept and detached from their old parent in instantiateItem
    }

}
