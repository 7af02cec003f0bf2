package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.EncodedRecordIterator;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acmetadata.record.ListWiseRecordFilter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.HashSet;

/**
 * Filters the records while iterating by using a GLERecordFilter, which filters out invalid records,
 * performs listwise deletion on the used variables, and accumulates the total
 * frequency and valid frequency of prepared records.
 */
public class GLEFilterRecordIterator extends FilterRecordIterator {

	/**
	 * Creates an instance of GLEFilterRecordIterator.
	 * @param recordIterator The record iterator to filter
	 * @param varList The metadata
	 * @param settings The settings
	 */
	public GLEFilterRecordIterator(RecordIterator recordIterator, VarList varList, GLESettings settings) {
		// Defaults are no inner part, zero total frequency, no target category counts and no
		// training part. Only this constructor passes sumFreq true, so the getters report
		// accumulated totals.
		this(new GLEEncodedRecordIterator(recordIterator, varList, settings), settings, false, 0, null, false, true);
	}

	/**
	 * Creates an instance of GLEFilterRecordIterator.
	 * @param recordIterator The record iterator to filter
	 * @param varList The metadata
	 * @param settings The settings
	 * @param doInnerPart Whether or not to process the inner part
	 * @param totalFreq The total frequency
	 * @param tgtCatFreqCounts The target category frequency counts
	 * @param getTrainingPart Whether or not to get the training part
	 */
	public GLEFilterRecordIterator(RecordIterator recordIterator, VarList varList, GLESettings settings, 
			boolean doInnerPart, double totalFreq, double[] tgtCatFreqCounts, 
			boolean getTrainingPart) {
		this(new GLEEncodedRecordIterator(recordIterator, varList, settings), settings, doInnerPart, totalFreq,
				tgtCatFreqCounts, getTrainingPart, false);
	}

	private GLEFilterRecordIterator(EncodedRecordIterator encodedIt, GLESettings settings, 
			boolean doInnerPart, double totalFreq, double[] tgtCatFreqCounts, 
			boolean getTrainingPart, boolean sumFreq) {
		// The listwise filter is built from encodedIt's used indexes, which include the trials and
		// offset fields. A record missing any of them is dropped.
		super(encodedIt, new GLERecordFilter(settings, 
				new ListWiseRecordFilter(ACUtils.toArray(encodedIt.indexesOfUsedVars())), 
				doInnerPart, totalFreq, tgtCatFreqCounts, getTrainingPart, sumFreq));
	}

	/**
	 * Gets the total frequency of the entire dataset.
	 * @return The total frequency of the entire dataset
	 */
	public long getTotalFreq() {
		// The cast always holds, because the private constructor is the only path and installs a
		// GLERecordFilter. The total is element 0 of the summed array.
		GLERecordFilter filter = (GLERecordFilter) recordFilter;
		return filter.getSumTotalFreq()[0];
	}

	/**
	 * Gets the valid frequency of the entire dataset.
	 * @return The valid frequency of the entire dataset
	 */
	public long getValidFreq() {
		GLERecordFilter filter = (GLERecordFilter) recordFilter;
		return filter.getSumValidFreq()[0];
	}

	/**
	 * Gets the warning set.
	 * @return The warning set
	 */
	public HashSet<GLEDataRelatedWarningType> getWarnings() {
		GLERecordFilter filter = (GLERecordFilter) recordFilter;
		return filter.getWarnings();
	}


}
