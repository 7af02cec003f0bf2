/*
 * Counts how many records a scatter sends to the holdout set, to the validation set and to each
 * base model's partition, and logs these counts with their sum at debug level.
 */
package com.qualara.ac.sampling.scatter;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Statistics of scatter process.
 * <p>
 * This class is not thread-safe.
 * </p>
 */
class ScatterStats {
	private static final Logger log = Logger.getLogger(ScatterStats.class);

	private long holdoutSize = 0L;
	private long validationSize = 0L;
	/**
	 * One counter per base model, sized once by the constructor and indexed by model number.
	 */
	private long[] partitionSizes = null;

	ScatterStats(int numberBaseModels) {
		this.partitionSizes = new long[numberBaseModels];
	}

	void incrementHoldout() {
		holdoutSize++;
	}

	void incrementValidation() {
		validationSize++;
	}

	/**
	 * The index must lie in 0 to numberBaseModels-1, or the array access throws.
	 */
	void incrementPartition(int modelIndex) {
		partitionSizes[modelIndex]++;
	}

	long getHoldoutSize() {
		return holdoutSize;
	}

	long getValidationSize() {
		return validationSize;
	}

	/**
	 * Returns the field itself, so later increments show through the returned array.
	 */
	long[] getPartitionsSize() {
		return partitionSizes;
	}

	void dump() {
		log.debug(toString());
	}

	@Override
	public String toString() {
		// For example, holdout 2, validation 3 and partitions [4, 5] give a total of 14.
		long total = holdoutSize + validationSize;
		for (long partitionSize : partitionSizes) {
			total += partitionSize;
		}
		return "ScatterStats [holdoutSize=" + holdoutSize + ", validationSize="
				+ validationSize + ", partitionSizes="
				+ Arrays.toString(partitionSizes) + "]" + ", total ="+total;
	}
}
