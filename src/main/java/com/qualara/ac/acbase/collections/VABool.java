package com.qualara.ac.acbase.collections;

import java.util.Arrays;

/**
 * Class that manages boolean arrays flexible but simple.
 * 
 */
public class VABool implements Assignable<VABool>, Cloneable {

	private boolean[] array = ArrayUtils.ZERO_BOOLEAN_ARRAY;

	/***
	 * Create empty array.
	 */
	public VABool() {
	}

	/**
	 * Create "size" elements.
	 * 
	 * @param size
	 *            Initial size.
	 */
	public VABool(final int size) {
		this(false, size);
	}

	/**
	 * Create size elements with the given value.
	 * 
	 * @param iniVal
	 *            Value to use to fill the array.
	 * 
	 * @param size
	 *            Initial size.
	 */
	public VABool(final boolean iniVal, final int size) {
		array = ArrayUtils.newArray(iniVal, size);
	}

	/**
	 * Resize with value false.
	 * 
	 * @param n
	 *            New size.
	 */
	public void resize(final int n) {
		resize(n, false);
	}

	/***
	 * Resize and set new elements to a value v.
	 * 
	 * @param n
	 *            New Size.
	 * @param v
	 *            Value to set.
	 */
	public void resize(final int n, final boolean v) {
		if (n != array.length) {
			// A size of zero or less gives the shared empty constant. The new array is filled with
			// v and the old prefix is copied over it, so only slots past the old length keep v;
			// e.g. length 3 resized to 5 with true sets just slots 3 and 4.
			final boolean[] arr = n <= 0 ? ArrayUtils.ZERO_BOOLEAN_ARRAY
					: new boolean[n];
			Arrays.fill(arr, v);
			if (array.length > 0 && n > 0) {
				System.arraycopy(array, 0, arr, 0, Math.min(n, array.length));
			}
			array = arr;
		}
	}

	@Override
	public VABool assign(final VABool rhs) {
		if (this != rhs) {
			assign(rhs.array);
		}
		return this;
	}

	/**
	 * Assign an array to this VABool. This is done by creating a deep copy of
	 * the given array. There's just an exception. If arr is {@code null}, an
	 * empty array is created.
	 * 
	 * @param arr
	 *            Array to assign.
	 */
	public void assign(final boolean[] arr) {
		if (arr != null) {
			// With equal lengths the existing array is reused, so arrays handed out earlier by get
			// or toArray see the new values. Otherwise a copy replaces it.
			if (array.length != arr.length) {
				array = arr.clone();
			} else {
				System.arraycopy(arr, 0, array, 0, arr.length);
			}
		} else {
			array = ArrayUtils.ZERO_BOOLEAN_ARRAY;
		}
	}

	/**
	 * Fill all elements with the value v.
	 * 
	 * @param v
	 *            Value to set.
	 */
	public void fill(final boolean v) {
		Arrays.fill(array, v);
	}

	/**
	 * Return the underlying array.
	 * 
	 * @return Internal array.
	 */
	public boolean[] get() {
		// Returns the internal array itself, so writes through it change this VABool.
		return array;
	}

	/**
	 * Return the underlying array.
	 * 
	 * @return Internal array.
	 */
	public boolean[] toArray() {
		return array;
	}

	/**
	 * Access (const) the i-th element.
	 * 
	 * @param i
	 *            Index of the element to get.
	 * @return Value of the i-th element.
	 */
	public boolean get(final int i) {
		return array[i];
	}

	/**
	 * Set the value of the i-th element to v.
	 * 
	 * @param i
	 *            Index.
	 * @param v
	 *            Value.
	 */
	public void set(final int i, final boolean v) {
		array[i] = v;
	}

	/**
	 * Attach an Array to this VABool. The array is used directly, not
	 * copied.
	 * 
	 * @param arr
	 *            Array to attach.
	 */
	public void attach(final boolean[] arr) {
		// The reference is stored as given, so array can be null afterwards; clone checks for
		// that.
		array = arr;
	}

	/**
	 * Detach this VABool. The underlying array is handed out and this VABool
	 * becomes empty.
	 * 
	 * @return Underlying Array as Java-boolean[]
	 */
	public boolean[] detach() {
		boolean[] arr = array;
		array = ArrayUtils.ZERO_BOOLEAN_ARRAY;
		return arr;
	}

	public int size() {
		return array.length;
	}

	@Override
	public VABool clone() {
		try {
			VABool result = (VABool) super.clone();
			if (array != null) {
				result.array = array.clone();
			}
			return result;
		} catch (final CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VABool [array=");
		builder.append(Arrays.toString(array));
		builder.append("]");
		return builder.toString();
	}

}
