/*
 * Follows the same call sequence as the data-parallel mapper: init, then setInputData for the
 * instruction and the data channel, then setInputContainers to finish the settings with the
 * variable list, then a single getRecordChannels. That call loads every input series into memory,
 * then for each instructed field builds the models, their output statistics and their scores,
 * gathering successes, failures and their messages along the way. Predictor models collected in a
 * map shared with the builder and the scoring become a separate statistics set. All of this goes
 * out as up to five channels, in a fixed order.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.builder.MultiBuilder;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Task of a task-parallel build of targets with predictors: reads every series and builds the
 * models of the field-list entries its instruction names (an empty instruction only outputs the
 * input series), with the models of their predictors; the results go out as the reducer's of a
 * data-parallel build do.
 */
public class MultiTaskParallelMapComponent implements AnalyticComponent, RecordProducer {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private ACConstants.State state = ACConstants.State.Loaded;
	private Parameters parameters;
	private Parameters supportParameters;
	private Settings settings;
	private IntArray instruction;
	private RecordChannel recordChannel;
	private VarList varList;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "task_parallel_mapper", "task parallel mapper component of multiple component of time series engine",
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
			// The mapInstructions channel's first record holds the field-list indexes this task
			// builds; without that channel the instruction stays null and the task builds nothing.
			if ("mapInstructions".equals(channel.getName())) {
				instruction = ACSerializationUtils.readObject(IntArray.class, channel.getRecordIterator().next());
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
		// Only the first call after init runs; later calls, or calls after cancel, return null.
		if (state != ACConstants.State.Initialized) {
			return null;
		}
		state = ACConstants.State.Running;
		TSScoreSettings scoreSettings = settings.getScoreSettings();
		// Keyed by series id in read order; a repeated id replaces the earlier series. The builder
		// receives this whole map, so every series is kept.
		Map<FieldID, TimeSeriesData> allData = new LinkedHashMap<FieldID, TimeSeriesData>();
		Map<FieldID, double[]> scoreResults = new HashMap<FieldID, double[]>();
		FieldRecordIterator records = new FieldRecordIterator(varList, recordChannel.getRecordIterator(),
				settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), settings.isDataEncoded());
		// A null or empty instruction marks the task that writes the input series to the score
		// output; a task with fields to build never does.
		boolean inputTask = instruction == null || instruction.size() == 0;
		while (records.hasNext()) {
			FieldRecord record = records.next();
			allData.put(record.getFieldID(), new TimeSeriesData(record.getFieldID(), record.getSeriesData()));
			if (inputTask && scoreSettings.isOutputInputData()) {
				OutRecordChannelFactory.putInputData(scoreSettings, varList, record.getFieldID(), record.getSeriesData(),
						scoreResults);
			}
		}
		StatsManager statsManager = new StatsManager();
		StatsManager predictorStats = new StatsManager();
		Map<FieldID, TSFModel> predictorModels = new HashMap<FieldID, TSFModel>();
		MultiBuilder builder = new MultiBuilder(settings, predictorModels);
		ACLocMessages messages = null;
		ACCodes codes = new ACCodes();
		List<Object> succeeded = new ArrayList<Object>();
		List<Object> failed = new ArrayList<Object>();
		// The inputTask test comes first, so a null instruction is never asked its size.
		for (int n = 0; !inputTask && n < instruction.size(); n++) {
			// Each instruction entry is an index into the field list.
			ComplexField field = settings.getFieldList().get(instruction.get(n));
			FieldID target = field.getTarget();
			try {
				// The builder keeps the pieces of its last build (historical fit, target series,
				// predictors, series types), so they are read here before the next field is built;
				// historical fit j belongs to model j.
				TSFModel[] models = builder.buildModel(allData, field, true, field.isPredictorIsAll());
				OutputStats[] stats = new OutputStats[models.length];
				for (int j = 0; j < models.length; j++) {
					stats[j] = new OutputStats(settings, target, models[j], builder.getPredictors());
					stats[j].computeACFAndPACF(builder.getHistoricalFit().get(j).GetNoiseResiduals(), models[j]);
				}
				TSUtils.doScore(varList, target, builder.getYSeries(), models, builder.getHistoricalFit(), scoreSettings,
						scoreResults, builder.getPredictors(), builder.getSeriesTypes(), predictorModels);
				// Statistics and success are recorded only after scoring returns, so a field that
				// throws adds neither.
				statsManager.addStats(target, stats);
				succeeded.add(target);
			} catch (ACException e) {
				failed.add(target);
				if (messages == null) {
					messages = new ACLocMessages();
				}
				messages.add(e.getLocMsg(), TSUtils.getDimMetricFieldValue(varList, target, settings.getDimMetricFieldIndex()));
			}
		}
		// Each predictor model placed in the shared map during the loop gets statistics, made
		// without the residual ACF and PACF computed for targets.
		for (Map.Entry<FieldID, TSFModel> entry : predictorModels.entrySet()) {
			predictorStats.addStats(entry.getKey(), new OutputStats(settings, entry.getKey(), entry.getValue()));
		}
		// Status code 0 lists the targets built and 1 those that failed; a code with no targets is
		// left out.
		if (!succeeded.isEmpty()) {
			codes.add(0, succeeded.toArray());
		}
		if (!failed.isEmpty()) {
			codes.add(1, failed.toArray());
		}
		// Channel order: model results (always), predictor models when any, messages when a build
		// failed, status (always), then score output; five at most.
		List<RecordChannel> results = new ArrayList<RecordChannel>(5);
		results.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", statsManager));
		if (predictorStats.size() > 0) {
			results.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("predictorModelsRecordChannel", predictorStats));
		}
		if (messages != null) {
			results.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel", messages));
		}
		results.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
		// Score output is sent when forecasts or fits are requested, or when anything was scored
		// or copied from the input, as the input task may do.
		if (scoreSettings.isForecastRequired() || scoreSettings.isFitRequired() || !scoreResults.isEmpty()) {
			results.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults,
					ScoreUtils.createOutputVarList(scoreSettings, varList)));
		}
		state = ACConstants.State.Finished;
		return AFUtils.toTraversable(results.iterator());
	}

	@Override
	public void cancel() {
		state = ACConstants.State.Canceled;
	}

	@Override
	public void release() {
	}
}
