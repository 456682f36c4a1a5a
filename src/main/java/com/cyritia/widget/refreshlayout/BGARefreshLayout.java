package com.cyritia.widget.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Refresh layout that holds the delegate set on it (through BGARefreshLayoutAdapter).
 */
public class BGARefreshLayout extends LinearLayout {

    private BGARefreshLayoutDelegate delegate;

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Told of the layout's refresh events; nothing in the app fires one yet.
     */
    public interface BGARefreshLayoutDelegate {
    }
}
