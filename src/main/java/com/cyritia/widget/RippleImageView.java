package com.cyritia.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * ImageView with rings that keep spreading out from its centre and fading once
 * startWaveAnimation() has been called; the image is drawn over them.
 */
public class RippleImageView extends ImageView {

    private static final int WAVES = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator animator;

    /** 0..1, how far the first ring has spread. */
    private float phase;

    public RippleImageView(Context context) {
        this(context, null);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
    }

    public void startWaveAnimation() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator != null) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float max = Math.min(cx, cy);
            for (int i = 0; i < WAVES; i++) {
                float p = (phase + (float) i / WAVES) % 1f;
                paint.setAlpha((int) (160 * (1 - p)));
                canvas.drawCircle(cx, cy, max * (0.4f + 0.6f * p), paint);
            }
        }
        super.onDraw(canvas);
    }
}
