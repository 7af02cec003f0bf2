package com.qualara.ac.acbase.collections;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * Growable array of primitive ints. Free space is kept at both ends of the
 * backing array, so inserting and removing at the front is as cheap as at the
 * back.
 */
public class IntArray implements  RandomAccess, Cloneable, ACSerializable {

	/**
	 * Elements live in array[firstIndex, lastIndex), with 0 <= firstIndex <= lastIndex <=
	 * array.length. Slots outside that range are free space at either end, and logical index i
	 * maps to array[firstIndex + i].
	 */
	private int[] array;

	/**
	 * transient only affects Java serialization. writeObject and readObject store just the live
	 * elements, and clone copies both indices.
	 */
	private transient int firstIndex;
	
    private transient int lastIndex;

	/**
	 * Constructs a new IntArray instance with an initial capacity of 10.
	 */
	public IntArray() {
		this(10);
	}
	
	/**
     * Constructs a new instance of {@code IntArray} with the specified
     * capacity.
     * 
     * @param capacity
     *            the initial capacity of this {@code IntArray}.
     */

    public IntArray(int capacity) {
        lastIndex = 0;
        firstIndex = 0;
        try {
            array = newElementArray(capacity);
        } catch (NegativeArraySizeException e) {
            // A negative capacity is reported as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }
	
	/**
     * Constructs a new {@code IntArray} containing {@code n} copies of
     * {@code value}.
     * 
     * @param n
     *            the number of elements.
     * @param value
     *            the value of every element.
     */

    public IntArray(int n, int value) {
        firstIndex = 0;
        try {
            // Adds 10% spare capacity; e.g. n = 50 gives 55 slots. Any negative n gives a negative
            // length, which is reported as IllegalArgumentException.
            array = newElementArray(n + (n / 10));
            lastIndex = n;
            Arrays.fill(array, firstIndex, lastIndex, value);
        } catch (NegativeArraySizeException e) {
            throw new IllegalArgumentException();
        }
    }

	/**
	 * Constructs a new {@code IntArray} containing the specified elements.
	 * 
	 * @param initialElements
	 *            the collection of elements to add.
	 */

	public IntArray(Collection<Integer> initialElements) {
		int uBound = initialElements.size();
		firstIndex = 0;
		lastIndex = 0;
		array = newElementArray(uBound+uBound/10);
		for (Integer element : initialElements) {
			// A null element throws NullPointerException on unboxing.
			array[lastIndex++] = element;
		}
	}

	/**
	 * Constructs a new {@code IntArray} containing the specified elements.
	 * 
	 * @param arr
	 *            the array of elements to copy.
	 */
	public IntArray(int[] arr) {
		int uBound = arr.length;
		firstIndex = 0;
		array = newElementArray(uBound + uBound/10);
		System.arraycopy(arr, 0, array, 0, uBound);
		lastIndex = uBound;
	}

	/**
	 * Adds the specified object at the end of this {@code IntArray}.
	 * 
	 * @param object
	 *            the object to add.
	 * @return always true
	 */
	public boolean add(int object) {
		int localLastIndex = lastIndex;
		if (localLastIndex == array.length) {
			localLastIndex = growAtEnd(1, localLastIndex);
		}
		array[localLastIndex++] = object;
		lastIndex = localLastIndex;
		return true;
	}

	 /**
     * Inserts the specified object into this {@code IntArray} at the
     * specified location. The object is inserted before any previous element at
     * the specified location. If the location is equal to the size of this
     * {@code IntArray}, the object is added at the end.
     * 
     * @param location
     *            the index at which to insert the object.
     * @param object
     *            the object to add.
     * @throws IndexOutOfBoundsException
     *             if {@code location < 0 || > size()}
     */
	public void add(int location, int object) {
        int localLastIndex = lastIndex;
        int size = localLastIndex - firstIndex;
        // Only interior positions are handled here. Location 0 and location == size take the front
        // and back paths below, and those also cover an empty array.
        if (location > 0 && location < size) {
            if (firstIndex == 0 && localLastIndex == array.length) {
                // There is no room at either end, so grow
                localLastIndex = growForInsert(location, 1, localLastIndex);
            } else {
                // Moving the head left is chosen when it is the shorter side and there is room
                // before it, and also whenever the back is full. In that case firstIndex is above
                // 0, because the branch above handles both ends being full.
                if (((location < (size / 2)) && firstIndex > 0) || (localLastIndex == array.length)) {
                    // Shifting elements at the front is cheaper than at the back
                    System.arraycopy(array, firstIndex, array, --firstIndex, location);
                } else {
                    // Shifting elements at the back is cheaper than at the
                    // front
                    int index = location + firstIndex;
                    System.arraycopy(array, index, array, index + 1, size - location);
                    localLastIndex++;
                }
            }
            array[location + firstIndex] = object;
        } else if (location == 0) {
            if (firstIndex == 0) {
                localLastIndex = growAtFront(1, localLastIndex);
            }
            array[--firstIndex] = object;
        } else if (location == size) {
            if (localLastIndex == array.length) {
                localLastIndex = growAtEnd(1, localLastIndex);
            }
            array[localLastIndex++] = object;
        } else {
            throw new IndexOutOfBoundsException(location + " is out of bounds for " + (localLastIndex - firstIndex));
        }
        lastIndex = localLastIndex;
    }

	 /**
     * Adds the objects in the specified Collection to this {@code IntArray}.
     * 
     * @param collection
     *            the Collection of objects.
     * @return {@code true} if this {@code IntArray} is modified, {@code false}
     *         otherwise.
     */
	public boolean addAll(Collection<Integer> collection) {
		int localLastIndex = lastIndex;
		// The snapshot fixes the count before growing. lastIndex is updated only after every
		// element is written, so a null element, which throws on unboxing, leaves the size
		// unchanged.
		Integer[] dumpArray = collection.toArray(new Integer[collection.size()]);
		if (dumpArray.length == 0) {
			return false;
		}
		if (dumpArray.length > array.length - localLastIndex) {
			localLastIndex = growAtEnd(dumpArray.length, localLastIndex);
		}
		for (Integer element : dumpArray) {
			array[localLastIndex++] = element;
		}
		lastIndex = localLastIndex;
		return true;
	}

	/**
     * Inserts the objects in the specified collection at the specified location
     * in this {@code IntArray}. The objects are added in the order they are
     * returned from the collection's iterator.
     * 
     * @param location
     *            the index at which to insert.
     * @param collection
     *            the collection of objects.
     * @return {@code true} if this {@code IntArray} is modified, {@code false}
     *         otherwise.
     * @throws IndexOutOfBoundsException
     *             if {@code location < 0 || > size()}
     */
	public boolean addAll(int location, Collection<Integer> collection) {
		int localLastIndex = lastIndex;
		int size = localLastIndex - firstIndex;
		if (location < 0 || location > size) {
			throw new IndexOutOfBoundsException(location + " is out of bounds for " + (localLastIndex - firstIndex));
		}

		int growSize = collection.size();
		if (location > 0 && location < size) {
			// array.length - size is the free space at both ends together. The array is
			// reallocated only when that is below growSize.
			if ((array.length - (size)) < growSize) {
				localLastIndex = growForInsert(location, growSize, localLastIndex);
			} else if (((location < (size / 2)) && firstIndex > 0)
					|| (localLastIndex > array.length - growSize)) {
				// Opens the gap by moving the head down growSize slots. If the front has fewer
				// free slots, the tail also moves up by the shortfall. E.g. firstIndex 2, growSize
				// 5: newFirst is -3, the tail moves up 3 and the head moves to 0, leaving a 5-slot
				// gap. The check above guarantees the back has room for the shortfall.
				int newFirst = firstIndex - growSize;
				if (newFirst < 0) {
					int index = location + firstIndex;
					System.arraycopy(array, index, array, index - newFirst, size - location);
					localLastIndex -= newFirst;
					newFirst = 0;
				}
				System.arraycopy(array, firstIndex, array, newFirst, location);
				firstIndex = newFirst;
			} else {
				int index = location + firstIndex;
				System.arraycopy(array, index, array, index + growSize, size - location);
				localLastIndex += growSize;
			}
		} else if (location == 0) {
			// growAtFront leaves at least growSize free slots before firstIndex. Lowering
			// firstIndex reserves them for the elements written below.
			localLastIndex = growAtFront(growSize, localLastIndex);
			firstIndex -= growSize;
		} else {
			if (localLastIndex > array.length - growSize) {
				localLastIndex = growAtEnd(growSize, localLastIndex);
			}
			// Only reserves the slots; they are filled from the collection below.
			localLastIndex += growSize;
		}

		if (growSize > 0) {
			// The loop writes growSize elements starting at the reserved gap. A null element
			// throws NullPointerException on unboxing.
			Integer[] dumparray = new Integer[growSize];
			collection.toArray(dumparray);
			int index = location + firstIndex;
			for (Integer element : dumparray) {
				array[index++] = element;
			}
			lastIndex = localLastIndex;
			return true;
		}
		lastIndex = localLastIndex;
		return false;
	}

	/**
     * Removes all elements from this {@code IntArray}, leaving it empty.
     * 
     * @see #isEmpty()
     * @see #size()
     */
	public void clear() {
		if (firstIndex != lastIndex) {
			// Vacated slots are kept at 0, as remove does. Resetting both indices puts all free
			// space at the back.
			Arrays.fill(array, firstIndex, lastIndex, 0);
			lastIndex = firstIndex = 0;
		}
	}

	/**
     * Searches this {@code IntArray} for the specified object.
     * 
     * @param object
     *            the object to search for.
     * @return {@code true} if {@code object} is an element of this
     *         {@code IntArray}, {@code false} otherwise.
     */
	public boolean contains(int object) {
		for (int i = firstIndex; i < lastIndex; i++) {
			if (object == array[i]) {
				return true;
			}
		}
		return false;
	}

	/**
     * Searches this {@code IntArray} for all objects in the specified
     * Collection.
     * 
     * @param collection
     *            the collection of objects.
     * @return {@code true} if all objects in the specified collection are
     *         elements of this {@code IntArray}, {@code false} otherwise.
     */
	public boolean containsAll(Collection<Integer> collection) {
		for (Integer object : collection) {
			if (!contains(object.intValue())){
				return false;
			}
		}
		return true;
	}

	
	/**
     * Ensures that this {@code IntArray} has the capacity to hold the
     * specified number of objects.
     * 
     * @param minimumCapacity
     *            the minimum number of objects that this {@code IntArray} will
     *            be able to hold.
     */
	public void ensureCapacity(int minimumCapacity) {
		if (array.length < minimumCapacity) {
			if (firstIndex > 0) {
				lastIndex = growAtFront(minimumCapacity-(lastIndex-firstIndex), lastIndex);
			} else {
				lastIndex = growAtEnd(minimumCapacity-(lastIndex-firstIndex), lastIndex);
			}
		}
	}

	/**
	 * Reserves space for n elements.
	 * 
	 * @param n
	 *            Minimum capacity.
	 */
	public void reserve(int n) {
		ensureCapacity(n);
	}

	/**
     * Answers the current capacity of this {@code IntArray}.
     * 
     * @return the number of objects this {@code IntArray} can hold without
     *         growing.
     */
	public int capacity() {
		// Counts free slots at both ends, so an insertion at one end may still have to move
		// elements.
		return array.length;
	}

	/**
     * Returns the object at the specified location in this {@code IntArray}.
     * 
     * @param location
     *            the index of the object to return.
     * @return the object at the specified location.
     * @throws IndexOutOfBoundsException
     *             if {@code location < 0 || >= size()}
     */
	public int get(int location) {
		if (location >= 0 && location < lastIndex - firstIndex) {
			return array[firstIndex + location];
		}
		throw new IndexOutOfBoundsException(location + " is out of bounds for " + (lastIndex - firstIndex));
	}

	/**
     * Searches this {@code IntArray} for the specified object and returns the
     * index of the first occurrence.
     * 
     * @param object
     *            the object to search for.
     * @return the index of the first occurrence of the object or -1 if the
     *         object was not found.
     */
	public int indexOf(int object) {
		for (int i = firstIndex; i < lastIndex; i++) {
			if (object == array[i]) {
				// Returns the logical index, not the position in the backing array.
				return i - firstIndex;
			}
		}
		return -1;
	}

	/**
     * Answers if this {@code IntArray} has no elements, a size of zero.
     * 
     * @return {@code true} if this {@code IntArray} has no elements, {@code false}
     *         otherwise.
     * @see #size()
     */
	public boolean isEmpty() {
		if(lastIndex == firstIndex) {
			return true;
		}
		return false;
	}

	/**
     * Searches this {@code IntArray} for the specified object and returns the
     * index of the last occurrence.
     * 
     * @param object
     *            the object to search for.
     * @return the index of the last occurrence of the object, or -1 if the
     *         object was not found.
     */
	public int lastIndexOf(int object) {
		for (int i = lastIndex - 1; i >= firstIndex; i--) {
			if (object == array[i]) {
				return i - firstIndex;
			}
		}
		return -1;
	}

	/**
     * Removes the object at the specified location from this {@code IntArray}.
     * 
     * @param location
     *            the index of the object to remove.
     * @return the removed object.
     * @throws IndexOutOfBoundsException
     *             if {@code location < 0 || >= size()}
     */

	public int remove(int location) {
		int localLastIndex = lastIndex;
		int size = localLastIndex - firstIndex;
		if (location < 0 || location >= size) {
			throw new IndexOutOfBoundsException(location + " is out of bounds for " + (localLastIndex - firstIndex));
		}
		if (location == size - 1) {
			int result = array[--localLastIndex];
			array[localLastIndex] = 0;
			if(firstIndex == localLastIndex) {
				// Emptying the array resets both indices to 0, so all free space is at the back
				// again.
				localLastIndex = firstIndex = 0;
			}
			lastIndex = localLastIndex;
			return result;
		} else if (location == 0) {
			int result = array[firstIndex];
			array[firstIndex++] = 0;
			if(firstIndex == localLastIndex) {
				localLastIndex = firstIndex = 0;
			}
			lastIndex = localLastIndex;
			return result;
		} else {
			int elementIndex = firstIndex + location;
			int result = array[elementIndex];
			// Shifts whichever side of the removed element is shorter and zeroes the vacated end
			// slot. E.g. with size 10, location 3 moves the 3 head elements and location 7 moves
			// the 2 tail elements.
			if (location < size / 2) {
				System.arraycopy(array, firstIndex, array, firstIndex + 1, location);
				array[firstIndex++] = 0;
			} else {
				System.arraycopy(array, elementIndex + 1, array, elementIndex, size - location - 1);
				array[--localLastIndex] = 0;
			}
			if(firstIndex == localLastIndex) {
				localLastIndex = firstIndex = 0;
			}
			lastIndex = localLastIndex;
			return result;
		}
	}

	 /**
     * Removes the first occurrence of value {@code object} from this
     * {@code IntArray} if one is present.
     * 
     * @param object
     *            the object to remove.
     * @return {@code true} if this {@code IntArray} was modified by this
     *         operation, {@code false} otherwise.
     */
	public boolean removeValue(int object) {
		int location = indexOf(object);
		if (location >= 0) {
			remove(location);
			return true;
		}
		return false;
	}

	 /**
     * Removes all occurrences in this {@code IntArray} of each object in
     * the specified Collection.
     * 
     * @param collection
     *            the collection of objects to remove.
     * @return {@code true} if this {@code IntArray} is modified, {@code false}
     *         otherwise.
     */

	public boolean removeAll(Collection<Integer> collection) {
		boolean result = false;
		int size = size();
		// Walking from the back keeps the indices of elements not yet visited unchanged when one
		// is removed. Each element is boxed to Integer for collection.contains.
		for (int i = size - 1; i >= 0; i--) {
			if (collection.contains(get(i))){
				remove(i);
				result = true;
			}
		}
		return result;
	}

	 /**
     * Removes all occurrences in this {@code IntArray} of each object not in
     * the specified Collection.
     * 
     * @param collection
     *            the collection of objects to retain.
     * @return {@code true} if this {@code IntArray} is modified, {@code false}
     *         otherwise.
     */
	public boolean retainAll(Collection<Integer> collection) {
		boolean result = false;
		int size = size();
		// Same backward walk as removeAll, so removals do not shift unvisited indices.
		for (int i = size - 1; i >= 0; i--) {
			if (!collection.contains(get(i))) {
				remove(i);
				result = true;
			}
		}
		return result;
	}

	
	/**
     * Replaces the element at the specified location in this {@code IntArray}
     * with the specified object.
     * 
     * @param location
     *            the index at which to put the specified object.
     * @param object
     *            the object to add.
     * @return the previous object at the location.
     * @throws IndexOutOfBoundsException
     *             if {@code location < 0 || >= size()}
     */
	public int set(int location, int object) {
		if (location >= 0 && location < (lastIndex - firstIndex)) {
			int result = array[firstIndex + location];
			array[firstIndex + location] = object;
			return result;
		}
		throw new IndexOutOfBoundsException(location + " is out of bounds for " + (lastIndex - firstIndex));
	}

	public void assign(Collection<Integer> coll) {
		// Both indices are reset first, so the elements are written from index 0.
		lastIndex = firstIndex = 0;
		Integer[] dumpArray = coll.toArray(new Integer[coll.size()]);
		int uBound = dumpArray.length;
		// Capacity is never reduced here. A larger array is allocated only when the elements do
		// not fit, with 10% extra; e.g. 50 elements give 55 slots.
		if (array.length < uBound) {
			array = newElementArray(uBound+uBound/10);
		}
		for (Integer element : dumpArray) {
			array[lastIndex++] = element;
		}
	}

	/**
	 * assigns an array.
	 * 
	 * @param arr
	 *            Array.
	 * 
	 */
	public void assign(int[] arr) {
		firstIndex = 0;
		int uBound = arr.length;
		// As with assign(Collection), capacity only ever grows.
		if (array.length < uBound) {
			array = newElementArray(uBound + uBound/10);
		}
		System.arraycopy(arr, 0, array, 0, uBound);
		lastIndex = uBound;
	}

	/**
	 * Assigns a single value. Initializes the IntArray with <code>size</code>
	 * copies of <code>value</code>.
	 * 
	 * @param size
	 *            Size.
	 * @param value
	 *            All array elements are initialized to this value.
	 */
	public void assign(int size, int value) {
		if (size < 0) {
			throw new IllegalArgumentException();
		}
		firstIndex = 0;
		if (array.length < size) {
			array = newElementArray(size + (size / 10));
		}
		lastIndex = size;
		Arrays.fill(array, firstIndex, lastIndex, value);
	}

	/**
     * Answers the number of elements in this {@code IntArray}.
     * 
     * @return the number of elements in this {@code IntArray}.
     */
	public int size() {
		return lastIndex - firstIndex;
	}

	/**
	 * Extracts the elements from {@code start} (inclusive) to {@code end}
	 * (exclusive) into a new array.
	 * 
	 * @param start
	 *            Start index.
	 * @param end
	 *            End index.
	 * @return Resulting subarray.
	 */
	public int[] subArray(int start, int end) {
		// start == end is allowed and yields an empty array. An end below start is an argument
		// error, not an index error.
		if (start < 0 || end > size()) {
			throw new IndexOutOfBoundsException();
		}
		if (start > end) {
			throw new IllegalArgumentException();
		}
		int subSize = end - start;
		int[] result = newElementArray(subSize);
		System.arraycopy(array, firstIndex + start, result, 0, subSize);
		return result;
	}

    /**
     * Returns a copy of the elements as a new array.
     * 
     * @return New array holding all elements of this {@code IntArray}.
     */
	public int[] toArray() {
		int size = lastIndex - firstIndex;

		int[] result = newElementArray(size);
		System.arraycopy(array, firstIndex, result, 0, size);
		return result;
	}

	/**
	 * Arraycopy of content as raw Array (no cast to Object).
	 * 
	 * @param contents
	 *            Array to fill with the content of this IntArray.
	 * 
	 * @return Array filled with the content of this IntArray.
	 */
	public int[] toArray(final int[] contents) {
		int size = lastIndex - firstIndex;
		// If contents is large enough, it is filled and returned itself. The slot right after the
		// copied elements is set to 0, the way Collection.toArray(T[]) marks the end with null,
		// and later slots keep their values.
		int result[] = contents;
		if (size > result.length) {
			result = newElementArray(size);
		}
		System.arraycopy(array, firstIndex, result, 0, size);
		if (size < result.length) {
			result[size] = 0;
		}
		return result;
	}
	
	/**
	 * Arraycopy content to a list.
	 *
	 * @return List that contains all elements of this IntArray
	 */
	public List<Integer> toList() {
		List<Integer> result = new ArrayList<Integer>(size());
		for(int i = firstIndex; i < lastIndex; i++) {
			result.add(array[i]);
		}
		return result;
	}
	
	/**
     * Sets the capacity of this {@code IntArray} to be the same as the
     * current size.
     * 
     * @see #size()
     */
	public void trimToSize() {
		int size = lastIndex - firstIndex;
		// After trimming there is no free space at either end, so the next insertion anywhere
		// grows the array.
		int[] newArray = newElementArray(size);
		System.arraycopy(array, firstIndex, newArray, 0, size);
		array = newArray;
		firstIndex = 0;
		lastIndex = array.length;
	}
	
	/**
	 * Access (const) the first element of this array.
	 * 
	 * @return Int value or 0 if array is empty.
	 */
	public int front() {
		// An empty array and a first element of 0 both return 0; use isEmpty to tell them apart.
		return size() == 0 ? 0 : get(0);
	}

	/**
	 * Access (const) the last element of this array.
	 * 
	 * @return Int value or 0 if array is empty.
	 */
	public int back() {
		int n = size();
		return n == 0 ? 0 : get(n - 1);
	}
	
	/***
	 * Resize with value 0.
	 * @param n New size.
	 */
	public void resize(int n) {
		resize(n, 0);
	}
	
	/***
	 * Resize and set new elements to another value.
	 * @param n New Size.
	 * @param value Value to set.
	 */
	public void resize(int n, int value) {
		if(n < 0) {
			throw new IllegalArgumentException();
		}
		int size = size();
		if (n < size) {
			// Shrinking only moves lastIndex. The dropped slots keep their old values until they
			// are written again.
			lastIndex = lastIndex - (size - n);
		} else if (n > size) {
			int localLastIndex = lastIndex;
            int required = n - size;
            // Room is needed only after lastIndex, and growAtEnd may compact the elements to index
            // 0 instead of allocating.
            if (required > array.length - localLastIndex) {
                localLastIndex = growAtEnd(required, localLastIndex);
            }
            for (int i = 0; i < required; i+=1) {
                array[localLastIndex++] = value;
            }
            lastIndex = localLastIndex;
		}
	}

	/**
	 * Updates the element at the specified index by adding the given value to
	 * the old value. 
	 * 
	 * @param index
	 *            the index of the int element that needs to be updated
	 * @param value
	 *            the value to be added to the element at the given index 
	 *                        
	 * @throws IndexOutOfBoundsException
	 *             if {@code index < 0 || >= size()}
	 */
	public void update(int index, int value) {

		if (index >= 0 && index < (lastIndex - firstIndex)) {
			// int overflow wraps around silently.
			array[firstIndex + index] += value;
			return;
		}
			throw new IndexOutOfBoundsException(index + " is out of bounds for " + (lastIndex - firstIndex));
	}
	
	/**
     * Answers a new {@code IntArray} with the same elements and size as this
     * {@code IntArray}.
     * 
     * @return a copy of this {@code IntArray} with its own backing array.
     */
	@Override
	public IntArray clone() {
		try {
			IntArray result = (IntArray) super.clone();
			// super.clone copies both indices, so only the backing array needs its own copy.
			result.array = array.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// The format matches writeObject: a count followed by that many ints. The backing array is
		// replaced by exactly n slots, and a negative count throws NegativeArraySizeException.
		int n = in.readInt();
		array = newElementArray(n);
		for(int i = 0; i < n; i++) {
			array[i] = in.readInt();
		}
		lastIndex = n;
		firstIndex = 0;
		return this;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// Only the live range is written, so free space at either end is not stored.
		int n = size();
		out.writeInt(n);
		for(int i = firstIndex; i < lastIndex; i++) {
			out.writeInt(array[i]);
		}
	}
	
	private int[] newElementArray(int size) {
        return new int[size];
    }

    /**
     * Makes room for at least required slots after localLastIndex and returns the new last index.
     * If the free space at both ends together is enough, the elements move down to index 0 in
     * place. Otherwise a new array of size + max(size / 2, required, 12) slots is allocated; e.g.
     * size 40 with required 1 gives 60 slots, and size 4 gives 16.
     */
    private int growAtEnd(int required, int localLastIndex) {
        int size = localLastIndex - firstIndex;
        if (firstIndex >= required - (array.length - localLastIndex)) {
            int newLast = localLastIndex - firstIndex;
            if (size > 0) {
                System.arraycopy(array, firstIndex, array, 0, size);
            }
            firstIndex = 0;
            localLastIndex = newLast;
        } else {
            /* Grow array */
            int increment = size / 2;
            if (required > increment) {
                increment = required;
            }
            if (increment < 12) {
                increment = 12;
            }
            int[] newArray = newElementArray(size + increment);
            if (size > 0) {
                System.arraycopy(array, firstIndex, newArray, 0, size);
            }
            firstIndex = 0;
            localLastIndex = size;
            array = newArray;
        }
        return localLastIndex;
    }

    /**
     * Makes room for at least required slots before firstIndex. The elements always end up flush
     * with the end of the array, whether old or new, so the returned last index equals
     * array.length and all free space is at the front. Growth uses the same size + max(size / 2,
     * required, 12) rule as growAtEnd.
     */
    private int growAtFront(int required, int localLastIndex) {
        int size = localLastIndex - firstIndex;
        if ((array.length - localLastIndex + firstIndex) >= required) {
            int newFirst = array.length - size;
            if (size > 0) {
                System.arraycopy(array, firstIndex, array, newFirst, size);
            }
            firstIndex = newFirst;
            localLastIndex = array.length;
        } else {
            /* Grow array */
            int increment = size / 2;
            if (required > increment) {
                increment = required;
            }
            if (increment < 12) {
                increment = 12;
            }
            int[] newArray = newElementArray(size + increment);
            if (size > 0) {
                System.arraycopy(array, firstIndex, newArray, newArray.length - size, size);
            }
            firstIndex = newArray.length - size;
            localLastIndex = newArray.length;
            array = newArray;
        }
        return localLastIndex;
    }

    /**
     * Copies into a new array of size + max(size / 2, required, 12) slots and leaves a gap of
     * required slots at logical index location, so the caller writes at location + firstIndex. For
     * a position in the front half, the spare increment - required slots go before the elements;
     * otherwise they go after them.
     */
    private int growForInsert(int location, int required, int localLastIndex) {
        int size = localLastIndex - firstIndex;
        int increment = size / 2;
        if (required > increment) {
            increment = required;
        }
        if (increment < 12) {
            increment = 12;
        }
        int[] newArray = newElementArray(size + increment);
        if (location < size / 2) {
            // Example: size 10, location 2, required 1 gives increment 12, new length 22 and
            // newFirst 11. The head goes to 11-12, the gap is 13 and the tail goes to 14-21.
            int newFirst = newArray.length - (size + required);
            System.arraycopy(array, location + firstIndex, newArray, location + increment, size - location);
            System.arraycopy(array, firstIndex, newArray, newFirst, location);
            firstIndex = newFirst;
            localLastIndex = newArray.length;
        } else {
            System.arraycopy(array, firstIndex, newArray, 0, location);
            System.arraycopy(array, location + firstIndex, newArray, location + required, size - location);
            firstIndex = 0;
            localLastIndex = size + required;
        }
        array = newArray;
        return localLastIndex;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IntArray [array=");
		builder.append(Arrays.toString(toArray()));
		builder.append("]");
		return builder.toString();
	}

}
