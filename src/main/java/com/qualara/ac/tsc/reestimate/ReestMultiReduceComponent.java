/*
 * Reducer stage of a data-parallel re-estimation. It merges the series from every mapper result it
 * receives, then picks out the single targets and group targets present among them. It
 * re-estimates those targets through the base class and exports the results without the input
 * series. Predictors that are not themselves targets are only used as inputs.
 */
package com.qualara.ac.tsc.reestimate;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.mapreduce.MapperResult;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.reestimate.mapreduce.MapReduceState;
import com.qualara.ac.tsc.reestimate.mapreduce.ReduceShareData;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reducer of a data-parallel re-estimation: estimates again the models of the targets among the
 * series it received.
 */
public class ReestMultiReduceComponent extends ReestComponent {
	/**
	 * Plan and variable list come from the shared channel rather than from a data channel.
	 */
	private MapReduceState mapReduceState;
	private final List<RecordIterator> mapResults = new ArrayList<RecordIterator>();

	@Override
	protected String getComponentId() {
		return "reest_multi_reducer";
	}

	@Override
	protected boolean readSharedChannel(RecordChannel channel) {
		if ("redSharedDataChannel".equals(channel.getName())) {
			ReduceShareData shared = ACSerializationUtils.readObject(ReduceShareData.class, channel.getRecordIterator().next());
			mapReduceState = shared.getMapRedSD();
			// Setting varList here lets the base class parse the settings only if this channel is
			// read before the containers are set.
			varList = shared.getVarList();
		} else {
			// Every channel other than the shared one is taken as mapper output, with its custom
			// chunks filtered.
			mapResults.add(RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(channel.getRecordIterator()));
		}
		// Returning true for every channel means recordChannel is never set in this component.
		return true;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (state != ACConstants.State.Initialized) {
			return null;
		}
		state = ACConstants.State.Running;
		Map<FieldID, TimeSeriesData> allData = new LinkedHashMap<FieldID, TimeSeriesData>();
		for (RecordIterator records : mapResults) {
			while (records.hasNext()) {
				Record record = records.next();
				// Merges the series of all mappers; the same id sent by two mappers keeps the
				// later one.
				allData.putAll(ACSerializationUtils.readObject(MapperResult.class, record).getMapSeriesDataList()
						.getSeriesMap());
			}
		}
		// Single targets come first, then the group targets in group order; a target whose series
		// did not arrive is left out.
		List<String> targets = new ArrayList<String>();
		for (String one : mapReduceState.getUniTargets()) {
			if (allData.containsKey(new FieldID(one))) {
				targets.add(one);
			}
		}
		for (List<String> group : mapReduceState.getMultiTargets()) {
			for (String one : group) {
				if (allData.containsKey(new FieldID(one))) {
					targets.add(one);
				}
			}
		}
		reestimate(targets, allData);
		// Passing null keeps the input series out of the score output.
		return export(null);
	}
}
