/*
 * Thin subclass that only forwards its callback to the support-library helper.
 */
package com.cyritia.widget.recycler;

/**
 * 基于V7包的ItemTouchHelper
 */
public class ItemTouchHelper extends android.support.v7.widget.helper.ItemTouchHelper {

    public ItemTouchHelper(Callback callback) {
        super(callback);
    }
}
