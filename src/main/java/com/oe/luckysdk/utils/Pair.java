/*
 * Holds two mutable public values compared field by field with equals; hashCode bitwise-ORs the
 * two hash codes, so equal pairs share a hash.
 */
package com.oe.luckysdk.utils;

public class Pair<F, S> {
	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		return (o == this) || (o != null && o instanceof Pair && first.equals(((Pair<?, ?>) o).first)
				&& second.equals(((Pair<?, ?>) o).second));
	}

	@Override
	public int hashCode() {
		return first.hashCode() | second.hashCode();
	}

	@Override
	public String toString() {
		return "{ first: " + first + ", second: " + second + "}";
	}
}
