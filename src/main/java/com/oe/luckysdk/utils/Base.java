package com.oe.luckysdk.utils;

public final class Base {
    /**
     * A base for classes that hand themselves out as their own subtype.
     */
    public static abstract class SelfTyped<T> {
        @SuppressWarnings("unchecked")
        protected T self() {
            return (T) this;
        }
    }
}
