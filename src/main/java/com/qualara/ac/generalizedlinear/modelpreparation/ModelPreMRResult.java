/*
 * Gathers, in one pass over the filtered and encoded records, what model preparation needs: the
 * parameters of the effects, frequency-weighted sums of the response, its range, and counts of
 * negative and zero responses. It also collects the category counts of a categorical target and
 * the extremes the Tweedie helper tracks. Partial results built on separate parts of the data are
 * combined with merge, and the combined result is shipped between tasks through writeObject and
 * readObject. Only an instance made with settings and variables can update, because updating reads
 * the dependent's index and the response through them.
 */
package com.qualara.ac.generalizedlinear.modelpreparation;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.base.GLEDataRelatedWarningType;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeTweedieHelper;
import com.qualara.ac.generalizedlinear.model.YAdapter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;

/**
 * The result of the model preparation pass: the parameters of the effects (factor tables), the
 * number of records read and used, the frequency of the used records, the sum, the sum of
 * squares and the extremes of the response, the counts of negative and zero responses, the
 * counts of a categorical target's categories, the extremes the Tweedie series needs, and the
 * kinds of invalid target values met.
 */
public class ModelPreMRResult implements GLEMRResult {

	/**
	 * Settings and variables are not serialized, so after readObject they keep whatever the
	 * instance already held, which is null for the no-argument constructor.
	 */
	protected transient GLESettings settings = null;
	protected transient VarList varList = null;
	protected FindAllParams findAllParams = null;
	protected TargetDistCount targetDistCount = null;
	protected LogLikeTweedieHelper tweedieHelper = null;
	protected double freqCount = 0;
	protected double targetSum = 0;
	protected double targetSumSq = 0;
	/**
	 * Starting at the infinities lets the first response set both extremes; with no records they
	 * stay infinite.
	 */
	protected double targetMin = Double.POSITIVE_INFINITY;
	protected double targetMax = Double.NEGATIVE_INFINITY;
	/**
	 * These count records, unweighted, whereas the sums below are weighted by frequency.
	 */
	protected int negativeCount = 0;
	protected int zeroCount = 0;
	protected long totalRecords = 0;
	protected long validRecords = 0;
	protected double totalFreq = 0;
	protected HashSet<GLEDataRelatedWarningType> warnings = new HashSet<GLEDataRelatedWarningType>();
	/**
	 * Counts merge calls only; it is not serialized.
	 */
	private int nMerged = 0;

	public ModelPreMRResult() {
	}

	public ModelPreMRResult(GLESettings settings, VarList varList) {
		this.settings = settings;
		this.varList = varList;
		this.findAllParams = new FindAllParams(settings);
		// A non-categorical target gets zero slots, so every later category update is ignored.
		int nCats = varList.getVar(settings.getDependent()).isCategorical()
				? varList.getVar(settings.getDependent()).getEncoder().getNumOfCategories() : 0;
		this.targetDistCount = new TargetDistCount(nCats);
		// The Tweedie helper gets the configured power only for a Tweedie model, and otherwise
		// 1.5.
		this.tweedieHelper = new LogLikeTweedieHelper(
				settings.getDistributionType() == DistributionType.TWEEDIE ? settings.getDistParam() : 1.5);
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		YAdapter adapter = new YAdapter(settings, null, null);
		while (iter.hasNext()) {
			double[] record = iter.next();
			double freq = adapter.getFrequencyWeight(record);
			double y = adapter.getResponse(record);
			findAllParams.update(record);
			// Weighted accumulation, for example a record with frequency 3 and response 2 adds 3
			// to freqCount, 6 to targetSum and 12 to targetSumSq.
			freqCount += freq;
			targetSum += freq * y;
			targetSumSq += freq * y * y;
			targetMin = Math.min(targetMin, y);
			targetMax = Math.max(targetMax, y);
			if (y < 0) {
				negativeCount++;
			} else if (y == 0) {
				zeroCount++;
			}
			targetDistCount.update(record[settings.getDependent()], freq);
			tweedieHelper.update(y);
		}
		// Read after the loop has drained the iterator, so the iterator's record counters are
		// final. The two checks are independent, so an iterator of both types feeds all four
		// totals.
		if (iter instanceof FilterRecordIterator) {
			totalRecords += ((FilterRecordIterator) iter).getNTotalRecords();
			validRecords += ((FilterRecordIterator) iter).getNValidRecords();
		}
		if (iter instanceof GLEFilterRecordIterator) {
			totalFreq += ((GLEFilterRecordIterator) iter).getTotalFreq();
			warnings.addAll(((GLEFilterRecordIterator) iter).getWarnings());
		}
	}

	@Override
	public void merge(GLEMRResult result) {
		// The other result must be a ModelPreMRResult, or the cast throws.
		ModelPreMRResult other = (ModelPreMRResult) result;
		findAllParams.merge(other.findAllParams);
		targetDistCount.merge(other.targetDistCount);
		tweedieHelper.merge(other.tweedieHelper);
		freqCount += other.freqCount;
		targetSum += other.targetSum;
		targetSumSq += other.targetSumSq;
		// Sums add and extremes combine by min and max, so the order of merging does not change
		// the totals.
		targetMin = Math.min(targetMin, other.targetMin);
		targetMax = Math.max(targetMax, other.targetMax);
		negativeCount += other.negativeCount;
		zeroCount += other.zeroCount;
		totalRecords += other.totalRecords;
		validRecords += other.validRecords;
		totalFreq += other.totalFreq;
		warnings.addAll(other.warnings);
		nMerged++;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void computeAfterMR() {
	}

	public FindAllParams getFindAllParams() {
		return findAllParams;
	}

	public TargetDistCount getTargetDistCount() {
		return targetDistCount;
	}

	public LogLikeTweedieHelper getTweedieHelper() {
		return tweedieHelper;
	}

	/**
	 * @return the frequency of the used records
	 */
	public int getFreqCount() {
		// Rounds the weighted frequency, for example 4.6 becomes 5.
		return (int) Math.round(freqCount);
	}

	public double getTargetSum() {
		return targetSum;
	}

	public double getTargetSumSq() {
		return targetSumSq;
	}

	public double getTargetMin() {
		return targetMin;
	}

	public double getTargetMax() {
		return targetMax;
	}

	public int getNegativeCount() {
		return negativeCount;
	}

	public int getZeroCount() {
		return zeroCount;
	}

	/**
	 * @return the number of records read
	 */
	public long getTotalRecords() {
		return totalRecords;
	}

	/**
	 * @return the number of records used
	 */
	public long getValidRecords() {
		return validRecords;
	}

	/**
	 * @return the frequency of the records read
	 */
	public double getTotalFreq() {
		return totalFreq;
	}

	public HashSet<GLEDataRelatedWarningType> getWarnings() {
		return warnings;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// readObject reads the fields in exactly this order, so the two methods must change
		// together.
		ACSerializationUtils.writeObject(FindAllParams.class, findAllParams, out);
		ACSerializationUtils.writeObject(TargetDistCount.class, targetDistCount, out);
		ACSerializationUtils.writeObject(LogLikeTweedieHelper.class, tweedieHelper, out);
		out.writeDouble(freqCount);
		out.writeDouble(targetSum);
		out.writeDouble(targetSumSq);
		out.writeDouble(targetMin);
		out.writeDouble(targetMax);
		out.writeInt(negativeCount);
		out.writeInt(zeroCount);
		out.writeLong(totalRecords);
		out.writeLong(validRecords);
		out.writeDouble(totalFreq);
		// The warning count comes first, so the reader knows how many ordinals follow.
		out.writeInt(warnings.size());
		for (GLEDataRelatedWarningType warning : warnings) {
			out.writeInt(warning.ordinal());
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		findAllParams = ACSerializationUtils.readObject(FindAllParams.class, in);
		targetDistCount = ACSerializationUtils.readObject(TargetDistCount.class, in);
		tweedieHelper = ACSerializationUtils.readObject(LogLikeTweedieHelper.class, in);
		freqCount = in.readDouble();
		targetSum = in.readDouble();
		targetSumSq = in.readDouble();
		targetMin = in.readDouble();
		targetMax = in.readDouble();
		negativeCount = in.readInt();
		zeroCount = in.readInt();
		totalRecords = in.readLong();
		validRecords = in.readLong();
		totalFreq = in.readDouble();
		// A fresh set replaces any warnings held before reading.
		warnings = new HashSet<GLEDataRelatedWarningType>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			// Ordinals map back by position, so the reader's enum order must match the writer's.
			warnings.add(GLEDataRelatedWarningType.values()[in.readInt()]);
		}
		return this;
	}
}
