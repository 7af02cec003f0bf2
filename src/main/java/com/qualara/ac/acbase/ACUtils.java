package com.qualara.ac.acbase;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.datarecord.DataVal;

import java.util.List;

/**
 * The collection helpers under this package's name (the older flat layout of acbase): each hands
 * on to com.qualara.ac.acbase.collections.ACUtils or, for the array operations that moved there,
 * com.qualara.ac.acbase.collections.ArrayUtils.
 */
public class ACUtils {

    private ACUtils() {
    }

    /**
     * A new array of size elements, each initialVal.
     */
    public static int[] newArray(int size, int initialVal) {
        return com.qualara.ac.acbase.collections.ACUtils.newArray(size, initialVal);
    }

    /**
     * A new array of size elements, each initialVal.
     */
    public static double[] newArray(int size, double initialVal) {
        return ArrayUtils.newArray(size, initialVal);
    }

    /**
     * Grows the list with nulls or drops elements from its end until it holds newSize elements.
     */
    public static <T> void resize(List<T> list, int newSize) {
        com.qualara.ac.acbase.collections.ACUtils.resize(list, newSize);
    }

    public static int[] toArray(List<Integer> list) {
        return com.qualara.ac.acbase.collections.ACUtils.toArray(list);
    }

    public static double[] toDArray(List<Double> list) {
        return com.qualara.ac.acbase.collections.ACUtils.toDArray(list);
    }

    public static List<Double> toList(double[] arr) {
        return com.qualara.ac.acbase.collections.ACUtils.toList(arr);
    }

    public static List<Integer> toList(int[] arr) {
        return com.qualara.ac.acbase.collections.ACUtils.toList(arr);
    }

    public static <T> List<T> toList(T[] arr) {
        return com.qualara.ac.acbase.collections.ACUtils.toList(arr);
    }

    /**
     * The value of an INT or real-typed value as a double; NaN for other types.
     */
    public static double doubleValue(DataVal val) {
        return com.qualara.ac.acbase.collections.ACUtils.doubleValue(val);
    }

    public static boolean isRealVal(DataVal val) {
        return com.qualara.ac.acbase.collections.ACUtils.isRealVal(val);
    }

    /**
     * True for a STRING value holding a control character (below 32, other than tab, line feed
     * and carriage return).
     */
    public static boolean containsCtrlChar(DataVal val) {
        return com.qualara.ac.acbase.collections.ACUtils.containsCtrlChar(val);
    }

    /**
     * The last element, NaN for a null or empty array.
     */
    public static double back(double[] array) {
        return ArrayUtils.back(array);
    }

    /**
     * The index of the first element equal to num, or -1.
     */
    public static int indexOf(int[] arr, int num) {
        return ArrayUtils.indexOf(arr, num);
    }

    /**
     * Adds from into to element by element (over the common length); returns to.
     */
    public static double[] merge(double[] to, double[] from) {
        return ArrayUtils.merge(to, from);
    }

    public static long[] merge(long[] to, long[] from) {
        return ArrayUtils.merge(to, from);
    }

    /**
     * Subtracts from from to element by element (over the common length); returns to.
     */
    public static double[] extract(double[] to, double[] from) {
        return ArrayUtils.extract(to, from);
    }

    public static long[] extract(long[] to, long[] from) {
        return ArrayUtils.extract(to, from);
    }
}
