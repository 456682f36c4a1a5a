/*
 * Wraps one value in a public mutable field readable and replaceable after handing out.
 */
package com.oe.luckysdk.utils;

public final class Holders {
	public final static class ValueHolder<TYPE> {
		public ValueHolder(TYPE value) {
			this.value = value;
		}

		public TYPE value = null;
	}
}
