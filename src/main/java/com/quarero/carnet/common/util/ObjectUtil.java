/*
 * Static helpers for null-tolerant equality and comparison, null-to-string conversion, and boxing
 * or unboxing of long and int arrays; the private constructor throws, so the class is never
 * instantiated.
 */
package com.quarero.carnet.common.util;

public class ObjectUtil {

	private ObjectUtil() {
		throw new AssertionError();
	}

	public static boolean isEquals(Object actual, Object expected) {
		// Two nulls are equal; otherwise actual.equals decides, so an equals that is not symmetric
		// can give a different answer with the arguments swapped.
		return actual == expected
				|| (actual == null ? expected == null : actual
						.equals(expected));
	}

	public static String nullStrToEmpty(Object str) {
		return (str == null ? "" : (str instanceof String ? (String) str : str
				.toString()));
	}

	public static Long[] transformLongArray(long[] source) {
		Long[] destin = new Long[source.length];
		for (int i = 0; i < source.length; i++) {
			destin[i] = source[i];
		}
		return destin;
	}

	public static long[] transformLongArray(Long[] source) {
		long[] destin = new long[source.length];
		for (int i = 0; i < source.length; i++) {
			// A null element fails unboxing with a NullPointerException, as does a null array.
			destin[i] = source[i];
		}
		return destin;
	}

	public static Integer[] transformIntArray(int[] source) {
		Integer[] destin = new Integer[source.length];
		for (int i = 0; i < source.length; i++) {
			destin[i] = source[i];
		}
		return destin;
	}

	public static int[] transformIntArray(Integer[] source) {
		int[] destin = new int[source.length];
		for (int i = 0; i < source.length; i++) {
			destin[i] = source[i];
		}
		return destin;
	}

	public static <V> int compare(final V o1, final V o2) {
		if (o1 == null) {
			return o2 == null ? 0 : -1;
		} else if (o2 == null) {
			return 1;
		} else {
			// Null sorts before any value; a non-null o1 that is not Comparable throws
			// ClassCastException.
			Comparable<V> comparable = (Comparable<V>) o1;
			return comparable.compareTo(o2);
		}
	}
}
