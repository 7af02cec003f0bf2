/*
 * Accumulates transposition outcomes across series: how many series were kept or skipped, the
 * length of kept series, two running means of aggregated and empty time units, and parallel lists
 * of excluded series keys and their quality scores. update is called once per series, merge folds
 * in a partial summary from another instance, and writeObject and readObject carry every field in
 * a fixed order so partial results can travel between tasks.
 */
package com.qualara.ac.tsdp.descriptives;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.group.MeanGroup;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation class to summarize the information of series
 *
 *
 */
public class SeriesSummaries implements SeriesUniStats, ACSerializable {

	private static final long serialVersionUID = -7747883590093079359L;

	/** number of time series in total */
	protected long seriesCount = 0;

	/** number of time series skipped for transposition */
	protected long skippedCount = 0;

	/** number of time unit for each time series */
	protected long numTimeUnits = 0;

	/** average number of time units aggregated for each series */
	protected MeanGroup avgAggregatedTimeUnits = new MeanGroup();

	/** average number of time units with no value for each series */
	protected MeanGroup avgMissEmptyTimeUnits = new MeanGroup();

	/** List contains the IDs of all series excluded from transposition */
	protected List<String> excludedTimeSeries = new ArrayList<>();

	/** List contains the quality score of all series excluded from transposition */
	protected List<Double> qualityScoreOfExdTimeSeries = new ArrayList<>();

	public SeriesSummaries() {
	}

	@Override
	public void update(SeriesID id, double[] values, double score, double aggregatedTimeUnits,
			double missEmptyTimeUnits) {
		// A series counts as skipped when either its id or its values are null; otherwise it
		// counts as kept.
		if (id == null || values == null) {
			// skipped series
			skippedCount += 1;
			excludedTimeSeries.add(formatSeriesID(id));
			// The key and the score are appended together so index i of both lists refers to the
			// same excluded series.
			qualityScoreOfExdTimeSeries.add(score);
		} else {
			seriesCount += 1;
			// Overwritten, not summed: it holds the length of the most recently kept series.
			numTimeUnits = values.length;
		}
		// Both means receive a value for skipped and kept series alike.
		avgAggregatedTimeUnits.add(aggregatedTimeUnits);
		avgMissEmptyTimeUnits.add(missEmptyTimeUnits);
	}

	@Override
	public void merge(SeriesUniStats seriesStats) {
		// The cast requires the other summary to be a SeriesSummaries; any other SeriesUniStats
		// throws ClassCastException.
		SeriesSummaries summ = (SeriesSummaries) seriesStats;
		
		seriesCount += summ.seriesCount;
		skippedCount += summ.skippedCount;

		// Zero means the other summary kept no series, so the local value stays; local 24 with
		// other 0 stays 24, while other 12 gives 12.
		numTimeUnits = summ.numTimeUnits == 0 ? numTimeUnits : summ.numTimeUnits;

		List<String> exdTSList = summ.excludedTimeSeries;
		List<Double> dqOfExdTSList = summ.qualityScoreOfExdTimeSeries;
		
		// The two excluded lists must stay parallel; a size mismatch means the other summary is
		// corrupt and merging is refused.
		if (exdTSList.size() != dqOfExdTSList.size()) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		
		for (int i = 0; i < exdTSList.size(); i++) {
			excludedTimeSeries.add(exdTSList.get(i));
			qualityScoreOfExdTimeSeries.add(dqOfExdTSList.get(i));
		}
		
		avgAggregatedTimeUnits.merge(summ.avgAggregatedTimeUnits);
		avgMissEmptyTimeUnits.merge(summ.avgMissEmptyTimeUnits);
	}

	/**
	 * Serialization
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Field order here must match readObject exactly, since DataInput reads by position only.
		dataOutput.writeLong(seriesCount);
		dataOutput.writeLong(skippedCount);
		dataOutput.writeLong(numTimeUnits);

		ACSerializationUtils.writeStringList(excludedTimeSeries, dataOutput);
		ACSerializationUtils.writeDoubleList(qualityScoreOfExdTimeSeries, dataOutput);

		ACSerializationUtils.writeObject(MeanGroup.class, avgAggregatedTimeUnits, dataOutput);
		ACSerializationUtils.writeObject(MeanGroup.class, avgMissEmptyTimeUnits, dataOutput);
	}

	/**
	 * Deserialization
	 */
	@Override
	public SeriesSummaries readObject(DataInput dataInput) throws IOException {
		seriesCount = dataInput.readLong();
		skippedCount = dataInput.readLong();
		numTimeUnits = dataInput.readLong();

		excludedTimeSeries = ACSerializationUtils.readStringArrayList(dataInput);
		qualityScoreOfExdTimeSeries = ACSerializationUtils.readDoubleArrayList(dataInput);

		avgAggregatedTimeUnits = ACSerializationUtils.readObject(MeanGroup.class, dataInput);
		avgMissEmptyTimeUnits = ACSerializationUtils.readObject(MeanGroup.class, dataInput);
		return this;
	}

	// ==========================Accessors===================================
	public long getSeriesCount() {
		return seriesCount;
	}

	public long getSkippedCount() {
		return skippedCount;
	}

	public long getNumTimeUnits() {
		return numTimeUnits;
	}

	public MeanGroup getAvgAggregatedTimeUnits() {
		return avgAggregatedTimeUnits;
	}

	public MeanGroup getAvgMissEmptyTimeUnits() {
		return avgMissEmptyTimeUnits;
	}

	public List<String> getExcludedTimeSeries() {
		return excludedTimeSeries;
	}

	public List<Double> getQualityScoreOfExdTimeSeries() {
		return qualityScoreOfExdTimeSeries;
	}

	// ==========================Private Helper===================================
	private String formatSeriesID(SeriesID id) {
		// Each DataVal in the id must print as an integer, since Integer.valueOf throws
		// NumberFormatException otherwise; the resulting int array is turned into a key by
		// TSDPUtils.generateContainerKey.
		int[] keyId = new int[id.asList().size()];
		List<DataVal> dimMetric = id.asList();
		for (int i = 0; i < dimMetric.size(); i++) {
			keyId[i] = Integer.valueOf(dimMetric.get(i).toString());
		}

		// generate the key id
		String key = TSDPUtils.generateContainerKey(keyId);
		return key;
	}
}
