package com.qualara.ac.tsc.reestimate;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task of a task-parallel re-estimation: reads all series and estimates again the models of the
 * targets its instruction names (indexes into the container's exponential smoothing targets, then
 * its ARIMA targets); an empty instruction only outputs the input series.
 */
public class ReestTaskParallelMapComponent extends ReestComponent {
	private IntArray instruction;

	@Override
	protected String getComponentId() {
		return "reest_task_parallel_mapper";
	}

	@Override
	protected boolean readSharedChannel(RecordChannel channel) {
		if ("mapInstructions".equals(channel.getName())) {
			instruction = ACSerializationUtils.readObject(IntArray.class, channel.getRecordIterator().next());
			return true;
		}
		return false;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (state != ACConstants.State.Initialized) {
			return null;
		}
		state = ACConstants.State.Running;
		Map<FieldID, TimeSeriesData> allData = readSeries(recordChannel.getRecordIterator());
		List<String> all = new ArrayList<String>(modelParser.getEsModelTargetList());
		all.addAll(modelParser.getArimaModelTargetList());
		List<String> targets = new ArrayList<String>();
		for (int i = 0; instruction != null && i < instruction.size(); i++) {
			targets.add(all.get(instruction.get(i)));
		}
		reestimate(targets, allData);
		return export(instruction == null || instruction.size() == 0 ? allData : null);
	}
}
