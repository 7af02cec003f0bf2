package com.qualara.ac.srf.base;

import com.qualara.ac.srf.extractstats.StatsInfo;
import com.qualara.ac.srf.modelevaluation.MEResult;

import java.util.ArrayList;
import java.util.List;

/**
 * What a build learns besides the trees: the descriptive statistics, the record counts, the
 * evaluation of each model size and those model sizes.
 */
public class SRFInfo {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private StatsInfo deStatsInfo;
	private long totalCount;
	private double totalFrequencyCount;
	private long droppedCount;
	private double droppedFreq;
	private long badWeightCount;
	private List<MEResult> meResults = new ArrayList<MEResult>();
	private List<Boolean> finalFlags = new ArrayList<Boolean>();
	private List<Integer> modeSize = new ArrayList<Integer>();

	/**
	 * @param result evaluation of the model as it stands
	 * @param isFinal whether it is the evaluation of the final model only (after the accuracy
	 * stop rule)
	 */
	public void addMEResult(MEResult result, boolean isFinal) {
		this.meResults.add(result);
		this.finalFlags.add(isFinal);
	}

	public List<MEResult> getMEResult() {
		return this.meResults;
	}

	public void addModeSize(int size) {
		this.modeSize.add(size);
	}

	public List<Integer> getModeSize() {
		return this.modeSize;
	}

	public StatsInfo getDEStatsInfo() {
		return this.deStatsInfo;
	}

	public void setDEStatsInfo(StatsInfo statsInfo) {
		this.deStatsInfo = statsInfo;
	}

	public long getTotalCount() {
		return this.totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public double getTotalFrequencyCount() {
		return this.totalFrequencyCount;
	}

	public void setTotalFrequencyCount(double totalFrequencyCount) {
		this.totalFrequencyCount = totalFrequencyCount;
	}

	public long getDroppedCount() {
		return this.droppedCount;
	}

	public void setDroppedCount(long droppedCount) {
		this.droppedCount = droppedCount;
	}

	public double getDroppedFreq() {
		return this.droppedFreq;
	}

	public void setDroppedFreq(double droppedFreq) {
		this.droppedFreq = droppedFreq;
	}

	public long getBadWeightCount() {
		return this.badWeightCount;
	}

	public void setBadWeightCount(long badWeightCount) {
		this.badWeightCount = badWeightCount;
	}
}
