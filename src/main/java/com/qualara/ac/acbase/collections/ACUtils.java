/*
 * Static helpers that convert between boxed lists and primitive arrays, grow or shrink lists in
 * place, format arrays as text, and read numbers or control characters out of DataVal values. Null
 * or empty input to the list-to-array converters maps onto the shared zero-length arrays held by
 * ArrayUtils, while the array-to-list converters pass null straight through. The three resize
 * overloads follow one scheme: append to grow, remove from the tail to shrink. The newList helpers
 * build on that scheme. No state is kept, and the private constructor blocks instances.
 */
package com.qualara.ac.acbase.collections;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ACUtils {
    private ACUtils() {
    }

    /**
     * Size-first wrapper: the int overload in ArrayUtils takes the fill value first, so the
     * arguments are swapped here. A size of zero or less returns the shared empty int array.
     */
    public static int[] newArray(int size, int initialVal) {
        return ArrayUtils.newArray(initialVal, size);
    }

    /**
     * Builds a list holding size nulls rather than an empty list with that capacity, so set(i,
     * value) works at once for every index below size. A negative size makes the ArrayList
     * constructor throw IllegalArgumentException.
     */
    public static <T> List<T> newList(int size) {
        List<T> result = new ArrayList<T>(size);
        resize(result, size);
        return result;
    }

    /**
     * Each slot receives its own instance from the no-argument constructor of clazz. A slot gets
     * null where that construction fails, as in the class-based resize.
     */
    public static <T> List<T> newList(int size, Class<T> clazz) {
        List<T> result = new ArrayList<T>(size);
        resize(result, size, clazz);
        return result;
    }

    /**
     * Grows by appending initialVal, so every new slot holds the same reference, and shrinks by
     * dropping tail elements. A null list is ignored, and an equal size changes nothing.
     */
    public static <T> void resize(List<T> list, int newSize, T initialVal) {
        if (list == null) return;

        final int size = list.size();
        if (size < newSize) {
            for (int i = size; i < newSize; ++i) {
                list.add(initialVal);
            }
        } else if (size > newSize) {
            // Removes from the last index downward so earlier indices stay valid and the list
            // shifts nothing; for example, shrinking size 5 to 3 removes index 4, then index 3.
            for (int i = size - 1; i >= newSize; i--) {
                list.remove(i);
            }
        }
    }

    /**
     * Works like the valued overload, using null as the fill value.
     */
    public static <T> void resize(List<T> list, int newSize) {
        if (list == null) return;

        final int size = list.size();
        if (size < newSize) {
            for (int i = size; i < newSize; ++i) {
                list.add(null);
            }
        } else if (size > newSize) {
            for (int i = size - 1; i >= newSize; i--) {
                list.remove(i);
            }
        }
    }

    /**
     * Each added slot gets a fresh object from clazz.newInstance(), so new elements are never
     * shared; shrinking works as in the other overloads.
     */
    public static <T> void resize(List<T> list, int newSize, Class<T> clazz) {
        if (list == null) return;

        final int size = list.size();
        if (size < newSize) {
            for (int i = size; i < newSize; ++i) {
                T obj = null;
                // A class that cannot be instantiated reflectively lands in one of the catches
                // below, which adds null instead of aborting the resize, so callers must allow
                // null elements.
                try {
                    obj = clazz.newInstance();
                } catch (IllegalAccessException e) {
                    obj = null;
                } catch (InstantiationException e) {
                    obj = null;
                }
                list.add(obj);

            }
        } else if (size > newSize) {
            for (int i = size - 1; i >= newSize; i--) {
                list.remove(i);
            }
        }
    }

    /**
     * Unboxes each Integer, so a null element throws NullPointerException. Null or empty input
     * returns the shared ArrayUtils.ZERO_INT_ARRAY, not a new array.
     */
    static public int[] toArray(List<Integer> vct) {
        if (vct == null || vct.isEmpty())
            return ArrayUtils.ZERO_INT_ARRAY;

        int[] result = new int[vct.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = vct.get(i);
        }
        return result;
    }

    /**
     * Copies references into a fresh array. Null or empty input returns the shared empty String
     * array, so callers cannot count on getting a distinct object.
     */
    static public String[] toStringArray(List<String> vct) {
        if (vct == null || vct.isEmpty())
            return ArrayUtils.ZERO_STRING_ARRAY;

        String[] result = new String[vct.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = vct.get(i);
        }
        return result;
    }

    /**
     * Converts row by row through toArray, so rows may differ in length and a null or empty row
     * becomes the shared empty int array. An empty outer list gives a new int[0][].
     */
    static public int[][] toArrayArray(List<ArrayList<Integer>> vvct) {
        if (vvct == null || vvct.isEmpty())
            return new int[0][];

        int[][] result = new int[vvct.size()][];

        for (int i = 0; i < result.length; i++) {
            result[i] = toArray(vvct.get(i));
        }

        return result;
    }

    /**
     * Unboxes as toArray does; null or empty input returns ArrayUtils.ZERO_DOUBLE_ARRAY.
     */
    static public double[] toDArray(List<Double> vct) {
        if (vct == null || vct.isEmpty())
            return ArrayUtils.ZERO_DOUBLE_ARRAY;

        double[] result = new double[vct.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = vct.get(i);
        }
        return result;
    }

    /**
     * Unboxes each Boolean; null or empty input returns the shared empty boolean array.
     */
    static public boolean[] toBooleanArray(List<Boolean> vct) {
        if (vct == null || vct.isEmpty())
            return ArrayUtils.ZERO_BOOLEAN_ARRAY;

        boolean[] result = new boolean[vct.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = vct.get(i);
        }
        return result;
    }

    /**
     * Unlike the list-to-array converters, a null array gives null rather than an empty list; an
     * empty array gives a new empty list.
     */
    static public List<Double> toList(double[] arr) {
        if (arr == null)
            return null;
        List<Double> result = new ArrayList<Double>(arr.length);
        for (int i = 0; i < arr.length; ++i) {
            result.add(arr[i]);
        }
        return result;
    }

    static public List<Integer> toList(int[] arr) {
        if (arr == null)
            return null;
        List<Integer> result = new ArrayList<Integer>(arr.length);
        for (int i = 0; i < arr.length; ++i) {
            result.add(arr[i]);
        }
        return result;
    }

    /**
     * Copies references into a new ArrayList, so later writes to the array do not show in the
     * list. The int[] and double[] arguments go to the boxing overloads instead.
     */
    static public <T> List<T> toList(T[] arr) {
        if (arr == null)
            return null;
        List<T> result = new ArrayList<T>(arr.length);
        for (int i = 0; i < arr.length; ++i) {
            result.add(arr[i]);
        }
        return result;
    }

    static public <T> int size(List<T> array) {
        return (array != null) ? array.size() : 0;
    }

    /**
     * Sums the lengths of all buffers; for example, buffers of 3 and 5 bytes give 8. A null list
     * gives 0, while a null buffer inside it throws NullPointerException.
     */
    static public int deepSize(List<byte[]> array) {
        int result = 0;
        if (array != null) {
            for (byte[] byteBuf : array) {
                result += byteBuf.length;
            }
        }
        return result;
    }

    /**
     * Treats a null list as empty.
     */
    static public <T> boolean isEmpty(List<T> array) {
        return (array != null) ? array.isEmpty() : true;
    }

    /**
     * Prints 10 values per line: nRows full lines, then the lastRow remainder. For example, 23
     * values give two lines of 10 and one line of 3. Each value is followed by a space, and a
     * final newline is always appended, so a length that is a multiple of 10 ends with an empty
     * line.
     */
    static public String displayDArray(double[] arr, String name) {
        String result = name + " = ";
        if (arr == null || arr.length == 0) {
            result += "<Empty>\n";
            return result;
        }

        final int nInRow = 10;
        int length = arr.length;
        final int nRows = length / nInRow;
        final int lastRow = length - nRows * nInRow;

        int index = 0;
        for (int i = 0; i < nRows; ++i) {
            for (int j = 0; j < nInRow; ++j) {
                result += arr[index++] + " ";
            }
            result += "\n";
        }
        for (int j = 0; j < lastRow; ++j) {
            result += arr[index++] + " ";
        }
        result += "\n";
        return result;
    }

    /**
     * Uses the same layout as displayDArray with 20 values per line; for example, 45 values give
     * two full lines and a line of 5.
     */
    static public String displayIArray(int[] arr, String name) {
        String result = name + " = ";
        if (arr == null || arr.length == 0) {
            result += "<Empty>\n";
            return result;
        }

        final int nInRow = 20;
        int length = arr.length;
        final int nRows = length / nInRow;
        final int lastRow = length - nRows * nInRow;

        int index = 0;
        for (int i = 0; i < nRows; ++i) {
            for (int j = 0; j < nInRow; ++j) {
                result += arr[index++] + " ";
            }
            result += "\n";
        }
        for (int j = 0; j < lastRow; ++j) {
            result += arr[index++] + " ";
        }
        result += "\n";
        return result;
    }

    /**
     * Boxes each value into result; arr must be non-null.
     */
    static public void addAll(Collection<Integer> result, int[] arr) {
        for (int value : arr) {
            result.add(value);
        }
    }

    /**
     * Makes a two-level copy: the outer clone still shares rows, so each row is then cloned in
     * turn, and writes to the copy never reach val. Every row must be non-null.
     */
    static public double[][] clone(double[][] val) {
        double[][] result = val.clone();
        for (int i = 0; i < val.length; ++i) {
            result[i] = val[i].clone();
        }
        return result;
    }

    /**
     * Makes the same two-level copy for int rows.
     */
    static public int[][] clone(int[][] val) {
        int[][] result = val.clone();
        for (int i = 0; i < val.length; ++i) {
            result[i] = val[i].clone();
        }
        return result;
    }

    /**
     * Reads REAL, DATE, TIME and TIMESTAMP through RealVal and INT through IntVal, so a value of
     * those types must be an instance of that class or the cast fails. Any other type gives NaN.
     */
    static public double doubleValue(DataVal val) {
        double result = Double.NaN;
        DataVal.DataType dataType = val.getDataType();
        if (isRealType(dataType)) {
            result = ((RealVal) val).getVal();
        } else if (dataType == DataVal.DataType.INT) {
            result = ((IntVal) val).getVal();
        }
        return result;
    }

    static public boolean isRealVal(DataVal val) {
        DataVal.DataType dataType = val.getDataType();
        return isRealType(dataType);
    }

    /**
     * Defines the set of types that doubleValue reads as RealVal.
     */
    static public boolean isRealType(DataVal.DataType dataType) {
        return (dataType == DataVal.DataType.REAL ||
                dataType == DataVal.DataType.DATE ||
                dataType == DataVal.DataType.TIME ||
                dataType == DataVal.DataType.TIMESTAMP);
    }

    /**
     * Returns true on the first char below 32 other than tab, line feed or carriage return; for
     * example, U+0001 makes it true while a lone tab does not. Codes 32 and above, including 127,
     * never count. A null text throws NullPointerException.
     */
    static public boolean containsCtrlChar(String text) {
        int length = text.length();
        for (int ix = 0; ix < length; ++ix) {
            char c = text.charAt(ix);
            if (c < 32 && (c != '\t' && c != '\n' && c != '\r')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans only STRING values; every other type gives false.
     */
    static public boolean containsCtrlChar(DataVal val) {
        if (val.getDataType() == DataVal.DataType.STRING) {
            return containsCtrlChar(((StringVal) val).getVal());
        }
        return false;
    }

    /**
     * Returns the list the caller should keep, which may be a different object. When both are
     * non-null, rhs is copied into lhs in place and lhs is returned. A null rhs returns null and
     * leaves the contents of lhs untouched. A null lhs returns a new copy of rhs. Both null
     * returns null.
     */
    static public <T> List<T> assign(List<T> lhs, List<T> rhs) {
        if (lhs != null) {
            if (rhs != null) {
                lhs.clear();
                lhs.addAll(rhs);
            } else {
                lhs = null;
            }
        } else if (rhs != null) {
            lhs = new ArrayList<T>(rhs);
        }
        return lhs;
    }
}
