package com.cyritia.cust.gardenlight.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Even spacing around every item; works for linear lists and grids alike.
 */
class Decoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = (view.resources.displayMetrics.density * 2).toInt()
        outRect.set(space, space, space, space)
    }
}
