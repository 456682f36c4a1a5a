/*
 * Shows a single child turned a quarter turn counterclockwise: the child is measured with width
 * and height swapped, laid out at the origin and drawn through a rotated canvas. With no child, or
 * more than one, nothing is laid out or drawn.
 */
package com.ws.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RotateLayout extends ViewGroup {

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 1) {
            View child = getChildAt(0);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 1) {
            View child = getChildAt(0);
            // The specs are swapped, so the child's width is bounded by this layout's height: a
            // 200x400 layout lets the child be 400 wide and 200 tall.
            measureChild(child, heightMeasureSpec, widthMeasureSpec);
        }
        // The layout's own size comes from the default measurement of its specs, not from the
        // child.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getChildCount() == 1) {
            View child = getChildAt(0);
            canvas.save();
            // In the 200x400 example the shift is (100-100, 200+200) = (0, 400). After the -90
            // rotation the child's top-left lands at the bottom-left, so the child fills the
            // layout.
            canvas.translate(getMeasuredWidth() / 2 - child.getMeasuredHeight() / 2, getMeasuredHeight() / 2 + child.getMeasuredWidth() / 2); // 先平移
            canvas.rotate(-90
            );// 再旋转
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }
}
