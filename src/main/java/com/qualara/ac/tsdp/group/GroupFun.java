package com.qualara.ac.tsdp.group;

import com.qualara.ac.acbase.ACSerializable;

/**
 * Combines the values that fall into one time point of a series (mean, sum, mode, min, max).
 * Partial groups from several mappers are merged.
 */
public interface GroupFun extends ACSerializable {

	/** Clears the values added so far. */
	void reset();

	/** Adds one value. */
	void add(double value);

	/** Merges another group of the same type into this one. */
	void merge(GroupFun group);

	/** @return the grouped value, missing when nothing was added */
	double getGroupedValue();

	/** @return the number of values added */
	long getSize();

	/** @return the frequency (weight) of the values added */
	double getFrequency();
}
