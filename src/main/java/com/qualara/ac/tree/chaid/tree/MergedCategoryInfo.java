/*
 * Holds the original predictor category indexes that make up one merged category, and supports
 * copying it, merging another group into it, and binary read and write. The constructors and the
 * setter copy the incoming list, so later changes to the caller's list do not reach this object.
 * The getter, however, hands out the live list.
 */
package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merged category information
 */
public class MergedCategoryInfo implements ACSerializable {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = 1009155647830553469L;

	/** Merged category index, integer list */
	private List<Integer> mergedCategoryIndex = new ArrayList<Integer>();

	/** Constructor */
	public MergedCategoryInfo() {
	}

	/**
	 * Copy constructor.
	 * @param other
	 */
	public MergedCategoryInfo(final MergedCategoryInfo other) {
		this.mergedCategoryIndex = new ArrayList<Integer>(other.getMergedCategoryIndex());
	}

	/**
	 * Constructor
	 * @param mergedCategoryIndex
	 */
	public MergedCategoryInfo(final List<Integer> mergedCategoryIndex) {
		this.mergedCategoryIndex = new ArrayList<Integer>(mergedCategoryIndex);
	}

	/**
	 * Merge other MergedCategoryInfo to this
	 * @param other
	 */
	public void merge(final MergedCategoryInfo other) {
		this.mergedCategoryIndex.addAll(other.getMergedCategoryIndex());
		// Sorting keeps the indexes ascending, so element 0 is the smallest;
		// SummaryStatistics.getNewCategoryPosition orders groups by it. For example, [3] merged
		// with [1] gives [1, 3]. Duplicate indexes are kept.
		Collections.sort(this.mergedCategoryIndex);
	}

	/**
	 * Get number of merged categories.
	 * @return
	 */
	public int getNumberOfMergedCategories() {
		return this.mergedCategoryIndex.size();
	}

	/**
	 * @return the mergedCategoryIndex
	 */
	public List<Integer> getMergedCategoryIndex() {
		// Returns the live list, so changes made through it alter this category.
		return this.mergedCategoryIndex;
	}

	/**
	 * @param mergedCategoryIndex the mergedCategoryIndex to set
	 */
	public void setMergedCategoryIndex(final List<Integer> mergedCategoryIndex) {
		this.mergedCategoryIndex = new ArrayList<Integer>(mergedCategoryIndex);
	}

	public void writeObject(final DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeIntList(this.mergedCategoryIndex, dataOutput);
	}

	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		// The list is replaced, not appended to, and must be read in the order writeIntList wrote
		// it.
		this.mergedCategoryIndex = ACSerializationUtils.readIntArrayList(dataInput);

		return this;
	}

	@Override
	public String toString() {
		return "MergedCategoryInfo [mergedCategoryIndex=" + this.mergedCategoryIndex + "]";
	}
}
