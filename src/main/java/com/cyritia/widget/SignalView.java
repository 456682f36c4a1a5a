package com.cyritia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Signal strength as four rising bars. The level is rssi + 127, so 0 is -127 dBm and 127 is 0 dBm;
 * each bar lights from -90, -80, -70 and -60 dBm up.
 */
public class SignalView extends View {

    private static final int[] THRESHOLDS = {127 - 90, 127 - 80, 127 - 70, 127 - 60};

    private final Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int level;

    public SignalView(Context context) {
        this(context, null);
    }

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        on.setColor(Color.rgb(0x2e, 0x9d, 0x3a));
        off.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
    }

    public void setSignal(int level) {
        this.level = level;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float slot = w / THRESHOLDS.length;
        float bottom = getPaddingTop() + h;
        for (int i = 0; i < THRESHOLDS.length; i++) {
            float left = getPaddingLeft() + i * slot + slot * 0.15f;
            float top = bottom - h * (i + 1) / THRESHOLDS.length;
            canvas.drawRect(left, top, left + slot * 0.7f, bottom, level >= THRESHOLDS[i] ? on : off);
        }
    }
}
