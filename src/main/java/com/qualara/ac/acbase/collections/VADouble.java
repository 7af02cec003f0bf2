package com.qualara.ac.acbase.collections;

import com.qualara.math.MissingValue;

import java.util.Arrays;

/**
 * Class that manages double arrays flexible but simple.
 * 
 */
public class VADouble implements Assignable<VADouble>, Cloneable {

	private double[] array = ArrayUtils.ZERO_DOUBLE_ARRAY;

	/**
	 * Create empty array.
	 */
	public VADouble() {
	}

	/**
	 * Create "size" elements with SysMis.
	 * 
	 * @param size
	 *            Initial size.
	 */
	public VADouble(final int size) {
		// New elements start as NaN, the same value setMissing writes.
		this(Double.NaN, size);
	}

	/**
	 * Create size elements with the given value.
	 * 
	 * @param iniVal
	 *            Value to use to fill the array.
	 * @param size
	 *            Initial size.
	 */
	public VADouble(final double iniVal, final int size) {
		array = ArrayUtils.newArray(iniVal, size);
	}
	
	/**
	 * Constructor enabling initialization with an existing array.
	 * 
	 * @param values
	 *            initial array values
	 */
	public VADouble(final double[] values) {
		// The input is copied, and null gives the shared empty array.
		array = (values != null) ? values.clone() : ArrayUtils.ZERO_DOUBLE_ARRAY;
	}

	/**
	 * Resize with value 0.
	 * 
	 * @param n
	 *            New size.
	 */
	public void resize(final int n) {
		// New slots are filled with 0 here, while the size constructor fills them with NaN.
		resize(n, 0);
	}

	/***
	 * Resize and set new elements to another value.
	 * 
	 * @param n
	 *            New Size.
	 * @param v
	 *            Value to set.
	 */
	public void resize(final int n, final double v) {
		if (n != array.length) {
			// A size of zero or less gives the shared empty constant. New slots hold v and the old
			// prefix is copied over them; e.g. length 2 resized to 4 with NaN keeps slots 0-1 and
			// sets 2-3 to NaN.
			final double[] arr = n <= 0 ? ArrayUtils.ZERO_DOUBLE_ARRAY
					: ArrayUtils.newArray(v, n);
			if (array.length > 0 && n > 0) {
				System.arraycopy(array, 0, arr, 0, Math.min(n, array.length));
			}
			array = arr;
		}
	}

	@Override
	public VADouble assign(final VADouble rhs) {
		if (this != rhs) {
			assign(rhs.array);
		}
		return this;
	}

	/**
	 * Assign an array to this VADouble. This is done by creating a deep copy of
	 * the given array. There's just an exception. If arr is {@code null}, an
	 * empty array is created.
	 * 
	 * @param arr
	 *            Array to assign.
	 */
	public void assign(final double[] arr) {
		if (arr != null) {
			// Equal lengths reuse the existing array, so references handed out by get or toArray
			// see the new values.
			if (array.length != arr.length) {
				array = arr.clone();
			} else {
				System.arraycopy(arr, 0, array, 0, arr.length);
			}
		} else {
			array = ArrayUtils.ZERO_DOUBLE_ARRAY;
		}
	}

	/**
	 * Assign to this VADouble a new size of "sz" elements, each with the value
	 * "v".
	 * 
	 * @param sz
	 *            Size.
	 * @param v
	 *            Value.
	 */
	public void assign(final int sz, final double v) {
		if (array.length != sz) {
			array = ArrayUtils.newArray(v, sz);
		} else {
			fill(v);
		}
	}

	/**
	 * Returns the array.
	 * 
	 * @return the raw array
	 */
	public double[] toArray() {
		return array;
	}

	/**
	 * Return the underlying array.
	 * 
	 * @return Internal array.
	 */
	public double[] get() {
		return array;
	}

	/**
	 * Clears the array.
	 */
	public void clear() {
		// Replaces the array rather than zeroing it, so arrays handed out earlier keep their
		// contents.
		array = ArrayUtils.ZERO_DOUBLE_ARRAY;
	}

	/**
	 * Access (const) the i-th element.
	 * 
	 * @param i
	 *            Index of the element to get.
	 * @return Value of the i-th element.
	 */
	public double get(final int i) {
		return array[i];
	}
	

	/**
	 * Access (const) the last element of this array.
	 * 
	 * @return Double value or SysMis (Double.NaN) if array is empty.
	 */
	public double back() {
		// An empty array returns NaN, the same value setMissing stores; check size() to tell them
		// apart.
		return array.length > 0 ? array[array.length -1] : Double.NaN;
	}

	/**
	 * Access (const) the first element of this array.
	 * 
	 * @return Double value or SysMis (Double.NaN) if array is empty.
	 */
	public double front() {
		return array.length > 0 ? array[0] : Double.NaN;
	}

	/**
	 * Set the value of the i-th element to v.
	 * 
	 * @param i
	 *            Index.
	 * @param v
	 *            Value.
	 */
	public void set(final int i, final double v) {
		array[i] = v;
	}

	/**
	 * Add addValue to the i-th element.
	 * 
	 * @param i
	 *            Index.
	 * @param addValue
	 *            Value to add.
	 */
	public void add(final int i, final double addValue) {
		array[i] += addValue;
	}

	/**
	 * Check if the i-th element is missing.
	 * 
	 * @param i
	 *            Index.
	 * @return True if missing.
	 */
	public boolean isMissing(final int i) {
		return MissingValue.isMissing(array[i]);
	}

	/**
	 * Set the i-th element to SysMis.
	 * 
	 * @param i
	 *            Index.
	 */
	public void setMissing(final int i) {
		array[i] = Double.NaN;
	}

	/**
	 * Set all elements to v.
	 * 
	 * @param v
	 *            Value to set.
	 */
	public void fill(final double v) {
		Arrays.fill(array, v);
	}

	/**
	 * Attach an Array to this VADouble. The array is used directly, not
	 * copied.
	 * 
	 * @param arr
	 *            Array to attach.
	 */
	public void attach(final double[] arr) {
		array = arr;
	}

	/**
	 * Detach this VADouble. The underlying array is handed out and this
	 * VADouble becomes empty.
	 * 
	 * @return Underlying Array as Java-double[]
	 */
	public double[] detach() {
		double[] arr = array;
		array = ArrayUtils.ZERO_DOUBLE_ARRAY;
		return arr;
	}

	/**
	 * Size of the array.
	 * 
	 * @return Number of elements in the array.
	 */
	public int size() {
		return array.length;
	}
	
	/**
	 * Sum of elements.
	 * @return Total of all elements.
	 */
	public double sum() {
		return ArrayUtils.sum(array);
	}

	@Override
	public VADouble clone() {
		try {
			VADouble result = (VADouble) super.clone();
			// array can be null after attach(null), so it is only copied when present.
			if (array != null) {
				result.array = array.clone();
			}
			return result;
		} catch (final CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Cyclically shift the elements left by shiftCount positions (a negative
	 * count shifts right).
	 * 
	 * @param shiftCount
	 *            Number of positions to shift.
	 */
	public void cshift(int shiftCount) {
		int len = array.length;
		if (len == 0) {
			return;
		}
		if(shiftCount < 0) {
			// Turns a negative count into an equivalent positive one. E.g. len 5, shiftCount -7: 7
			// / 5 = 1, plus 1 is 2, times 5 adds 10, giving 3. Shifting left by 3 equals shifting
			// right by 7.
			shiftCount += (Math.abs(shiftCount) / len + 1) * len;
		}
		shiftCount = shiftCount % len;
		// A count that is a multiple of len leaves the array untouched. Otherwise a new array
		// replaces it, so arrays obtained earlier from get keep the old order.
		if (shiftCount > 0) {
			double[] newArr = new double[len];
			int ind = 0;
			for (int i = shiftCount; i < len; i++) {
				newArr[ind++] = array[i];
			}
			for (int i = 0; i < shiftCount; i++) {
				newArr[ind++] = array[i];
			}
			array = newArr;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VADouble [array=");
		builder.append(Arrays.toString(array));
		builder.append("]");
		return builder.toString();
	}
}
