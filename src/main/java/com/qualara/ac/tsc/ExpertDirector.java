/*
 * Runs one time series expert job in an analytic framework. It takes the data model and the input
 * containers, turns the parameters into settings and hands out a single execution plan.
 * postAnalyze then sorts the plan's result channels by name. Map and reduce records are read into
 * one merged StatsManager, cut down to the best models when configured, and exported as containers
 * that getContainerChannel serves once the state is Finished. init reads dataModel and tsdpOutput,
 * so setDataModel and setContainers are expected to run before it, and postAnalyze acts only after
 * getExecutionPlan has set the state to Running.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.mapreduce.PlanFactory;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutDataModelHelper;
import com.qualara.ac.tsc.score.output.ScoredSeriesRecordIterator;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.ParameterParser;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Director class for the TimeSeries Expert component.
 */
public class ExpertDirector implements IterativeExecutionDirector,
		DataModelConsumer, ContainerConsumerDirector,
		ContainerProducerDirector {
	private static final Logger log = Logger.getLogger(ExpertDirector.class);
	// local fields
	private State state = State.Loaded;
	private DirectorContext context = null;
	private MutableParameters parameters = null;
	private VarList varList = null;
	private DataModel dataModel = null;

	private ExpertSettings settings = null;

	private TSDPOutput tsdpOutput;
	/**
	 * Starts as the first map or reduce results record and has each later record merged into it;
	 * stays null if no such record arrives.
	 */
	private StatsManager statsManager;
	/**
	 * Built the same way as statsManager, but from the predictor model channel; it is passed to
	 * every export call, possibly as null.
	 */
	private StatsManager statsManagerPredictors;

	/**
	 * Filled by export and read lazily by the channel from getContainerChannel.
	 */
	private List<ReadableContainer> outputContainers;

	private ContainerParser containerParser = null;

	private ContainerChannel containerChannel = null;

	/**
	 * Set only at the end of digestResults, so finished() becomes true in the first postAnalyze
	 * that carries a map or reduce results channel.
	 */
	private boolean mrDone = false;

	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tsc", "expert",
				"director component of expert component of time series engine",
				SupportedParameters.getExpertSupportedParameters());
	}

	/**
	 * Initialize the director and create the settings object.
	 */
	@Override
	public void init(Parameters parameters, DirectorContext context) {
		this.parameters = new MutableParameters(parameters);
		this.context = context;

		// Uses the model given to setDataModel; if that has not been called yet, dataModel is
		// still null here.
		varList = VarListHelper.createVarList(dataModel, this.parameters);

		settings = new ExpertSettings();

		settings.setMessageService(new ACMessageService(
				this.context.getMessageService(), true));

		// tsdpOutput comes from setContainers, so the container parse must already have happened
		// for it to be non-null.
		ParameterParser parser = new ParameterParser(varList, tsdpOutput);
		// parse parameters
		parser.parseExpert(settings, this.parameters);

		state = State.Initialized;
	}

	@Override
	public boolean finished() {
		return mrDone;
	}

	@Override
	public int getNumIterationsHint() {
		return 1;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// The plan gets the container channel stored by setContainers together with the parsed
		// settings.
		ExecutionPlan execPlan = PlanFactory.createMultiExecutionPlan(settings,
				parameters, containerChannel, varList);
		state = State.Running;
		return execPlan;
	}

	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults results) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("postAnalyze");
		}
		try {
			// Returns null when no plan was issued, and also on any call after export has set the
			// state to Finished.
			if (state != State.Running) {
				return null;
			}
			final String mapChannelName = "mapResultsChannel";
			final String reduceChannelName = "redResultsChannel";
			final String predictorChannalName = "predictorModelsRecordChannel";

			RecordIterator iteratorCodes = null;
			RecordIterator iteratorResults = null;

			DirectorExecutionResults.Result outputRecords = null;

			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			// An empty result set counts as a failure; the thrown ACException is caught below,
			// which sets Failed again and rethrows it.
			if (!it.hasNext()) {
				state = State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("no reducer result in postAnalyze()");
				}
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}

			// Only DATA results are inspected and unknown channel names are ignored. Message and
			// predictor channels are digested inside the loop, while codes and results wait until
			// after it. This way statsManagerPredictors is complete before digestResults calls
			// export, whatever order the channels arrive in.
			while (it.hasNext()) {
				DirectorExecutionResults.Result result = it.next();
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordChannel channel = result.asRecordChannel();
					String name = channel.getName();
					RecordIterator iterator = channel.getRecordIterator();
					// Map and reduce results share one slot, so if both channels appear, the one
					// iterated last is used.
					if (name.equals(mapChannelName)
							|| name.equals(reduceChannelName)) {
						// results
						iteratorResults = iterator;
					} else if (name.equals("messagesRecordChannel")) {
						// session messages go direactly to client through
						// message service
						TSUtils.digestMessages(iterator, settings);
					} else if (name.equals("statusRecordChannel")) {
						iteratorCodes = iterator;
					} else if (name.equals("scoreRecordChannel")) {
						// scoring result
						outputRecords = result;
					} else if (name.equals(predictorChannalName)) {
						digestPredictorResults(iterator);
					}
				}
			}

			if (iteratorCodes != null) {
				TSUtils.digestCodes(iteratorCodes, settings, varList);
			}

			if (iteratorResults != null) {
				digestResults(iteratorResults);
			}

			// With a score channel, the returned results contain only that one result; without it,
			// the incoming results are returned unchanged.
			if (outputRecords != null) {
				// The score result is wrapped only when more than one output model is allowed,
				// mining model results are requested and statistics exist, so that its data model
				// reflects the per-metric model counts.
				if (settings.getMaxOutputModels() > 1
						&& settings.getScoreSettings()
								.isOutputMiningMOdelsResult()
						&& this.statsManager != null) {
					DirectorExecutionResults.Result outScore = outputRecords;
					final String channalName2 = outputRecords.asRecordChannel()
							.getName();
					DataModel fixedDataModel = createTopNdataModel();

					// Copies location and type and passes close, container and stream access
					// through to the real result; only the record channel's data model is
					// replaced.
					DirectorExecutionResults.Result fixedOutScore = new DirectorExecutionResults.Result() {
						{
							this.location = outScore.getLocation();
							this.type = outScore.getType();
						}

						@Override
						public void close() throws IOException {
							outScore.close();
						}

						@Override
						public RecordChannel asRecordChannel() {
							return new RecordChannel() {
								@Override
								public String getName() {
									return channalName2;
								}

								@Override
								public RecordIterator getRecordIterator() {
									// Each call fetches a fresh iterator from the wrapped result's
									// own record channel.
									ScoredSeriesRecordIterator iter = (ScoredSeriesRecordIterator) outScore
											.asRecordChannel()
											.getRecordIterator();
									return iter;
								}

								@Override
								public DataModel getDataModel() {
									return fixedDataModel;
								}
							};
						}

						@Override
						public ContainerChannel asContainerChannel() {
							return outScore.asContainerChannel();
						}

						@Override
						public InputStream asInputStream() {
							return outScore.asInputStream();
						}
					};
					List<DirectorExecutionResults.Result> fixedOutSocreList = new ArrayList<DirectorExecutionResults.Result>();
					fixedOutSocreList.add(fixedOutScore);
					results = new DirectorExecutionResults(fixedOutSocreList);
				} else {
					results = new DirectorExecutionResults(
							new DirectorExecutionResults.Result[] { outputRecords });
				}
			}

			return results;
		} catch (ACException e) {
			state = State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occured while post analyzing: " + e);
			}
			throw e;
		} catch (Exception e) {
			state = State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Unknown error occured while post analyzing: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	/**
	 * Rewrites the score settings' per-metric model counts from statsManager, then builds the
	 * scoring output data model from the updated settings.
	 */
	private DataModel createTopNdataModel() {
		DataModel res = null;
		TSScoreSettings scoreSettings = this.settings.getScoreSettings();
		Variable metricVar = varList
				.getVar(this.settings.getMetricFieldIndex());
		// The metric value is taken from the last position of each key's dim-metric values.
		int metricIndex = this.settings.getDimMetricFieldIndex().length - 1;
		Map<String, Integer> metricNum = scoreSettings.getMetricNum();
		for (Map.Entry<FieldID, OutputStats[]> one : statsManager.entrySet()) {
			if (one.getValue() != null) {
				int oneSize = one.getValue().length;
				String oneValue = metricVar.getEncoder()
						.decode(one.getKey().getDimMetricValue()[metricIndex])
						.toString();
				// Only metrics already present in the map are updated, and a count of one or less
				// is stored as 0. For example, 3 stats give 3 and 1 stat gives 0. When several
				// keys decode to the same metric, the key iterated last decides.
				if (metricNum.get(oneValue) != null) {
					if (oneSize <= 1) {
						oneSize = 0;
					}
					metricNum.put(oneValue, oneSize);
				}
			}
		}
		scoreSettings.setMetricNum(metricNum);
		// Create output variableList
		VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings,
				varList);
		OutDataModelHelper outDMHelper = new OutDataModelHelper();
		outDMHelper.buildOutputDataModel(scoreSettings.getValueField(),
				settings.isDataEncoded(), outputVarList);
		res = outDMHelper.getOutputDataModel();
		return res;
	}

	private void digestResults(RecordIterator iterator) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("digestResults");
		}
		final RecordIterator newIterator = RecordChannelHelper
				.filterOutCustomRecordIteratorMultiChunks(iterator);

		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			StatsManager mapResult = ACSerializationUtils
					.readObject(StatsManager.class, record);
			if (this.statsManager == null) {
				this.statsManager = mapResult;
			} else {
				this.statsManager.merge(mapResult);
			}
		}
		// Trimming to the best models happens only for exhaustive ARIMA runs with task
		// parallelism.
		if (this.settings.isOnlyExaustiveArima()
				&& this.settings.isUseTaskParallel()
				&& this.statsManager != null) {
			Set<Entry<FieldID, OutputStats[]>> stats = statsManager.entrySet();
			Iterator<Entry<FieldID, OutputStats[]>> it = stats.iterator();
			while (it.hasNext()) {
				Entry<FieldID, OutputStats[]> output = it.next();
				OutputStats[] outputStats = output.getValue();
				if (null != outputStats
						&& outputStats.length > this.settings
								.getMaxOutputModels()) {
					// sort
					for (int i = 0; i < outputStats.length - 1; i++) {
						for (int j = i + 1; j < outputStats.length; j++) {
							if (outputStats[i].getCriterionVal() > outputStats[j]
									.getCriterionVal()) {
								OutputStats tmp = outputStats[j];
								outputStats[j] = outputStats[i];
								outputStats[i] = tmp;
							}
						}
					}
					OutputStats[] newOutputStats = new OutputStats[this.settings
							.getMaxOutputModels()];
					System.arraycopy(outputStats, 0, newOutputStats, 0,
							this.settings.getMaxOutputModels());
					// Replaces this key's stats with the encompassing test result over the kept
					// models, weighted and tested with the configured weight type and significance
					// level.
					statsManager.addStats(
							output.getKey(),
							TSBUtils.encompassingTest(newOutputStats,
									this.settings.getWeightType(),
									this.settings.getSignificantLevel()));
				}
			}
		}
		// Set without any condition, so export runs even when no records arrived and statsManager
		// is still null.
		mrDone = true;
		if (mrDone) {
			export();
		}
	}

	private void digestPredictorResults(RecordIterator iterator) {
		RecordIterator newIterator = RecordChannelHelper
				.filterOutCustomRecordIteratorMultiChunks(iterator);
		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			StatsManager mapResult = ACSerializationUtils
					.readObject(StatsManager.class, record);
			if (this.statsManagerPredictors == null) {
				this.statsManagerPredictors = mapResult;
			} else {
				this.statsManagerPredictors.merge(mapResult);
			}
		}
	}

	private void export() {
		// A fresh list is made on each export, so earlier output is dropped.
		outputContainers = new ArrayList<ReadableContainer>(2);
		if (settings.isExportModels()) {
			TSUtils.exportPMML(context.getContainerService(),
					outputContainers, statsManager, settings,
					context.getApplicationInfo(), dataModel, containerParser,
					statsManagerPredictors);
			if (!settings.isBuildScoringModelOnly()) {
				TSUtils.exportStatXML(context.getContainerService(),
						outputContainers, statsManager, settings, parameters,
						dataModel, statsManagerPredictors);
			}
		}

		// Closed after the PMML export, which is the only export here that receives the parser;
		// the split JSON export does not use it.
		containerParser.close();
		// Split JSON is written only when split fields are configured.
		if (settings.getSplitFieldIndex() != null
				&& settings.getSplitFieldIndex().length > 0) {
			TSUtils.exportSplitJson(context.getContainerService(),
					outputContainers, statsManager, settings,
					statsManagerPredictors);
		}

		state = State.Finished;
	}

	@Override
	public void setDataModel(DataModel model) {
		this.dataModel = model;
	}

	@Override
	public void setContainers(ContainerChannel channel) {
		this.containerChannel = channel;
		// The input containers are parsed right away, here rather than in init, so that init can
		// read tsdpOutput.
		containerParser = new ContainerParser();
		ContainerIterator containerIter = channel.getContainerIterator();
		containerParser.parse(containerIter);
		tsdpOutput = containerParser.getTsdpOutput();
	}

	@Override
	public ContainerChannel getContainerChannel() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getContainerChannel");
		}
		// Returns null before export has finished or when no container was exported.
		if (State.Finished == state) {
			if (outputContainers.size() == 0) {
				return null;
			}
			// The underlying iterator belongs to the channel, so every ContainerIterator taken
			// from it shares one position; a second call continues where the first stopped.
			ContainerChannel channel = new ContainerChannel() {
				private Iterator<ReadableContainer> iter = outputContainers
						.iterator();
				private int contIterCount = 0;

				@Override
				public ContainerIterator getContainerIterator() {
					ContainerIterator it = new ContainerIterator() {
						@Override
						public boolean hasNext() {
							return iter.hasNext();
						}

						@Override
						public ReadableContainer next() {
							contIterCount++;
							return iter.next();
						}

						// Progress depends only on how many containers were taken. With three
						// containers it reads 0 before the first, 0.10 after it, and 1.0 after the
						// second and third.
						public float getProgress() {
							switch (contIterCount) {
							case 0:
								return 0.0f;
							case 1:
								return 0.10f;
							case 2:
							default:
								return 1.00f;
							}
						}
					};
					return it;
				}

				@Override
				public String getName() {
					return "TSC_Expert_OutputContainerChannel";
				}
			};
			return channel;
		}
		return null;
	}
}
