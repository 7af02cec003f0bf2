package com.qualara.ac.ppm.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage values of which the indices can't change, sequence values are included between lowerIndexOfSequences and
 * upperIndexOfSequences
 * 
 * @param <E>
 */
public class SequenceValues<E> {

	/**
	 * all values
	 */
	private List<E> values = new ArrayList<E>();

	/**
	 * size of equal-space sequence values
	 */
	private int sizeOfSequences;

	/**
	 * lower index of sequences, upper index of sequences is lowerIndexOfSequences + sizeOfSequences - 1
	 */
	private int lowerIndexOfSequences;

	/**
	 * current max index of all values
	 */
	private int currentMaxIndex;

	/**
	 * whether this instance has values of sequence size
	 */
	private boolean hasInitialValues;


	/**
	 * Constructor SequenceValues
	 * 
	 * @param sizeOfSequences 
	 * @param lowerIndexOfSequences 
	 */
	public SequenceValues(int sizeOfSequences, int lowerIndexOfSequences) {
		// All slots start as null; values live in a ring of sizeOfSequences slots, addressed by
		// indexes lowerIndexOfSequences to lowerIndexOfSequences + sizeOfSequences - 1.
		this.sizeOfSequences = sizeOfSequences;
		for (int i = 0; i < sizeOfSequences; i++) {
			values.add(null);
		}
		this.lowerIndexOfSequences = lowerIndexOfSequences;
		currentMaxIndex = -1;
		hasInitialValues = false;
	}


	/**
	 * hasInitialValues
	 * 
	 * @return hasInitialValues
	 */
	public boolean hasInitialValues() {
		return hasInitialValues;
	}


	/**
	 * getSizeOfSequences
	 * 
	 * @return sizeOfSequences
	 */
	public int getSizeOfSequences() {
		return sizeOfSequences;
	}


	/**
	 * getLowerIndexOfSequences
	 * 
	 * @return lowerIndexOfSequences
	 */
	public int getLowerIndexOfSequences() {
		return lowerIndexOfSequences;
	}


	/**
	 * increaseSequence
	 * 
	 * @param upperValue
	 */
	@SuppressWarnings("unchecked")
	public void increaseSequence(E upperValue) {
		// Until the ring is full each value fills the next slot and the window stays put; after
		// that each value overwrites the oldest slot and the window slides up by one.
		currentMaxIndex++;
		if (hasInitialValues) {
			lowerIndexOfSequences++;
		}
		else {
			if (upperValue instanceof double[]) {
				// During the first fill, array values get their own storage of the same shape, so
				// later changes to the caller's array do not reach the stored copy; later values
				// are copied into these arrays and must have the same shape.
				values.set(currentMaxIndex, (E) (new double[((double[]) upperValue).length]));
			}
			else if (upperValue instanceof double[][]) {
				int l1 = ((double[][]) upperValue).length;
				int l2 = 0;
				if (l1 > 0) {
					// A double[][] store is rectangular, using the length of row 0 for every row.
					l2 = ((double[][]) upperValue)[0].length;
				}
				values.set(currentMaxIndex, (E) (new double[l1][l2]));
			}
			if (currentMaxIndex == sizeOfSequences - 1) {
				hasInitialValues = true;
			}
		}

		// currentMaxIndex can reach sizeOfSequences only once the ring is full, and then wraps to
		// slot 0.
		if (currentMaxIndex == sizeOfSequences) {
			currentMaxIndex = 0;
		}

		if (upperValue instanceof double[]) {
			System
					.arraycopy(upperValue, 0, values.get(currentMaxIndex), 0, ((double[]) upperValue).length);
		}
		else if (upperValue instanceof double[][]) {
			int l1 = ((double[][]) upperValue).length;
			for (int i = 0; i < l1; i++) {
				System.arraycopy(((double[][]) upperValue)[i], 0, ((double[][]) values.get(currentMaxIndex))[i], 0,
						((double[][]) upperValue)[i].length);
			}
		}
		else {
			// Values that are not double arrays are stored by reference.
			values.set(currentMaxIndex, upperValue);
		}
	}


	/**
	 * get current index in values
	 * 
	 * @param indexOfSequence
	 * @return current index in values
	 */
	private int getCurInedx(int indexOfSequence) {
		// Indexes outside the current window throw.
		if (indexOfSequence < lowerIndexOfSequences || indexOfSequence >= sizeOfSequences + lowerIndexOfSequences) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		// The mapping is consistent only once the ring has been filled. Example: size 3, lower
		// index 11, newest value in slot 0; index 11 gives 0 + 11 - 3 + 1 - 11 = -2, wrapped to
		// slot 1, and index 13 gives slot 0, the newest.
		int curIndex = currentMaxIndex + indexOfSequence - sizeOfSequences + 1 - lowerIndexOfSequences;
		if (curIndex < 0) {
			curIndex += sizeOfSequences;
		}
		return curIndex;
	}


	/**
	 * get sequence value
	 * 
	 * @param indexOfSequence
	 * @return get sequence value
	 */
	public E getValue(int indexOfSequence) {
		return values.get(getCurInedx(indexOfSequence));
	}

}
