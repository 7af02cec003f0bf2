/*
 * Collects per-cluster statistics for internal evaluation: a cluster-feature entry, a mean and
 * variance for each continuous variable, and two equal-frequency binnings per variable, a four-way
 * one and a distribution with the configured number of bins. During the map side, update adds
 * records, and writeObject finalizes each binning with doMapPostOp before writing. On the reduce
 * side, merge combines the means, variances and entries right away but only collects the binnings
 * into per-variable lists. secondMerge then folds those lists into the binnings, and
 * doReducePostOp finalizes them.
 */
package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.efbining.EqualFreqBinning;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.MeanVariance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class InterEvalDSOneClusterResult implements
		Mergeable<InterEvalDSOneClusterResult>, ACSerializable {

	private static final long serialVersionUID = -4306735749195761855L;
	private static final Logger log = Logger
			.getLogger(InterEvalDSOneClusterResult.class);

	private int clusterID = 0;
	/**
	 * Transient and not written, so it is null after readObject; the index arrays it supplied are
	 * serialized separately.
	 */
	private transient OneModelFieldIndex oneModelFieldIndex;
	private CFEntry entry;
	/**
	 * Slots start null and are created on first use in update or merge.
	 */
	private MeanVariance[] meanVariance;
	/**
	 * nMerged, the collected lists, isFirstMerged and numOfUpdated are not serialized, so a
	 * read-back instance starts them at their initial values.
	 */
	private int nMerged;

	private int[] contVarIndex;

	/** index for categorical variables in variable list */
	private int[] catVarIndex;

	/** count indexes for the categorical variables */
	private int[] catVarCntIndex;

	private EqualFreqBinning[] medianQuartiles = null;
	private EqualFreqBinning[] contDistribution = null;

	/**
	 * Element i lists every binning gathered for continuous variable i across merges, waiting for
	 * secondMerge.
	 */
	private List<List<EqualFreqBinning>> medianQuartiles4allVar = new ArrayList<List<EqualFreqBinning>>();
	private List<List<EqualFreqBinning>> contDistribution4allVar = new ArrayList<List<EqualFreqBinning>>();

	private int numberOfContBins = 0;

    /**
     * Makes the first merge collect this instance's own binnings once, ahead of the other's.
     */
    private boolean isFirstMerged = true;
    
    /**
     * Number of records added by update, summed over merged results.
     */
    public int numOfUpdated = 0;

	public InterEvalDSOneClusterResult() {

	}

	public InterEvalDSOneClusterResult(int clusterID,
			OneModelFieldIndex modelFieldIndex, Settings settings) {
		
		this.clusterID = clusterID;
		this.oneModelFieldIndex = modelFieldIndex;
		this.oneModelFieldIndex.createArrayIfNull();
		this.contVarIndex = this.oneModelFieldIndex.getContVarIndex();
		this.catVarIndex = this.oneModelFieldIndex.getCatVarIndex();
		this.catVarCntIndex = this.oneModelFieldIndex.getCatVarCntIndex();

		int allContSize = modelFieldIndex.getContVarIndex().length;
		this.meanVariance = new MeanVariance[allContSize];

		this.entry = new CFEntry(this.contVarIndex, this.catVarIndex,
				this.catVarCntIndex);

		this.medianQuartiles = new EqualFreqBinning[allContSize];
		this.contDistribution = new EqualFreqBinning[allContSize];

		this.numberOfContBins = settings.getNumBinsOfDistribution();
		for (int i = 0; i < allContSize; i++) {
			// The four-way binning is created with the argument 4, and secondMerge passes the same
			// 4 when combining.
			this.medianQuartiles[i] = CMEUtils.createEFB(4);
			this.contDistribution[i] = CMEUtils
					.createEFB(this.numberOfContBins);
		}
	}

	public MeanVariance[] getMeanVariance() {
		return meanVariance;
	}

	public CFEntry getEntry() {
		return entry;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {

		// Reads in the order writeObject writes: ID, variance count and entries, four-way
		// binnings, entry, three index arrays, distribution binnings, bin count.
		clusterID = dataInput.readInt();

		int mvSize = dataInput.readInt();
		meanVariance = new MeanVariance[mvSize];
		for (int i = 0; i < mvSize; ++i) {
			meanVariance[i] = ACSerializationUtils.readObject(
					MeanVariance.class, dataInput);
		}
		medianQuartiles = ACSerializationUtils.readObjectArray(
				EqualFreqBinning.class, dataInput);
		entry = ACSerializationUtils.readObject(CFEntry.class, dataInput);
		contVarIndex = ACSerializationUtils.readIntArray(dataInput);

		catVarIndex = ACSerializationUtils.readIntArray(dataInput);
		catVarCntIndex = ACSerializationUtils.readIntArray(dataInput);

		contDistribution = ACSerializationUtils.readObjectArray(
				EqualFreqBinning.class, dataInput);
		numberOfContBins = dataInput.readInt();

		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {

		dataOutput.writeInt(clusterID);
		dataOutput.writeInt(meanVariance.length);
		for (MeanVariance one : meanVariance) {
			ACSerializationUtils.writeObject(MeanVariance.class, one, dataOutput);
		}

		// Both binning arrays are finalized before they are written, so writing also changes this
		// object's binning state.
		for (EqualFreqBinning one : medianQuartiles) {
			one.doMapPostOp();
		}

		for (EqualFreqBinning one : contDistribution) {
			one.doMapPostOp();
		}

		ACSerializationUtils.writeObjectArray(EqualFreqBinning.class,
				medianQuartiles, dataOutput);
		ACSerializationUtils.writeObject(CFEntry.class, entry, dataOutput);
		ACSerializationUtils.writeIntArray(contVarIndex, dataOutput);
		ACSerializationUtils.writeIntArray(catVarIndex, dataOutput);
		ACSerializationUtils.writeIntArray(catVarCntIndex, dataOutput);
		ACSerializationUtils.writeObjectArray(EqualFreqBinning.class,
				contDistribution, dataOutput);
		dataOutput.writeInt(numberOfContBins);
	}

	/**
	 * Requires the other result to have at least as many mean-variance slots as this one, since
	 * they are paired by index.
	 */
	@Override
	public void merge(InterEvalDSOneClusterResult other) {
		if(log.isDebugEnabled()) {
			log.debug("merge");
		}
		
		for (int i = 0; i < meanVariance.length; i++) {
			MeanVariance otherMV = other.getMeanVariance()[i];
			if (otherMV == null) {
				continue;
			}
			if (meanVariance[i] == null) {
				meanVariance[i] = new MeanVariance();
			}
			meanVariance[i].merge(otherMV);
		}
		
		// Without this step the lists would hold only the binnings of merged results, leaving out
		// this instance's own data.
		if(isFirstMerged) {
			collectEqualFreqBinningResults(this);
			isFirstMerged = false;
		}
		collectEqualFreqBinningResults(other);
		
		// The cluster-feature entries merge immediately, unlike the binnings, which wait for
		// secondMerge.
		entry.merge(other.getEntry());
		nMerged++;
		
		numOfUpdated += other.numOfUpdated;
	}

	public void update(double[] oneRec) {
		if(log.isDebugEnabled()) {
			log.debug("update");
		}
		// Each record becomes a one-record cluster-feature entry that is merged in, using the same
		// variable indexes as the running entry.
		CFEntry newOne = new CFEntry(contVarIndex, catVarIndex, catVarCntIndex);
		newOne.setValue(oneRec, contVarIndex, catVarIndex, catVarCntIndex);
		entry.merge(newOne);
		numOfUpdated++;

		for (int i = 0; i < meanVariance.length; i++) {
			if (meanVariance[i] == null) {
				meanVariance[i] = new MeanVariance();
			}
			// Variable i of this cluster reads record column contVarIndex[i] and feeds its value
			// to all three accumulators.
			double oneField = oneRec[contVarIndex[i]];
			this.meanVariance[i].update(oneField);

			medianQuartiles[i].update(oneField);
			contDistribution[i].update(oneField);
		}
	}

	private void collectEqualFreqBinningResults(
			InterEvalDSOneClusterResult result) {
		if(log.isDebugEnabled()) {
			log.debug("collectEqualFreqBinningResults");
		}

		EqualFreqBinning[] medianQuartilesArray = result.getMedianQuartiles();
		if (null != medianQuartilesArray) {
			// Lists grow on demand, so results with more variables add new lists; element i always
			// gathers variable i.
			for (int i = 0; i < medianQuartilesArray.length; i++) {
				if (this.medianQuartiles4allVar.size() <= i)
					this.medianQuartiles4allVar
							.add(new ArrayList<EqualFreqBinning>());
				this.medianQuartiles4allVar.get(i).add(medianQuartilesArray[i]);
			}
		}

		EqualFreqBinning[] contDistributionArray = result.getContDistribution();
		if (null != contDistributionArray) {
			for (int i = 0; i < contDistributionArray.length; i++) {
				if (this.contDistribution4allVar.size() <= i)
					this.contDistribution4allVar
							.add(new ArrayList<EqualFreqBinning>());
				this.contDistribution4allVar.get(i).add(contDistributionArray[i]);
			}
		}

	}

	public void secondMerge() {
		if(log.isDebugEnabled()) {
			log.debug("secondMerge");
		}
		
		// Replaces both binning arrays with the combined results of everything collected, so this
		// should run after all merge calls.
		medianQuartiles = CMEUtils.mergeEqualFreqBinning(medianQuartiles, 4,
				medianQuartiles4allVar);

		contDistribution = CMEUtils.mergeEqualFreqBinning(contDistribution,
				this.numberOfContBins, this.contDistribution4allVar);
	}

	public void doReducePostOp() {
		for(EqualFreqBinning one : medianQuartiles) {
			one.doReducePostOp();
		}
		
		for (EqualFreqBinning one : contDistribution) {
			one.doReducePostOp();
		}
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	public EqualFreqBinning[] getMedianQuartiles() {
		return medianQuartiles;
	}

	public EqualFreqBinning[] getContDistribution() {
		return contDistribution;
	}

	public List<int[]> getCatFrequency() {
		// Derives the category frequencies from the count offsets and the entry's NB counts.
		return CMEUtils.getCatFrequency(catVarCntIndex, entry.getNB());
	}
}
