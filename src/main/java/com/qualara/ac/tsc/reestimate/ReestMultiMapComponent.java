/*
 * Mapper stage of a data-parallel re-estimation. The shared map-reduce plan arrives on its own
 * channel; every other series comes from the data channel. Each series is sent to the reducer of
 * the single target it matches, and to the reducer of each group it belongs to as a target or a
 * predictor. A series can therefore go to several reducers, or to none when it matches nothing.
 * The output is one MapperResult per reducer, keyed by the reducer id as a string.
 */
package com.qualara.ac.tsc.reestimate;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.mapreduce.MapperResult;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.reestimate.mapreduce.MapReduceState;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapper of a data-parallel re-estimation: sends each series to the reducer of the targets it
 * belongs to (its own when it is a target without predictors, its group's when it is a target or
 * predictor of a group of targets sharing predictors), keyed by the reducer.
 */
public class ReestMultiMapComponent extends ReestComponent {
	/** The targets each reducer takes, as the plan counts them. */
	static final int TARGETS_PER_REDUCER = 1000;
	/**
	 * Plan read from the shared channel; it must arrive before getRecordChannels runs.
	 */
	private MapReduceState mapReduceState;

	@Override
	protected String getComponentId() {
		return "reest_multi_mapper";
	}

	@Override
	protected boolean readSharedChannel(RecordChannel channel) {
		if ("mapSharedDataChannel".equals(channel.getName())) {
			// Only the first record of the channel is read.
			mapReduceState = ACSerializationUtils.readObject(MapReduceState.class, channel.getRecordIterator().next());
			return true;
		}
		return false;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Runs once, and only after init; any other state returns null.
		if (state != ACConstants.State.Initialized) {
			return null;
		}
		state = ACConstants.State.Running;
		Map<Integer, MapperResult> byReducer = new LinkedHashMap<Integer, MapperResult>();
		for (TimeSeriesData series : readSeries(recordChannel.getRecordIterator()).values()) {
			String name = series.getFieldID().toString();
			// A series' position among the single targets picks its reducer.
			int uni = mapReduceState.getUniTargets().indexOf(name);
			if (uni >= 0) {
				add(byReducer, mapReduceState.getReducerId(true, uni, TARGETS_PER_REDUCER), series);
			}
			// offset counts the targets of the groups before the current one. With groups of 3 and
			// 2 targets, the second group's reducer is found from offset 3.
			int offset = 0;
			List<List<String>> groups = mapReduceState.getMultiTargets();
			for (int g = 0; g < groups.size(); g++) {
				// The predictor lists are indexed in step with the groups; a series that is a
				// member or predictor of several groups goes to each of their reducers.
				if (groups.get(g).contains(name) || mapReduceState.getMultiTar_Predictors().get(g).contains(name)) {
					add(byReducer, mapReduceState.getReducerId(false, offset, TARGETS_PER_REDUCER), series);
				}
				offset += groups.get(g).size();
			}
		}
		Map<String, ACSerializable> results = new LinkedHashMap<String, ACSerializable>();
		for (Map.Entry<Integer, MapperResult> one : byReducer.entrySet()) {
			results.put(String.valueOf(one.getKey()), one.getValue());
		}
		state = ACConstants.State.Finished;
		return AFUtils.toTraversable(Collections.<RecordChannel> singletonList(
				RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", results)).iterator());
	}

	/**
	 * Creates a reducer's result on the first series sent to it and keys it by reducer id; a
	 * series added again under the same id to the same result goes through addSeries again.
	 */
	private static void add(Map<Integer, MapperResult> byReducer, int reducer, TimeSeriesData series) {
		MapperResult result = byReducer.get(reducer);
		if (result == null) {
			result = new MapperResult();
			result.setKey(reducer);
			byReducer.put(reducer, result);
		}
		result.addSeries(series.getFieldID(), series);
	}
}
