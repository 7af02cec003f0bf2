/*
 * Runs the reduce stage of a multi-target time-series model build. init creates the settings, and
 * setInputContainers parses the metadata container that the settings parsing needs. setInputData
 * then loads the shared VarList and folds every serialized MapperResult record into one mapResult.
 * The first getRecordChannels call after init runs buildModel, which models the targets in the
 * field range assigned to the mapper key that the mappers left unmodeled, scores them, merges the
 * mapper outputs in, and exports everything as record channels. All of these steps share state
 * through instance fields, so the calls must come in this order.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.mapreduce.MapperResult;
import com.qualara.ac.tsc.mapreduce.MapperState;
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
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MultiReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

	private final static Logger log = Logger.getLogger(MultiReduceComponent.class);

	/**
	 * Lifecycle: init sets Initialized, buildModel sets Running, and export sets Finished. cancel
	 * sets Canceled and a caught input error sets Failed. Building and input reading happen only
	 * in Initialized, so a canceled or failed component never builds.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * Set to 0.1 once input is read and to 1 after export.
	 */
	private float progress = 0F;

	// cancel info.
	private CancelInfo cancelInfo = new CancelInfo();

	// Parameters
	private Parameters parameters;

	// input containers
	private ContainerParser containerParser;

	// tsdpOutput
	private TSDPOutput tsdpOutput;

	// ComponentContext
	private ComponentContext context;

	// variable list.
	private VarList varList;

	// settings
	private Settings settings;

	// map result.
	private MapperResult mapResult = null;

	// statistics
	private StatsManager statsManager;

	// predictor statistics
	private StatsManager statsManagerPredictors;

	// score results
	private Map<FieldID, double[]> scoreResults;

	// output
	private List<RecordChannel> redResults = new ArrayList<RecordChannel>();

	// messages
	private ACLocMessages messages;

	// status
	private ACCodes codes;

	// support parameters
	private Parameters supportParameters;

	@Override
	public ComponentDescriptor getDescriptor() {
		// supportParameters is only set by init, so before init this descriptor carries null.
		return new ACComponentDescriptor("tsc", "multi_reducer", "reducer component of multiple component of time series engine", supportParameters);
	}

	@Override
	public void cancel() {
		cancelInfo.setCancel();
		// Leaving Initialized stops a later getRecordChannels call from starting a build.
		state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Builds only on the first call after init; later calls see Finished and return the
		// channels export already produced.
		if (state == ACConstants.State.Initialized) {
			buildModel();

			progress = 1F;
			state = ACConstants.State.Finished;
		}
		return AFUtils.toTraversable(redResults.iterator());
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;

		// create settings object
		this.settings = SettingUtils.createSettings(this.context, parameters);
		// Derived from settings, so it must follow createSettings.
		this.supportParameters = SettingUtils.createSuppParams(settings);

		// Unlocks setInputData and the lazy build in getRecordChannels.
		state = ACConstants.State.Initialized;
	}

	@Override
	public void release() {

	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first container channel is parsed. With none, tsdpOutput stays null and the
		// settings are not parsed here.
		Traversable<ContainerChannel> iter = inputContainers.build();
		if (iter.hasNext()) {
			ContainerChannel cc = iter.next();
			ContainerIterator containerIter = cc.getContainerIterator();

			// parse input containers.
			containerParser = new ContainerParser();
			// The finally block closes the parser even when parse throws.
			try {
				containerParser.parse(containerIter);
				tsdpOutput = containerParser.getTsdpOutput();
			} finally {
				containerParser.close();
			}

			// parse settings
			SettingUtils.parseSettings(settings, parameters, varList, tsdpOutput);
		}
	}

	/**
	 * Needs mapResult from setInputData. The mapper key selects an inclusive slice of the field
	 * list through the shared MapperState, and each target in that slice without mapper stats is
	 * built here.
	 */
	private void buildModel() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("build model");
		}

		state = ACConstants.State.Running;

		// build model
		TSScoreSettings scoreSettings = settings.getScoreSettings();

		statsManager = new StatsManager();
		List<ComplexField> filedList = settings.getFieldList();
		Map<FieldID, TimeSeriesData> allData = mapResult.getMapSeriesDataList().getSeriesMap();
		int index = mapResult.getKey();
		MapperState mapperState = settings.getMapShareData();
		int beginIndex = mapperState.getBeginValue(index);
		// Both ends are inclusive: begin 3 and end 5 process fields 3, 4 and 5.
		int endIndex = mapperState.getEndValue(index);

		StatsManager mapModels = mapResult.getMapModels();
		StatsManager mapPredictorModels = mapResult.getMapPredictorModels();

		Set<FieldID> targetsSuc = new HashSet<FieldID>(filedList.size());
		Set<FieldID> targetsFailed = new HashSet<FieldID>(filedList.size());
		Map<FieldID, TSFModel> predictorModels = new HashMap<FieldID, TSFModel>(filedList.size());

		// The builder gets predictorModels, and whatever it holds after the loop becomes predictor
		// statistics.
		MultiBuilder builder = new MultiBuilder(settings, predictorModels);
		for (int i = beginIndex; i <= endIndex; i++) {

			ComplexField fields = filedList.get(i);
			FieldID target = fields.getTarget();

			// Targets the mappers already modeled are skipped, so each target is built once; their
			// stats arrive later through mergeMapResult.
			if (mapModels.getStatsArrays(target) == null) {
				try {
					TSFModel[] models = builder.buildModel(allData, fields, true, fields.isPredictorIsAll());

					// A null result records the target as neither succeeded nor failed.
					if (models != null) {
						OutputStats[] statsArrays = new OutputStats[models.length];

						// Model j is paired with historical fit j, whose noise residuals feed the
						// ACF and PACF.
						for (int j = 0; j < models.length; j++) {
							TSFModel model = models[j];
							OutputStats stats = new OutputStats(settings, target, model, builder.getPredictors());
							stats.computeACFAndPACF(builder.getHistoricalFit().get(j).GetNoiseResiduals(), model);
							statsArrays[j] = stats;
						}

						// doScore takes the current map, which may be null on the first call, and
						// returns the map that is kept, so results add up across targets.
						scoreResults = TSUtils.doScore(varList, target, builder.getYSeries(), models, builder.getHistoricalFit(), scoreSettings, scoreResults, builder.getPredictors(), builder.getSeriesTypes(), predictorModels);

						statsManager.addStats(target, statsArrays);
						targetsSuc.add(target);
					}
				} catch (ACException e) {
					// An ACException fails only this target and stores its localized message with
					// the target's dimension/metric value; the loop goes on with the next field.
					// Other exception types propagate.
					targetsFailed.add(target);

					if (messages == null) {
						messages = new ACLocMessages();
					}
					messages.add(e.getLocMsg(), TSUtils.getDimMetricFieldValue(varList, target, settings.getDimMetricFieldIndex()));
				}
			}
		}

		// collect predictor models.
		if (predictorModels.size() > 0) {
			statsManagerPredictors = new StatsManager(predictorModels.size());
			for (Map.Entry<FieldID, TSFModel> entry : predictorModels.entrySet()) {
				// Predictors the mappers already described are skipped so they are not added
				// twice; theirs come in through the merge.
				if (mapPredictorModels.getStatsArrays(entry.getKey()) != null) {
					continue;
				}
				statsManagerPredictors.addStats(entry.getKey(), new OutputStats(settings, entry.getKey(), entry.getValue()));
			}
		}

		// merge status
		if (!targetsSuc.isEmpty() || !targetsFailed.isEmpty()) {
			if (codes == null) {
				codes = new ACCodes();
			}
			if (!targetsSuc.isEmpty()) {
				// Status code 0 lists the targets that succeeded and code 1 lists those that
				// failed.
				codes.add(0, targetsSuc.toArray());
			}
			if (!targetsFailed.isEmpty()) {
				codes.add(1, targetsFailed.toArray());
			}
		}

		// merge map result
		mergeMapResult();

		// export results
		export();
	}

	/**
	 * Runs after the local build so the local objects exist. Where a local object is null, the
	 * mapper's object is adopted directly instead of being merged.
	 */
	private void mergeMapResult() {
		// merge statistics
		if (mapResult.getMapModels().size() > 0) {
			statsManager.merge(mapResult.getMapModels());
		}

		// merge predictor statistics
		if (mapResult.getMapPredictorModels().size() > 0) {
			if (statsManagerPredictors == null) {
				statsManagerPredictors = mapResult.getMapPredictorModels();
			} else {
				statsManagerPredictors.merge(mapResult.getMapPredictorModels());
			}
		}

		// merge score results
		if (mapResult.getScoreResults().size() > 0) {
			if (scoreResults == null) {
				scoreResults = mapResult.getScoreResults();
			} else {
				// putAll lets a mapper score entry replace a local one with the same FieldID.
				scoreResults.putAll(mapResult.getScoreResults());
			}
		}

		// merge messages
		if (mapResult.getMessages() != null) {
			if (messages == null) {
				messages = mapResult.getMessages();
			} else {
				messages.merge(mapResult.getMessages());
			}
		}

		// merge status
		if (mapResult.getCodes() != null) {
			if (codes == null) {
				codes = mapResult.getCodes();
			} else {
				codes.merge(mapResult.getCodes());
			}
		}
	}

	/**
	 * Emits one chunked custom channel for each non-null collector, plus a score channel when
	 * needed: at most five channels.
	 */
	private void export() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("export");
		}
		redResults = new ArrayList<RecordChannel>(5);

		if (statsManager != null) {
			redResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", statsManager));
		}
		if (statsManagerPredictors != null) {
			redResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("predictorModelsRecordChannel", statsManagerPredictors));
		}
		if (messages != null) {
			redResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel", messages));
		}
		if (codes != null) {
			redResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
		}

		// output score results.
		TSScoreSettings scoreSettings = settings.getScoreSettings();
		// A requested forecast or fit still produces a score channel, built from an empty map when
		// nothing was scored.
		if (scoreSettings.isForecastRequired() || scoreSettings.isFitRequired() || scoreResults != null) {
			if (scoreResults == null) {
				scoreResults = new HashMap<FieldID, double[]>();
			}

			VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings, varList);
			redResults.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults, outputVarList));
		}

		progress = 1F;
		state = ACConstants.State.Finished;
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("setInputData");
		}

		// Input that arrives in any state other than Initialized is ignored.
		if (state == ACConstants.State.Initialized) {
			try {
				RecordIterator it = null;
				// Custom channels are dropped here; custom records inside the remaining channels
				// are dropped per iterator below.
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
				while (iter.hasNext()) {
					RecordChannel recChannel = iter.next();
					it = recChannel.getRecordIterator();

					String name = recChannel.getName();

					if (name.equals("redSharedDataChannel")) {

						// Only the first record of the shared-data channel is read, as the
						// VarList.
						varList = ACSerializationUtils.readObject(VarList.class, it.next());

					} else {
						RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(it);
						while (newIterator.hasNext()) {
							Record record = newIterator.next();
							// The first mapper record read becomes the base object, and every
							// later one is merged into it.
							if (mapResult == null) {

								mapResult = ACSerializationUtils.readObject(MapperResult.class, record);

							} else {
								// merge map result
								mapResult.merge(ACSerializationUtils.readObject(MapperResult.class, record));
							}
						}
					}
				}

				progress = 0.1F;
			} catch (ACException e) {
				// Both handlers set Failed before throwing. An ACException is rethrown unchanged,
				// while any other exception is wrapped as UNKNOWN_ERROR.
				state = ACConstants.State.Failed;
				// no error printouts but only the log.
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				}
				throw e;
			} catch (Exception e) {
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Set input data error: " + e);
				}
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
		}
	}

}
