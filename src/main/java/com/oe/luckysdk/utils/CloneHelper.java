/*
 * Gives a class a clone() typed as its own generic parameter by casting the shallow copy from
 * Object.clone; if cloning is refused, it logs the error and returns null instead of throwing.
 */
package com.oe.luckysdk.utils;

import android.util.Log;

public class CloneHelper {
    private static final String TAG = CloneHelper.class.getSimpleName();

    public static class SafeCloneable<TYPE> implements Cloneable {
        public SafeCloneable() {}

        @Override
        public TYPE clone() {
            TYPE ret = null;
            try {
                ret = (TYPE) super.clone();
            } catch (CloneNotSupportedException e) {
                Log.e("EasyCloneable", "Clone a object failed(Not supported): " + getClass().getName());
            }
            return ret;
        }
    }
}
