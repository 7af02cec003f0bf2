package com.qualara.ac.svm.base;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.ac.acmetadata.encoder.RoundEncoder;
import com.qualara.ac.acxml.variatedata.XMLCounts;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Iterator wrapper for SVM stages, that is responsible for preparing 
 * output array of encoded data for the target and the predictors.
 * It guarantees that either
 * none of the predictors is missing (in listwise delete mode), 
 * or at least one predictor is not missing (in casewise delete mode). 
 * If a frequency weight is defined, it is encoded as the rounded value.
 */
public class SVMEncRecordIterator implements Traversable<double[]>, Progressable {
  private static final Logger log = Logger.getLogger(SVMEncRecordIterator.class);
	
	protected RecordIterator recordIterator;
	protected VarList varList;
	protected boolean isListwiseDelete = false;

	protected int targetIndex = -1;
	protected Encoder targetEncoder = null;

	protected Integer[] inputFields = null;
	protected Encoder[] inputEncoders = null;

	protected int freqWeightIndex = -1;
	protected Encoder freqWeightEncoder = null;

	// fields for getting record values
	protected double[] recValsCur = null;
	protected double[] recValsNext = null;
	protected boolean hasNext = false;

	protected XMLCounts counts = new XMLCounts();
	
	/**
	 * Constructor
	 * @param recordIterator
	 * @param varList
	 * @param targetIndex
	 * @param freqWeightIndex
	 * @param inputIndexes
	 * @param listwiseDelete
	 * @param useBinaryEncoder
	 */
	public SVMEncRecordIterator(RecordIterator recordIterator, VarList varList, int targetIndex, int freqWeightIndex,
			Integer[] inputIndexes, boolean listwiseDelete, boolean useBinaryEncoder) {

		this.recordIterator = recordIterator;
		this.varList = varList;
		isListwiseDelete = listwiseDelete;

		// create recValsCur and recValsNext before used in nextRecord
		recValsCur = ArrayUtils.newArray(varList.size(), Double.NaN);
		// Both buffers span the whole VarList and are indexed by variable position; slots for
		// unused variables stay NaN.
		recValsNext = ArrayUtils.newArray(varList.size(), Double.NaN);

		// target
		this.targetIndex = targetIndex;
		if (targetIndex != -1) {
			targetEncoder = varList.getVar(targetIndex).getEncoder();
			if (targetEncoder == null) {
				// check if variable is categorical
				if (varList.getVar(targetIndex).isCategorical()) {
				  if (log.isEnabledFor(Level.ERROR)) {
				    log.error("SVM Record Iterator: " + "no categories provided for target.");
				  }
					throw new ACException(ACMessages.METADATA_VAR_WRONG_STATISTICS);
				} else {
					targetEncoder = new ContinuousEncoder();
				}
			}

			// With two categories the target is recoded to -1 and 1 instead of the category codes.
			if (useBinaryEncoder && targetEncoder.getNumOfCategories() == 2) {
				targetEncoder = new SmallPBinaryEncoder(targetEncoder);
			}
		}
		
		// inputs
		inputFields = inputIndexes;
		inputEncoders = new Encoder[inputFields.length];

		int ii = 0;
		for (int i : inputFields) {
			Encoder enc = varList.getVar(i).getEncoder();
			if (enc == null) {
				// check if variable is categorical
				if (varList.getVar(i).isCategorical()) {
				  if (log.isEnabledFor(Level.ERROR)) {
				    log.error("SVM Record Iterator: " + "no categories provided.");
				  }
					throw new ACException(ACMessages.METADATA_VAR_WRONG_STATISTICS);
				} else {
					enc = new ContinuousEncoder();
				}
			}
			inputEncoders[ii++] = enc;
		}
			
		// weight
		this.freqWeightIndex = freqWeightIndex;
		if (freqWeightIndex != -1) {
			freqWeightEncoder = varList.getVar(freqWeightIndex).getEncoder();
			// Any weight encoder that is not a rounding encoder is replaced, so weights are always
			// rounded.
			if (freqWeightEncoder == null || freqWeightEncoder.getEncoderType() != EncoderType.Rounding) {
				freqWeightEncoder = new RoundEncoder();
			}
		}

		// get first record
		while (!hasNext && recordIterator.hasNext()) {
			nextRecord(recValsCur);
		}
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public double[] next() {
		// Returns null when exhausted rather than throwing.
		if (!hasNext) {
			return null;
		}

		// return current rec, read next
		boolean ok = false;
		hasNext = false;
		// The returned array becomes the read buffer for the following call, so callers must copy
		// it before calling next() again.
		double[] tmp = recValsCur;

		// hasNext is set again only inside nextRecord for a valid record, so running out of input
		// ends iteration.
		while (!ok && recordIterator.hasNext()) {
			ok = nextRecord(recValsNext);
		}

		recValsCur = recValsNext;
		recValsNext = tmp;

		return tmp;
	}

	public float getProgress() {
		return recordIterator.getProgress();
	}

	/**
	 * Get fields used by iterator
	 * @return
	 */
	public List<Integer> indicesOfUsedVars() {
		List<Integer> result = new ArrayList<Integer>(
			varList.size());
		if (targetIndex != -1) {
			result.add(targetIndex);
		}
		for (int j = 0; j < inputFields.length; j++) {
			result.add(inputFields[j]);
		}
		if (freqWeightIndex != -1) {
			result.add(freqWeightIndex);
		}
		return result;
	}

	/**
	 * Getter freqWeightIndex
	 * @return
	 */
	public int getFreqWeightIndex() {
		return freqWeightIndex;
	}

	/**
	 * Getter for listwise deletion 
	 * @return
	 */
	public boolean isListwiseDelete() {
		return isListwiseDelete;
	}

	/**
	 * Getter for current counts
	 */
	public XMLCounts getCounts() {
		return counts;
	}

	/**
	 * Get size of encoded records
	 */
	public int size() {
		// Length of the whole VarList, not the number of variables used.
		return recValsCur.length;
	}

	/**
	 * Read the next record and put its encoded values in nextRec
	 * 
 	 * @param nextRec
	 * @return true if record is valid
	 */
	protected boolean nextRecord(double[] nextRec) {
		Record record = recordIterator.next();
		boolean res = true;
		double freq = 1.0;

		// Note that values for other variables in nextRec are not discarded, as they are reused
		// Weight
		if (freqWeightIndex != -1) {
			freq = freqWeightEncoder.encodeConst(record.getField(freqWeightIndex));
			// Records with a missing or non-positive weight count as dropped and bad-weight, but
			// their weight is added to neither total nor dropped frequency.
			if (MissingValue.isMissing(freq) || freq <= 0) {
				counts.setDroppedCount(counts.getDroppedCount() + 1.0d);
				counts.setBadWeightCount(counts.getBadWeightCount() + 1.0d);
				counts.setTotalCount(counts.getTotalCount() + 1.0d);
				return false;
			}

			nextRec[freqWeightIndex] = freq;
		}

		// targets
		if (targetIndex != -1) {
			double targValue = targetEncoder.encodeConst(record.getField(targetIndex));
			if (MissingValue.isMissing(targValue)) {
				res = false;
			}
			// Stored even when missing; the record is rejected through res instead.
			nextRec[targetIndex] = targValue;
		}

		// inputs
		if (res && isListwiseDelete) {
			// listwise deletion: all must be not missing
			// fill the values
			for (int i = 0; i < inputFields.length; i++) {
				int index = inputFields[i];

				double value = inputEncoders[i].encodeConst(record.getField(index));
				if (MissingValue.isMissing(value)) {
					res = false;
					break;
				} else {
					nextRec[index] = value;
				}
			}
		} else if (res) {
			// casewise deletion: at least one is non missing
			int nValidPredictors = 0;
			for (int i = 0; i < inputFields.length; i++) {
				int index = inputFields[i];

				double value = inputEncoders[i].encodeConst(record.getField(index));
				if (!MissingValue.isMissing(value)) {
					++nValidPredictors;
				}

				// Missing values are stored as they are; the record needs only one valid input.
				nextRec[index] = value;
			}

			if (nValidPredictors == 0) {
				res = false;
			}
		}

		// fill other fields
		if (res) {
			res = fillOtherFields(record, nextRec);
		}

		// count values
		if (res) {
			hasNext = true;
			counts.setTotalCount(counts.getTotalCount() + 1.0d);
			counts.setTotalFreq(counts.getTotalFreq() + freq);
		} else {
			counts.setDroppedCount(counts.getDroppedCount() + 1.0d);
			counts.setDroppedFreq(counts.getDroppedFreq() + freq);
			counts.setTotalCount(counts.getTotalCount() + 1.0d);
			counts.setTotalFreq(counts.getTotalFreq() + freq);
		}

		return res;
	}

	/**
	 * Callback to fill other fields after base ones. Returns true if record is valid
	 * @param record
	 * @param nextRec
	 * @return
	 */
	protected boolean fillOtherFields(Record record, double[] nextRec) {
		// Subclasses override this to encode extra fields; returning false drops the record.
		return true; // skip other fields
	}
}
