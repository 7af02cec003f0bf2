/*
 * Static helpers for primitive and object arrays: creation with a fill value, length-changing
 * resize, element-wise arithmetic, reductions and lookups. The shared zero-length constants are
 * returned for empty input or non-positive sizes, so separate calls may hand back the same
 * instance. The arithmetic helpers come in up to three forms: writing into an explicit target,
 * overwriting the left operand, or choosing between the two through bItself. The two-array forms
 * process only the overlap of the two lengths. ACUtils delegates its int array creation here, and
 * the int resize calls back into ACUtils for the size-first argument order.
 */
package com.qualara.ac.acbase.collections;

import com.qualara.datarecord.DataVal;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

    /**
     * These shared zero-length results have no elements, so no caller can change them, and one
     * instance per type serves every empty return.
     */
    static public final double[] ZERO_DOUBLE_ARRAY = new double[0];
    static public final int[] ZERO_INT_ARRAY = new int[0];
    static public final boolean[] ZERO_BOOLEAN_ARRAY = new boolean[0];
    static public final String[] ZERO_STRING_ARRAY = new String[0];
    static public final long[] ZERO_LONG_ARRAY = new long[0];
    static public final Object[] ZERO_OBJECT_ARRAY = new Object[0];

    private ArrayUtils() {
    }

    /**
     * A size of zero or less returns the shared empty array. The fill is skipped for 0 because
     * Java already zero-initialises new arrays.
     */
    static public double[] newArray(double initialVal, int size) {
        if (size <= 0) {
            return ArrayUtils.ZERO_DOUBLE_ARRAY;
        }
        double[] result = new double[size];
        if (initialVal != 0) {
            Arrays.fill(result, initialVal);
        }
        return result;
    }

    /**
     * Size-first spelling of the same method.
     */
    static public double[] newArray(int size, double initialVal) {
        return newArray(initialVal, size);
    }

    /**
     * Uses the same rules as the double version; a non-positive size gives the shared empty long
     * array.
     */
    static public long[] newArray(long initialVal, int size) {
        if (size <= 0) {
            return ArrayUtils.ZERO_LONG_ARRAY;
        }
        long[] result = new long[size];
        if (initialVal != 0) {
            Arrays.fill(result, initialVal);
        }
        return result;
    }

    static public long[] newArray(int size, long initialVal) {
        return newArray(initialVal, size);
    }

    /**
     * Only the fill-first order exists for int here, so ArrayUtils.newArray(5, 3) yields three 5s;
     * ACUtils.newArray provides the size-first order.
     */
    static public int[] newArray(int initialVal, int size) {
        if (size <= 0) {
            return ArrayUtils.ZERO_INT_ARRAY;
        }
        int[] result = new int[size];
        if (initialVal != 0) {
            Arrays.fill(result, initialVal);
        }
        return result;
    }

    /**
     * Skips the fill for false, since new boolean arrays already hold false.
     */
    static public boolean[] newArray(boolean initialVal, int size) {
        if (size <= 0) {
            return ArrayUtils.ZERO_BOOLEAN_ARRAY;
        }
        boolean[] result = new boolean[size];
        if (initialVal) {
            Arrays.fill(result, initialVal);
        }
        return result;
    }

    static public boolean[] newArray(int size, boolean initialVal) {
        return newArray(initialVal, size);
    }

    /**
     * The component type of the array is the runtime class of initialVal, not T. With T = Number
     * and an Integer fill, the result is an Integer[], and storing a Double into it throws
     * ArrayStoreException. A null initialVal returns the shared empty Object array whatever size
     * is. A negative size with a non-null value throws NegativeArraySizeException.
     */
    static public <T> T[] newArray(int size, T initialVal) {
        Object[] result = ArrayUtils.ZERO_OBJECT_ARRAY;
        if (initialVal != null) {
            result = (Object[]) Array.newInstance(initialVal.getClass(), size);
            Arrays.fill(result, initialVal);
        }
        return (T[]) result;
    }

    /**
     * Creates an array of clazz with size elements, all null; a null clazz returns the shared
     * empty Object array.
     */
    static public <T> T[] newArray(int size, Class<T> clazz) {
        Object[] result = ArrayUtils.ZERO_OBJECT_ARRAY;
        if (clazz != null) {
            result = (Object[]) Array.newInstance(clazz, size);
        }
        return (T[]) result;
    }

    /**
     * Replaces every slot with a fresh no-argument instance of clazz; when construction fails, the
     * slot is set to null.
     */
    static public <T> void fill(T[] arr, Class<T> clazz) {
        for (int i = 0; i < arr.length; ++i) {
            T obj = null;
            try {
                obj = clazz.newInstance();
            } catch (InstantiationException ex) {
            } catch (IllegalAccessException ex) {
            }
            arr[i] = obj;
        }
    }

    /**
     * Copies only the common prefix, min(to.length, from.length); elements of to beyond that keep
     * their values.
     */
    static public void copy(double[] to, double[] from) {
        System.arraycopy(from, 0, to, 0, Math.min(to.length, from.length));
    }

    /**
     * Copies row references only, so to and from share the copied rows afterwards.
     */
    static public void copy(double[][] to, double[][] from) {
        System.arraycopy(from, 0, to, 0, Math.min(to.length, from.length));
    }

    /**
     * Performs the same prefix copy as copy, with the target first.
     */
    static public void assign(double[] lhs, double[] rhs) {
        System.arraycopy(rhs, 0, lhs, 0, Math.min(lhs.length, rhs.length));
    }

    static public void assign(int[] lhs, int[] rhs) {
        System.arraycopy(rhs, 0, lhs, 0, Math.min(lhs.length, rhs.length));
    }

    static public double[] sqrt(double[] x) {
        return sqrt(x, false);
    }

    /**
     * With bItself true, x is overwritten and returned; otherwise a new array is filled. Negative
     * elements become NaN.
     */
    static public double[] sqrt(double[] x, boolean bItself) {
        double[] result = bItself ? x : new double[x.length];
        for (int i = 0; i < x.length; i++) {
            result[i] = Math.sqrt(x[i]);
        }
        return result;
    }

    /**
     * Writes the roots of the first min(target.length, x.length) elements into target; later
     * target elements stay as they were.
     */
    static public double[] sqrt(double[] target, double[] x) {
        int n = Math.min(target.length, x.length);
        for (int i = 0; i < n; i++) {
            target[i] = Math.sqrt(x[i]);
        }
        return target;
    }

    static public double sum(double[] x) {
        double result = 0;
        for (double element : x) {
            result += element;
        }
        return result;
    }

    /**
     * Accumulates in int, so a total beyond Integer.MAX_VALUE wraps around.
     */
    static public int sum(int[] x) {
        int result = 0;
        for (int element : x) {
            result += element;
        }
        return result;
    }

    /**
     * An empty array gives 0/0, which is NaN, without an exception.
     */
    static public double average(double[] x) {
        return sum(x) / x.length;
    }

    /**
     * Starts from -Double.MAX_VALUE, which is what an empty array returns. NaN elements fail every
     * comparison and so are skipped.
     */
    static public double max(double[] x) {
        double result = -Double.MAX_VALUE;
        for (double element : x) {
            if (element > result) {
                result = element;
            }
        }
        return result;
    }

    /**
     * An empty array returns Integer.MIN_VALUE.
     */
    static public int max(int[] x) {
        int result = Integer.MIN_VALUE;
        for (int element : x) {
            if (element > result) {
                result = element;
            }
        }
        return result;
    }

    /**
     * Starts from Double.MAX_VALUE, which is what an empty array returns; NaN elements are
     * skipped.
     */
    static public double min(double[] x) {
        double result = Double.MAX_VALUE;
        for (double element : x) {
            if (element < result) {
                result = element;
            }
        }
        return result;
    }

    /**
     * An empty array returns Integer.MAX_VALUE.
     */
    static public int min(int[] x) {
        int result = Integer.MAX_VALUE;
        for (int element : x) {
            if (element < result) {
                result = element;
            }
        }
        return result;
    }

    /**
     * Writes the sums of the overlapping elements into target. Target must hold at least
     * min(lhs.length, rhs.length) elements and may be lhs or rhs itself.
     */
    static public double[] add(double[] target, double[] lhs, double[] rhs) {
        int n = Math.min(lhs.length, rhs.length);
        for (int i = 0; i < n; i++) {
            target[i] = lhs[i] + rhs[i];
        }
        return target;
    }

    /**
     * Overwrites lhs in place.
     */
    static public double[] add(double[] lhs, double[] rhs) {
        return add(lhs, rhs, true);
    }

    /**
     * Processes only the overlap. With lhs of length 4 and rhs of length 2, bItself true returns
     * lhs with elements 0 and 1 summed and elements 2 and 3 untouched. With bItself false, it
     * returns a new array of length 2.
     */
    static public double[] add(double[] lhs, double[] rhs, boolean bItself) {
        int n = Math.min(lhs.length, rhs.length);
        double[] result = bItself ? lhs : new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = lhs[i] + rhs[i];
        }
        return result;
    }

    /**
     * Follows the same target rules as the three-array add.
     */
    static public double[] subtract(double[] target, double[] lhs, double[] rhs) {
        int n = Math.min(lhs.length, rhs.length);
        for (int i = 0; i < n; i++) {
            target[i] = lhs[i] - rhs[i];
        }
        return target;
    }

    /**
     * Overwrites lhs in place.
     */
    static public double[] subtract(double[] lhs, double[] rhs) {
        return subtract(lhs, rhs, true);
    }

    /**
     * Follows the same length rule as add: a new result has the shorter length.
     */
    static public double[] subtract(double[] lhs, double[] rhs, boolean bItself) {
        int n = Math.min(lhs.length, rhs.length);
        double[] result = bItself ? lhs : new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = lhs[i] - rhs[i];
        }
        return result;
    }

    /**
     * Follows the same target rules as the three-array add, storing products.
     */
    static public double[] mul(double[] target, double[] lhs, double[] rhs) {
        int n = Math.min(lhs.length, rhs.length);
        for (int i = 0; i < n; i++) {
            target[i] = lhs[i] * rhs[i];
        }
        return target;
    }

    static public double[] mul(double[] lhs, double[] rhs) {
        return mul(lhs, rhs, true);
    }

    static public double[] mul(double[] lhs, double[] rhs, boolean bItself) {
        int n = Math.min(lhs.length, rhs.length);
        double[] result = bItself ? lhs : new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = lhs[i] * rhs[i];
        }
        return result;
    }

    static public double[] mul(double[] lhs, double val) {
        return mul(lhs, val, true);
    }

    /**
     * With the scalar on the left, returns a new array and leaves rhs unchanged, unlike mul(lhs,
     * val), which overwrites lhs.
     */
    static public double[] mul(double val, double[] rhs) {
        return mul(rhs, val, false);
    }

    static public double[] mul(double[] lhs, double val, boolean bItself) {
        double[] result = bItself ? lhs : new double[lhs.length];
        for (int i = 0; i < lhs.length; i++) {
            result[i] = lhs[i] * val;
        }
        return result;
    }

    /**
     * Overwrites lhs; products wrap around on int overflow.
     */
    static public int[] mul(int[] lhs, int val) {
        return mul(lhs, val, true);
    }

    /**
     * Leaves rhs unchanged and returns a new array.
     */
    static public int[] mul(int val, int[] rhs) {
        return mul(rhs, val, false);
    }

    static public int[] mul(int[] lhs, int val, boolean bItself) {
        int[] result = bItself ? lhs : new int[lhs.length];
        for (int i = 0; i < lhs.length; i++) {
            result[i] = lhs[i] * val;
        }
        return result;
    }

    static public double[] div(double[] lhs, double[] rhs) {
        return div(lhs, rhs, true);
    }

    /**
     * Floating division never throws here: x/0 gives an infinity and 0/0 gives NaN.
     */
    static public double[] div(double[] lhs, double[] rhs, boolean bItself) {
        int n = Math.min(lhs.length, rhs.length);
        double[] result = bItself ? lhs : new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = lhs[i] / rhs[i];
        }
        return result;
    }

    static public double[] div(double[] lhs, double val) {
        return div(lhs, val, true);
    }

    /**
     * Divides every element of lhs by val, in place when bItself is true.
     */
    static public double[] div(double[] lhs, double val, boolean bItself) {
        double[] result = bItself ? lhs : new double[lhs.length];
        for (int i = 0; i < lhs.length; i++) {
            result[i] = lhs[i] / val;
        }
        return result;
    }

    /**
     * Writes into output, which must be at least lhs.length long and may be lhs itself.
     */
    static public double[] div(double[] output, double[] lhs, double val) {
        for (int i = 0; i < lhs.length; i++) {
            output[i] = lhs[i] / val;
        }
        return output;
    }

    /**
     * Always builds a new array; a null input returns the shared empty array.
     */
    static public double[] negative(double[] lhs) {
        double[] result = ZERO_DOUBLE_ARRAY;
        if (lhs != null) {
            result = new double[lhs.length];
            for (int i = 0; i < lhs.length; ++i) {
                result[i] = -lhs[i];
            }
        }
        return result;
    }

    /**
     * Returns array itself when the length already matches, so the result is not always a copy.
     * Otherwise a new array keeps the common prefix and zero-fills any new tail. A negative
     * newSize throws NegativeArraySizeException.
     */
    static public int[] resize(int[] array, int newSize) {
        int[] result = null;
        if (array == null) {
            result = new int[newSize];
        } else if (array.length != newSize) {
            result = new int[newSize];
            System.arraycopy(array, 0, result, 0, Math.min(array.length, newSize));
        } else {
            result = array;
        }
        return result;
    }

    static public double[] resize(double[] array, int newSize) {
        double[] result = null;
        if (array == null) {
            result = new double[newSize];
        } else if (array.length != newSize) {
            result = new double[newSize];
            System.arraycopy(array, 0, result, 0, Math.min(array.length, newSize));
        } else {
            result = array;
        }
        return result;
    }

    /**
     * New slots get initialVal; for example, [1, 2] resized to 4 with 9 gives [1, 2, 9, 9]. When
     * shrinking, only the prefix is kept.
     */
    static public int[] resize(int[] array, int newSize, int initialVal) {
        int[] result = null;
        if (array == null) {
            // Goes through ACUtils for the size-first int order, so a null array with newSize of
            // zero or less yields the shared empty array rather than a new one.
            result = ACUtils.newArray(newSize, initialVal);
        } else if (array.length != newSize) {
            result = new int[newSize];
            System.arraycopy(array, 0, result, 0, Math.min(array.length, newSize));
            if (newSize > array.length) {
                Arrays.fill(result, array.length, newSize, initialVal);
            }
        } else {
            result = array;
        }
        return result;
    }

    static public double[] resize(double[] array, int newSize, double initialVal) {
        double[] result = null;
        if (array == null) {
            // Resolves to the size-first double overload, so a newSize of zero or less yields the
            // shared empty array.
            result = newArray(newSize, initialVal);
        } else if (array.length != newSize) {
            result = new double[newSize];
            System.arraycopy(array, 0, result, 0, Math.min(array.length, newSize));
            if (newSize > array.length) {
                Arrays.fill(result, array.length, newSize, initialVal);
            }
        } else {
            result = array;
        }
        return result;
    }

    /**
     * Returns the last element, or null for a null or empty list, so a stored null looks the same
     * as no element.
     */
    static public <T> T back(List<T> list) {
        if (list == null) {
            return null;
        }
        if (list.isEmpty()) {
            return null;
        }
        return list.get(list.size() - 1);
    }

    /**
     * Returns 0 for a null or empty array, which cannot be told apart from a last element of 0.
     */
    static public int back(int[] array) {
        if (array == null) {
            return 0;
        }
        if (array.length == 0) {
            return 0;
        }
        return array[array.length - 1];
    }

    /**
     * NaN marks a null or empty array.
     */
    static public double back(double[] array) {
        if (array == null) {
            return Double.NaN;
        }
        if (array.length == 0) {
            return Double.NaN;
        }
        return array[array.length - 1];
    }

    static public int size(double[] array) {
        return (array != null) ? array.length : 0;
    }

    static public int size(int[] array) {
        return (array != null) ? array.length : 0;
    }

    /**
     * Scans linearly and returns the first matching index, or -1 if the value is absent or arr is
     * null.
     */
    static public int indexOf(int[] arr, int num) {
        int result = -1;
        if (arr == null) {
            return result;
        }
        for (int i = 0; i < arr.length; i++) {
            if (num == arr[i]) {
                return i;
            }
        }
        return result;
    }

    /**
     * Compares with num.equals, so num must be non-null; returns the first match or -1.
     */
    static public int indexOf(DataVal[] arr, DataVal num) {
        int result = -1;
        if (arr == null) {
            return result;
        }
        for (int i = 0; i < arr.length; ++i) {
            if (num.equals(arr[i])) {
                return i;
            }
        }
        return result;
    }

    /**
     * Adds from into to, element by element over the common prefix, in place, and returns to.
     */
    static public int[] merge(int[] to, int[] from) {
        int n = Math.min(to.length, from.length);
        for (int i = 0; i < n; ++i) {
            to[i] += from[i];
        }
        return to;
    }

    static public double[] merge(double[] to, double[] from) {
        int n = Math.min(to.length, from.length);
        for (int i = 0; i < n; ++i) {
            to[i] += from[i];
        }
        return to;
    }

    static public long[] merge(long[] to, long[] from) {
        int n = Math.min(to.length, from.length);
        for (int i = 0; i < n; ++i) {
            to[i] += from[i];
        }
        return to;
    }

    /**
     * Subtracts from out of to, element by element over the common prefix, in place, and returns
     * to.
     */
    static public int[] extract(int[] to, int[] from) {
        int n = Math.min(to.length, from.length);
        for (int i = 0; i < n; ++i) {
            to[i] -= from[i];
        }
        return to;
    }

    static public double[] extract(double[] to, double[] from) {
        int n = Math.min(to.length, from.length);
        for (int i = 0; i < n; ++i) {
            to[i] -= from[i];
        }
        return to;
    }

    static public long[] extract(long[] to, long[] from) {
        int n = Math.min(to.length, from.length);
        for (int i = 0; i < n; ++i) {
            to[i] -= from[i];
        }
        return to;
    }

    /**
     * Builds a new array with left followed by right; for example, [1, 2] and [3] give [1, 2, 3].
     * Neither argument may be null.
     */
    static public int[] concat(int[] left, int[] right) {
        int[] result = new int[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    /**
     * 将一维数组从前向后按行依次填充为 nFirstDefined 行的二维数组，
     * 要求 originalData.length 能被 nFirstDefined 整除，否则可能抛出异常
     *
     * @param originalData  原始数据
     * @param nFirstDefined 第一维的长度（行数）
     * @return 二维数组，每行长度为 originalData.length / nFirstDefined
     */
    static public double[][] toArrayArray(double[] originalData, int nFirstDefined) {
        int oningLen = originalData.length;
        int verLen = nFirstDefined;
        // Integer division sets the row length; for example, 6 values with nFirstDefined 2 give
        // rows of 3. An nFirstDefined of 0 throws ArithmeticException here, and an empty
        // originalData yields nFirstDefined empty rows.
        int horLen = oningLen / verLen;
        double[][] mdResult = new double[verLen][horLen];
        int firstIndex = 0;
        int secondIndex = 0;
        for (int i = 0; i < originalData.length; ++i) {
            // Starts a new row at each multiple of horLen after the first element. The i != 0 test
            // runs first, so i % horLen is never computed for element 0. With 6 values and rows of
            // 3, i = 3 moves to row 1.
            if ((0 != i) && (0 == i % horLen)) {
                firstIndex++;
                secondIndex = 0;
            }
            mdResult[firstIndex][secondIndex] = originalData[i];
            secondIndex++;
        }
        return mdResult;
    }
}
