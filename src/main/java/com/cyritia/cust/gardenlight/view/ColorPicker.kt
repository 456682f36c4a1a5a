package com.cyritia.cust.gardenlight.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.cyritia.cust.gardenlight.event.OnSeekColorListener

/**
 * Colour wheel: the angle from the centre is the hue, the distance the saturation, the value is
 * full. A touch reports {hue 0..360, saturation 0..1, value 0..1} to the listener.
 */
class ColorPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val wheel = Paint(Paint.ANTI_ALIAS_FLAG)
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.WHITE
    }

    private var listener: OnSeekColorListener? = null

    private val hsv = floatArrayOf(0f, 0f, 1f)

    fun setOnSeekColorListener(listener: OnSeekColorListener) {
        this.listener = listener
    }

    private fun radius() = Math.min(width, height) / 2f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val cx = w / 2f
        val cy = h / 2f
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf((it * 60f) % 360f, 1f, 1f)) }
        hues[6] = hues[0]
        val sweep = SweepGradient(cx, cy, hues, null)
        val radial = RadialGradient(cx, cy, Math.max(radius(), 1f), Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        wheel.shader = ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val r = radius()
        canvas.drawCircle(cx, cy, r, wheel)
        val a = Math.toRadians(hsv[0].toDouble())
        val d = hsv[1] * r
        canvas.drawCircle(cx + (d * Math.cos(a)).toFloat(), cy + (d * Math.sin(a)).toFloat(), r / 12, marker)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val r = radius()
                if (r <= 0) return true
                val dx = event.x - width / 2f
                val dy = event.y - height / 2f
                var hue = Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
                if (hue < 0) hue += 360f
                hsv[0] = hue
                hsv[1] = Math.min(1f, Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() / r)
                hsv[2] = 1f
                invalidate()
                if (event.action != MotionEvent.ACTION_DOWN) {
                    listener?.onSeekColorListener(hsv.copyOf())
                }
                parent?.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP)
            }
        }
        return true
    }
}
