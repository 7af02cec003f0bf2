/*
 * Accumulates per-series quality statistics. update counts each call as processed or skipped and
 * feeds score, incompleteness and non-missing count into three running MeanGroup means. Summaries
 * built separately are combined with merge, and writeObject and readObject move the whole state
 * through a binary stream in one fixed field order.
 */
package com.qualara.ac.tsdp.descriptives;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.group.MeanGroup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Collects summaries over series
 */
public class SeriesSummaries implements SeriesUniStats, ACSerializable {
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	/** Serialization ID */
	private static final long serialVersionUID = -7747883590093079359L;
	
	/** Number of series processed */
	protected long seriesCount = 0;
	
	/** Number of series skipped */
	protected long skippedCount = 0;
	
	/** Total quality scores */
	protected MeanGroup totalQualityScore = new MeanGroup();
	
	/** Mean incompleteness of series */
	protected MeanGroup meanIncompleteness = new MeanGroup();
	
	/** Mean non-missing values count */
	protected MeanGroup nonMissMeanCount = new MeanGroup();

	
	@Override
	public void update(SeriesID id, double[] values, double score, double incompleteness, double nonMissCount) {
		
		// A series counts as processed only when both id and values are non-null; otherwise the
		// call counts as skipped.
		if(id != null && values != null) {
			seriesCount++;
		} else {
			skippedCount++;
		}

		// These run for skipped calls too, so the means cover every call; MeanGroup ignores a
		// missing value instead of letting it shift the mean.
		totalQualityScore.add(score);
		meanIncompleteness.add(incompleteness);
		nonMissMeanCount.add(nonMissCount);
	}

	@Override
	public void merge(SeriesUniStats seriesStats) {
		
		// The cast requires the other statistics to be a SeriesSummaries; any other implementation
		// throws ClassCastException.
		SeriesSummaries summ = (SeriesSummaries)seriesStats; 
		seriesCount += summ.seriesCount;
		skippedCount += summ.skippedCount;
		totalQualityScore.merge(summ.totalQualityScore);
		meanIncompleteness.merge(summ.meanIncompleteness);
		nonMissMeanCount.merge(summ.nonMissMeanCount);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		// This field order must match readObject exactly: two longs, then the three MeanGroups in
		// this sequence.
		dataOutput.writeLong(seriesCount);
		dataOutput.writeLong(skippedCount);
		ACSerializationUtils.writeObject(MeanGroup.class, totalQualityScore, dataOutput);
		ACSerializationUtils.writeObject(MeanGroup.class, meanIncompleteness, dataOutput);
		ACSerializationUtils.writeObject(MeanGroup.class, nonMissMeanCount, dataOutput);
	}

	@Override
	public SeriesSummaries readObject(DataInput dataInput) throws IOException {
		
		this.seriesCount = dataInput.readLong();
		this.skippedCount = dataInput.readLong();
		// The mean groups are replaced by the objects read from the stream, not filled in place.
		totalQualityScore = 
				ACSerializationUtils.readObject(MeanGroup.class, dataInput);
		meanIncompleteness = 
				ACSerializationUtils.readObject(MeanGroup.class, dataInput);
		nonMissMeanCount = 
				ACSerializationUtils.readObject(MeanGroup.class, dataInput);

		return this;
	}

	public long getSeriesCount() {
		return seriesCount;
	}

	public long getSkippedCount() {
		return skippedCount;
	}

	public double getTotalQualityScore() {
		// Returns the running mean of the scores passed to update, not a sum; it stays missing
		// until a non-missing score arrives.
		return totalQualityScore.getGroupedValue();
	}

	public double getMeanIncompleteness() {
		return meanIncompleteness.getGroupedValue();
	}

	public double getNonMissMeanCount() {
		return nonMissMeanCount.getGroupedValue();
	}
}
