/*
 * A vertical slide switch whose thumb the user drags down a track; releasing it at the bottom
 * flips isChecked, updates the state label and calls onSwitch. On ACTION_DOWN it decides whether
 * the drag follows the finger, which happens only when the touch lands on the thumb, and starts a
 * pulsing animation. On ACTION_MOVE it keeps the thumb between 0 and max and hides the track dots
 * it covers. ACTION_UP and ACTION_CANCEL return the thumb to the top and show the dots again.
 */
package com.cyritia.cust.gardenlight.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.response.OnBoolean

import kotlin.math.abs

class SlideSwitch @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * text[0] is the "on" label and text[1] the "off" label, read by the isChecked setter and
     * setText.
     */
    private val text = arrayOfNulls<String>(2)

    /**
     * Setting this from code changes the label but never calls onSwitch; only a touch toggle does.
     */
    var isChecked = false
            set(value) {
                field = value
                tvState.text = if (value)text[0] else text[1]
            }

    private val root: LinearLayout
    private val ivSlide: ImageView
    private val tvState: TextView

    /**
     * True when the current gesture began on the thumb; reset to true at the end of each gesture.
     */
    private var follow = true

    private var start = 0f

    /**
     * The top, center and bottom dots of the track, hidden while the thumb covers them.
     */
    private val points = ArrayList<ImageView>()

    var onSwitch: OnBoolean = OnBoolean {}

    init {
        // Inflated without a parent and then added with MATCH_PARENT, so the layout fills this
        // view.
        root = LayoutInflater.from(context).inflate(R.layout.widget_slide_switch, null, false) as LinearLayout
        ivSlide = root.findViewById(R.id.iv_slide)
        points.add(root.findViewById(R.id.iv_point_top))
        points.add(root.findViewById(R.id.iv_point_center))
        points.add(root.findViewById(R.id.iv_point_bottom))
        tvState = root.findViewById(R.id.tv_state)

        val params = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        )

        addView(root, params)

        text[0] = context.getString(R.string.on)
        text[1] = context.getString(R.string.off)

        tvState.text = text[1]
    }

    fun setText(on: String,off: String){
        text[0] = on
        text[1] = off
        tvState.text = if (isChecked) text[0] else text[1]
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Lowest top position of the thumb: a height of 600 with a 100 px label and a 100 px thumb
        // gives 400.
        val max = height - tvState.height - ivSlide.height

        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                // The thumb's bounds are tested from this view's origin, which holds because every
                // release puts the thumb back at y 0.
                if (0 <= event.x && event.x <= ivSlide.width && 0 <= event.y && event.y <= ivSlide.height) {
                    follow = true
                } else {
                    follow = false
                }
                start = event.y
                // Grows the thumb to 110 percent and back, repeating until a release clears it.
                val animation = ScaleAnimation(1f, 1.1f, 1f, 1.1f)
                animation.duration = 200
                animation.repeatMode = Animation.REVERSE
                animation.repeatCount = Int.MAX_VALUE
                ivSlide.startAnimation(animation)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val tem = follow
                follow = true

                // A gesture that did not start on the thumb only stops the animation and falls
                // back to default handling.
                if (!tem) {
                    ivSlide.clearAnimation()
                    return super.onTouchEvent(event)
                }

                // Toggles only if the thumb is released within 20 px of the end. With max 400, y
                // 385 toggles and y 370 does not. A cancelled gesture only resets the thumb.
                if (event.action == MotionEvent.ACTION_UP && abs(ivSlide.y - max) < 20) {
                    isChecked = !isChecked
                    onSwitch.onBool(isChecked)
                    tvState.text = if (isChecked) text[0] else text[1]
                }

                // The thumb returns to the top whether or not the switch toggled.
                ivSlide.y = 0f
                ivSlide.clearAnimation()
                for (point in points) {
                    point.visibility = View.VISIBLE
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!follow) {
                    return super.onTouchEvent(event)
                }
                // Centers the thumb on the finger: y 250 with a 100 px thumb gives 200. Past the
                // bottom it is held at max, and above the top at 0.
                var sum = event.y - ivSlide.height / 2
                if (sum < max && sum > 0) {
                    // inside the track: keep the position
                } else if (sum > max) {
                    sum = max.toFloat()
                } else {
                    sum = 0f
                }

                ivSlide.y = sum
                for (point in points) {
                    // A dot is hidden once its top is above the thumb's bottom edge, meaning the
                    // thumb has slid over it.
                    point.visibility = if (point.y < ivSlide.y + ivSlide.height) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                }
                return true
            }

            else -> return true
        }

    }
}
