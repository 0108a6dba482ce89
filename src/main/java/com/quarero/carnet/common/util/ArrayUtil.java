/*
 * Finds the element before or after a given value in an array, optionally wrapping around at the
 * ends. The generic versions do the search, and the int and long versions box their arrays through
 * ObjectUtil first. The search stops at the first element equal to value under
 * ObjectUtil.isEquals, so duplicates resolve to their first occurrence.
 */
package com.quarero.carnet.common.util;

public class ArrayUtil {

    private ArrayUtil() {
        // Throwing here also blocks reflective construction, so the class only holds static
        // methods.
        throw new AssertionError();
    }

    public static <V> boolean isEmpty(V[] source) {
        return source == null || source.length == 0;
    }


    /**
     * Returns the element before value's first match. For source {a, b, c}: value b gives a, and
     * value a gives c when recycle is true or def when it is false. A value that is absent, or a
     * null or empty array, gives def.
     */
    public static <V> V getLast(V[] source, V value, V def, boolean recycle) {
        if (isEmpty(source)) {
            return def;
        }

        int position = -1;
        for (int i = 0; i < source.length; i++) {
            if (ObjectUtil.isEquals(value, source[i])) {
                position = i;
                break;
            }
        }

        // No current position
        if (position == -1) {
            return def;
        }

        // First position
        if (position == 0) {
            return recycle ? source[source.length - 1] : def;
        }

        return source[position - 1];
    }


    /**
     * Mirror of getLast. For {a, b, c}: b gives c, and c gives a with recycle or def without it.
     */
    public static <V> V getNext(V[] source, V value, V def, boolean recycle) {
        if (isEmpty(source)) {
            return def;
        }

        int position = -1;
        for (int i = 0; i < source.length; i++) {
            if (ObjectUtil.isEquals(value, source[i])) {
                position = i;
                break;
            }
        }

        // No current position
        if (position == -1) {
            return def;
        }

        // Last position
        if (position == source.length - 1) {
            return recycle ? source[0] : def;
        }

        return source[position + 1];
    }


    /**
     * null is the default, so a null result can mean either no neighbour or a null element.
     */
    public static <V> V getLast(V[] source, V value, boolean recycle) {
        return getLast(source, value, null, recycle);
    }


    public static <V> V getNext(V[] source, V value, boolean recycle) {
        return getNext(source, value, null, recycle);
    }


    /**
     * Unlike the generic version, an empty array throws instead of returning def. value and def
     * are boxed to Long for the generic lookup, and the result is unboxed on return.
     */
    public static long getLast(long[] source, long value, long def, boolean recycle) {
        if (source.length == 0) {
            throw new IllegalArgumentException("The length of source array must be greater than 0.");
        }

        return getLast(ObjectUtil.transformLongArray(source), value, def, recycle);
    }


    public static long getNext(long[] source, long value, long def, boolean recycle) {
        if (source.length == 0) {
            throw new IllegalArgumentException("The length of source array must be greater than 0.");
        }

        return getNext(ObjectUtil.transformLongArray(source), value, def, recycle);
    }


    /**
     * Same behaviour as the long overload, with Integer boxing.
     */
    public static int getLast(int[] source, int value, int def, boolean recycle) {
        if (source.length == 0) {
            throw new IllegalArgumentException("The length of source array must be greater than 0.");
        }

        return getLast(ObjectUtil.transformIntArray(source), value, def, recycle);
    }


    public static int getNext(int[] source, int value, int def, boolean recycle) {
        if (source.length == 0) {
            throw new IllegalArgumentException("The length of source array must be greater than 0.");
        }

        return getNext(ObjectUtil.transformIntArray(source), value, def, recycle);
    }
}
