/*
 * Runs once per mapper through a fixed call sequence: init builds the settings and support
 * parameters, setInputData picks out the shared mapper state and the data channel,
 * setInputContainers completes the settings from the parsed container, and getRecordChannels does
 * the work. The settings, mapper state, data channel and variable list are held in fields between
 * these calls. setInputContainers passes the variable list made by setInputData to parseSettings,
 * so the data must be set first. The state field lets getRecordChannels run only once after init.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.mapreduce.MapperResult;
import com.qualara.ac.tsc.mapreduce.MapperState;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.settings.ComplexField;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapper of a data-parallel build of targets with predictors: sends each series to every reducer
 * whose range of the field list uses it (as target or predictor), keyed by the reducer, in one
 * MapperResult per reducer; the first also carries the input series when they are output.
 */
public class MultiMapComponent implements AnalyticComponent, RecordProducer {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private ACConstants.State state = ACConstants.State.Loaded;
	private Parameters parameters;
	private Parameters supportParameters;
	private Settings settings;
	private MapperState mapperState;
	private RecordChannel recordChannel;
	private VarList varList;

	/**
	 * Reports the support parameters made in init; before init they are still null.
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "multi_mapper", "mapper component of multiple component of time series engine",
				supportParameters);
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		settings = SettingUtils.createSettings(context, parameters);
		supportParameters = SettingUtils.createSuppParams(settings);
		state = ACConstants.State.Initialized;
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
		while (iter.hasNext()) {
			RecordChannel channel = iter.next();
			// The channel named mapSharedDataChannel holds the mapper state as its first record.
			// Any other channel is taken as the data, and with several such channels the last one
			// read wins.
			if ("mapSharedDataChannel".equals(channel.getName())) {
				mapperState = ACSerializationUtils.readObject(MapperState.class, channel.getRecordIterator().next());
			} else {
				recordChannel = channel;
				varList = VarListHelper.createVarList(channel.getDataModel(), parameters);
			}
		}
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> iter = inputContainers.build();
		if (iter.hasNext()) {
			ContainerParser parser = new ContainerParser();
			try {
				parser.parse(iter.next().getContainerIterator());
			} finally {
				parser.close();
			}
			SettingUtils.parseSettings(settings, parameters, varList, parser.getTsdpOutput());
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Returns null unless init ran and this is the first call, so a second call or a call
		// after cancel yields null; an exception during the run leaves the state at Running.
		if (state != ACConstants.State.Initialized) {
			return null;
		}
		state = ACConstants.State.Running;
		int reducers = mapperState.getNumOfReducer();
		// One result per reducer, keyed by its index, is made even when no series reaches it, so
		// each reducer receives a result.
		MapperResult[] results = new MapperResult[reducers];
		for (int k = 0; k < reducers; k++) {
			results[k] = new MapperResult();
			results[k].setKey(k);
		}
		List<ComplexField> fields = settings.getFieldList();
		FieldRecordIterator records = new FieldRecordIterator(varList, recordChannel.getRecordIterator(),
				settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), settings.isDataEncoded());
		while (records.hasNext()) {
			FieldRecord record = records.next();
			FieldID fid = record.getFieldID();
			double[] values = record.getSeriesData();
			for (int k = 0; k < reducers; k++) {
				// Reducer k covers the field list from getBeginValue(k) to getEndValue(k)
				// inclusive, and a negative begin skips it. The break stops at the first field
				// that uses the series, so a series is added to a reducer at most once: with
				// ranges 0..2 and 3..4, a series that is a predictor of fields 1 and 3 goes once
				// to each reducer.
				for (int i = mapperState.getBeginValue(k); i >= 0 && i <= mapperState.getEndValue(k); i++) {
					ComplexField field = fields.get(i);
					// A field whose predictors are all series matches every series, so its reducer
					// gets the whole input.
					if (field.getTarget().equals(fid) || field.isPredictorIsAll() || field.getPredictors().contains(fid)
							|| field.getForcedPredictors().contains(fid)) {
						results[k].addSeries(fid, new TimeSeriesData(fid, values));
						break;
					}
				}
			}
			// Input series to be output go only into the first reducer's score results; the
			// reducer count check keeps this from indexing an empty array.
			if (settings.getScoreSettings().isOutputInputData() && reducers > 0) {
				OutRecordChannelFactory.putInputData(settings.getScoreSettings(), varList, fid, values,
						results[0].getScoreResults());
			}
		}
		// Insertion order keeps reducers 0 to n-1, each under its index as text, e.g. "2" for the
		// result keyed 2, all in the single mapResultsChannel.
		Map<String, ACSerializable> byReducer = new LinkedHashMap<String, ACSerializable>();
		for (int k = 0; k < reducers; k++) {
			byReducer.put(String.valueOf(k), results[k]);
		}
		state = ACConstants.State.Finished;
		return AFUtils.toTraversable(Collections.<RecordChannel> singletonList(
				RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", byReducer)).iterator());
	}

	@Override
	public void cancel() {
		state = ACConstants.State.Canceled;
	}

	@Override
	public void release() {
	}
}
