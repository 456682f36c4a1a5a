/*
 * Data-binding adapter: the bga_refresh_delegate layout attribute sets a BGARefreshLayout's
 * delegate through its setDelegate.
 */
package com.cyritia.widget.refreshlayout.adapters;

import android.databinding.BindingAdapter;

import com.cyritia.widget.refreshlayout.BGARefreshLayout;

public class BGARefreshLayoutAdapter {

    @BindingAdapter("bga_refresh_delegate")
    public static void setDelegate(BGARefreshLayout view,
                                   BGARefreshLayout.BGARefreshLayoutDelegate delegate) {
        view.setDelegate(delegate);
    }


}
