/*
 * RecyclerView that turns off change animations when its item animator is a SimpleItemAnimator; if
 * the cast fails, the exception is swallowed and defaults stay.
 */
package com.cyritia.cust.gardenlight.widget

import android.content.Context
import android.support.v7.widget.SimpleItemAnimator
import android.util.AttributeSet

class RecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : android.support.v7.widget.RecyclerView(context, attrs, defStyle) {

    init {
        try {
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }catch (e: Exception){}

    }
}
