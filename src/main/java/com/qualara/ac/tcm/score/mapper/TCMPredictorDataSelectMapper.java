package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.ac.acbase.Tuple2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map side of data parallel scoring: sends each reducer key the data of the series its targets
 * need, the targets themselves and their predictors in the graph. The data of a key travel as a
 * TCMScoreSharedData whose values are the series, keyed by FieldID.
 */
public class TCMPredictorDataSelectMapper {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private TCMScoreSettings settings = null;
	private VarList inputDataVarList = null;
	private VarList builtModelVarList = null;
	private TargetPredictorGraph graph = null;
	private RecordChannel inputRecordChannel = null;
	private RecordChannel sharedDataChannel = null;

	public TCMPredictorDataSelectMapper(TCMScoreSettings settings, VarList inputDataVarList,
			VarList builtModelVarList, TargetPredictorGraph graph, RecordChannel inputRecordChannel,
			RecordChannel sharedDataChannel) {
		this.settings = settings;
		this.inputDataVarList = inputDataVarList;
		this.builtModelVarList = builtModelVarList;
		this.graph = graph;
		this.inputRecordChannel = inputRecordChannel;
		this.sharedDataChannel = sharedDataChannel;
	}

	/**
	 * The selected data of each key that needs any series of the input.
	 */
	public Map<String, ACSerializable> getResult() {
		TCMScoreSharedData sharedData = ComponentUtils.readObject(TCMScoreSharedData.class,
				sharedDataChannel);
		Map<FieldID, double[]> data = TCMForecastMapper.readSeries(settings, inputDataVarList, builtModelVarList,
				inputRecordChannel, false, null);
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		Map<String, List<String>> keyTargets = sharedData.getKeyTargetsInfo();
		if (keyTargets == null) {
			return result;
		}
		for (Map.Entry<String, List<String>> entry : keyTargets.entrySet()) {
			Set<String> needed = new HashSet<String>();
			for (String target : entry.getValue()) {
				needed.add(target);
				if (graph.isTarget(target)) {
					needed.addAll(graph.getSeriesSet(graph.getPredictorIndexSet(target)));
				}
			}
			Map<FieldID, double[]> selected = new HashMap<FieldID, double[]>();
			for (String series : needed) {
				FieldID fid = new FieldID(series);
				if (data.containsKey(fid)) {
					selected.put(fid, data.get(fid));
				}
			}
			if (!selected.isEmpty()) {
				result.put(entry.getKey(), new TCMScoreSharedData(1, 0, selected, false, true));
			}
		}
		return result;
	}

	/**
	 * The same selected data, one (key, data) pair at a time.
	 */
	public Traversable<Tuple2<String, ACSerializable>> getResultIter() {
		List<Tuple2<String, ACSerializable>> pairs = new ArrayList<Tuple2<String, ACSerializable>>();
		for (Map.Entry<String, ACSerializable> entry : getResult().entrySet()) {
			pairs.add(new Tuple2<String, ACSerializable>(entry.getKey(), entry.getValue()));
		}
		return AFUtils.toTraversable(pairs.iterator());
	}
}
