/*
 * A four-way joystick-style switch: a knob image follows the finger inside this view while
 * pulsing, then snaps back to the center on release. If the knob was dropped near the middle of
 * one edge, a direction is reported through onSwitch. All logic runs in onTouchEvent, where the
 * release step reads the position left by the last MOVE events.
 */
package com.cyritia.cust.gardenlight.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout

import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.response.OnInt

class SlideSwitchFour @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Defaults to a no-op so the release step can call it without a null check.
     */
    var onSwitch: OnInt = object : OnInt {
        override fun onInt(result: Int) {
        }
    }

    /**
     * Inflated without a parent, then added in init with MATCH_PARENT, so the knob's drag limits
     * match this view's size.
     */
    private val root = LayoutInflater.from(context).inflate(R.layout.widget_slide_switch_four, null, false)
    private val ivSlide = root.findViewById<View>(R.id.iv_slide) as ImageView

    init {
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(root, params)
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Keeps a scrolling parent from taking over the drag.
        parent.requestDisallowInterceptTouchEvent(true)
        // These limits keep the knob fully inside the view; for example, width 300 and knob 100
        // give maxX 200.
        val maxY = height - ivSlide.height
        val minY = 0
        val maxX = width - ivSlide.width
        val minX = 0
        var sumX: Float
        var sumY: Float
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                ivSlide.clearAnimation()
                // Pulses between 1x and 1.1x around the knob's center and keeps reversing until
                // clearAnimation stops it.
                val animation = ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                animation.duration = 200
                animation.repeatMode = Animation.REVERSE
                animation.repeatCount = Int.MAX_VALUE
                ivSlide.startAnimation(animation)
            }
            MotionEvent.ACTION_MOVE -> {
                // Puts the knob's center under the finger.
                sumY = event.y - ivSlide.height / 2
                sumX = event.x - ivSlide.width / 2
                ivSlide.y = if (sumY < maxY && sumY > minY) {
                    sumY
                } else if (sumY > maxY) {
                    maxY.toFloat()
                } else {
                    minY.toFloat()
                }
                ivSlide.x = if (sumX < maxX && sumX > minX) {
                    sumX
                } else if (sumX > maxX) {
                    maxX.toFloat()
                } else {
                    minX.toFloat()
                }
            }
            MotionEvent.ACTION_UP -> {
                ivSlide.clearAnimation()
                // The drop position is saved before the knob is recentered.
                sumX = ivSlide.x
                sumY = ivSlide.y
                ivSlide.y = ((height - ivSlide.height) / 2).toFloat()
                // For TOP, the knob must be within 20 px of the top edge with its x between
                // width/2 minus its width and width/2; for example, width 300 and knob 100 need x
                // in (50, 150).
                ivSlide.x = ((width - ivSlide.width) / 2).toFloat()
                // Reported directions use Gravity values: TOP, BOTTOM, LEFT, RIGHT
                if (sumY < 20 && sumX < width / 2 && sumX > width / 2 - ivSlide.width) {
                    onSwitch.onInt(Gravity.TOP)
                } else if (sumY > height - ivSlide.height - 20 && sumX < width / 2 && sumX > width / 2 - ivSlide.width) {
                    onSwitch.onInt(Gravity.BOTTOM)
                } else if (sumX < 20 && sumY < height / 2 && sumY > height / 2 - ivSlide.height) {
                    onSwitch.onInt(Gravity.LEFT)
                } else if (sumX > width - ivSlide.width - 20 && sumY < height / 2 && sumY > height / 2 - ivSlide.height) {
                    onSwitch.onInt(Gravity.RIGHT)
                }
            }
        }
        // Claims every event so that the MOVE and UP events keep arriving here.
        return true
    }
}
