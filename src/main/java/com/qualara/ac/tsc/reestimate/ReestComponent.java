/*
 * Shared base of the re-estimation components. init builds the settings; setInputData keeps the
 * data channel and hands every other channel to the subclass; setInputContainers finds the model
 * container and the new data's TSDP output. A subclass then picks the targets, calls reestimate,
 * and returns export's channels. reestimate rebuilds each target's models with the structure read
 * from its XML entry, and rebuilds each predictor's smoothing model once. It collects per-target
 * stats, scores and success or failure, all of which export turns into record channels. The state
 * field moves from Loaded to Initialized in init, then to Finished in export, or to Canceled.
 */
package com.qualara.ac.tsc.reestimate;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSModel;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.reestimate.mapreduce.ContainerParser4Reestimate;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.model.AMScoreModel;
import com.qualara.ac.tsc.score.model.ESScoreModel;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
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
import com.qualara.utilities.io.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the components of a re-estimation share: they read the model container and the TSDP
 * output of the new data, and estimate each target's models again on the new data with the
 * structure the container gives them (kind, orders, transformation, transfer functions), and the
 * exponential smoothing models of the predictors; the results go out as a build's.
 */
public abstract class ReestComponent implements AnalyticComponent, RecordProducer {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Subclasses check this for Initialized before running, so getRecordChannels works only once.
	 */
	protected ACConstants.State state = ACConstants.State.Loaded;
	protected Parameters parameters;
	protected Settings settings;
	protected VarList varList;
	protected RecordChannel recordChannel;
	protected ReadableContainer modelContainer;
	/**
	 * Parser of the last non-TSDP container seen; the subclasses read the target lists from it.
	 */
	protected ContainerParser4Reestimate modelParser;

	/**
	 * Stats of the targets' rebuilt models, exported as the main results channel.
	 */
	private final StatsManager statsManager = new StatsManager();
	/**
	 * Stats of the predictors' rebuilt smoothing models; that channel is exported only when this
	 * is not empty.
	 */
	private final StatsManager predictorStats = new StatsManager();
	/**
	 * Score rows by series; filled by TSUtils.doScore and, when asked, by the input series in
	 * export.
	 */
	private final Map<FieldID, double[]> scoreResults = new HashMap<FieldID, double[]>();
	/**
	 * Rebuilt smoothing model of each predictor, so a predictor shared by several targets is
	 * rebuilt once.
	 */
	private final Map<FieldID, TSFModel> predictorModels = new HashMap<FieldID, TSFModel>();
	/**
	 * Created only on the first failure, so no messages channel is exported when every target
	 * succeeds.
	 */
	private ACLocMessages messages;
	private final List<Object> succeeded = new ArrayList<Object>();
	private final List<Object> failed = new ArrayList<Object>();

	/**
	 * The component's id.
	 */
	protected abstract String getComponentId();

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", getComponentId(), "re-estimation component of time series engine",
				com.qualara.ac.tsc.reestimate.settings.SupportedParameters4Reest.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		settings = SettingUtils.createSettings(context, parameters);
		state = ACConstants.State.Initialized;
	}

	/**
	 * Keeps the data channel; the channels named by the subclass go to readSharedChannel.
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom channels are filtered out first; each remaining channel the subclass does not
		// claim becomes the data channel, and when several are left the last one wins.
		Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
		while (iter.hasNext()) {
			RecordChannel channel = iter.next();
			if (!readSharedChannel(channel)) {
				recordChannel = channel;
				// The variable list comes from the data channel's model; a subclass that claims
				// every channel must set varList itself.
				varList = VarListHelper.createVarList(channel.getDataModel(), parameters);
			}
		}
	}

	/**
	 * Reads a channel the subclass expects (shared data, instructions); false for data.
	 */
	protected abstract boolean readSharedChannel(RecordChannel channel);

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> channels = inputContainers.build();
		TSDPOutput tsdpOutput = null;
		while (channels.hasNext()) {
			ContainerIterator it = channels.next().getContainerIterator();
			while (it.hasNext()) {
				ReadableContainer container = it.next();
				// A container whose non-hidden entries number at most one is taken as TSDP output
				// only; any other is a model container, and when there are several the last one is
				// kept.
				ContainerParser4Reestimate parser = new ContainerParser4Reestimate(container, false);
				if (parser.isOnlyTsdp()) {
					tsdpOutput = parser.getTsdpOutput();
				} else {
					modelContainer = container;
					modelParser = parser;
				}
			}
		}
		// Both kinds of container are required; a missing one stops the component.
		if (tsdpOutput == null || modelParser == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		// The settings are parsed against the data only when varList already exists, which depends
		// on the input data having been set before the containers.
		if (varList != null) {
			SettingUtils.parseSettings(settings, parameters, varList, tsdpOutput);
		}
	}

	/**
	 * The series of the input data by their ids, in the codes of the model's data.
	 */
	protected Map<FieldID, TimeSeriesData> readSeries(RecordIterator records) {
		// Keeps the records' order; a later record with the same field id replaces the earlier
		// one.
		Map<FieldID, TimeSeriesData> all = new LinkedHashMap<FieldID, TimeSeriesData>();
		FieldRecordIterator iter = new FieldRecordIterator(varList, records, settings.getDimMetricFieldIndex(),
				settings.getValuesFieldIndex(), settings.isDataEncoded());
		while (iter.hasNext()) {
			FieldRecord record = iter.next();
			all.put(record.getFieldID(), new TimeSeriesData(record.getFieldID(), record.getSeriesData()));
		}
		return all;
	}

	/**
	 * Estimates the models of the targets again on the series given, with the exponential
	 * smoothing models of their predictors, and scores them as the settings ask.
	 */
	protected void reestimate(List<String> targets, Map<FieldID, TimeSeriesData> allData) {
		UniBuilder builder = new UniBuilder(settings);
		ScoreSettings scoreSettings = new ScoreSettings();
		// The container stays open for the whole loop so that reestimatePredictor can read its
		// entries too; finally closes it even when an exception other than ACException escapes.
		modelContainer.open();
		try {
			for (String target : targets) {
				FieldID fid = new FieldID(target);
				try {
					TimeSeriesData y = allData.get(fid);
					// Each target's models are stored in an entry named after the target with
					// ".xml" added.
					ContainerReadEntry entry = modelContainer.getEntry(target + ".xml");
					// A target missing from the data or from the container is recorded as failed
					// rather than stopping the rest.
					if (y == null || entry == null) {
						throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA);
					}
					// Every TimeSeriesModel element of the entry is rebuilt, so a target can end
					// up with several models.
					NodeList elements = ESScoreModel.parse(entry.getData()).getElementsByTagName("TimeSeriesModel");
					List<TSFModel> models = new ArrayList<TSFModel>();
					List<TSHistoricalFit> fits = new ArrayList<TSHistoricalFit>();
					List<FieldID> predictors = new ArrayList<FieldID>();
					for (int i = 0; i < elements.getLength(); i++) {
						Element element = (Element) elements.item(i);
						TSModel model;
						TSDataSeriesArray x = new TSDataSeriesArray();
						if ("ARIMA".equals(element.getAttribute("bestFit"))) {
							AMScoreModel arima = new AMScoreModel(element, scoreSettings, target);
							model = arima.newModel();
							// Cleared for each ARIMA element, so after the loop the list holds the
							// predictors of the last ARIMA element read, and it is passed to the
							// stats and scoring of every model of the target.
							predictors.clear();
							for (String name : arima.getPredictorsName()) {
								FieldID pid = new FieldID(name);
								predictors.add(pid);
								TimeSeriesData values = allData.get(pid);
								if (values == null) {
									// A predictor missing from the data fails the whole target.
									throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA);
								}
								x.add(new TSDataSeries(values.getData()));
								// Rebuilds the predictor's smoothing model as well, for use when
								// the target is scored.
								reestimatePredictor(pid, values, scoreSettings);
							}
						} else {
							model = new ESScoreModel(element, scoreSettings).newModel();
						}
						// The rebuilt model keeps the structure read from the element and is
						// estimated on the target's new values, with the predictors' series in the
						// same order as the model names them.
						models.add(builder.rebuildModel(model, y.getData(), x, fid));
						// Takes the first historical fit the builder holds after the rebuild, so
						// fits stays aligned index by index with models.
						fits.add(builder.getHistoricalFit().get(0));
					}
					OutputStats[] stats = new OutputStats[models.size()];
					for (int i = 0; i < stats.length; i++) {
						// The models share weight equally; with three models each one gets 1/3.
						models.get(i).GetEstimationInfo().setWeight(1.0 / stats.length);
						stats[i] = new OutputStats(settings, fid, models.get(i), predictors);
						stats[i].computeACFAndPACF(fits.get(i).GetNoiseResiduals(), models.get(i));
					}
					TSUtils.doScore(varList, fid, y.getData(), models.toArray(new TSFModel[models.size()]), fits,
							settings.getScoreSettings(), scoreResults, predictors, null, predictorModels);
					// Recorded only after scoring succeeds, so a target that fails partway adds
					// nothing to the stats.
					statsManager.addStats(fid, stats);
					succeeded.add(fid);
				} catch (ACException e) {
					// Only ACException is caught here; a failure is reported with the target's
					// dimension value.
					failed.add(fid);
					if (messages == null) {
						messages = new ACLocMessages();
					}
					messages.add(e.getLocMsg(), TSUtils.getDimMetricFieldValue(varList, fid, settings.getDimMetricFieldIndex()));
				}
			}
		} finally {
			IOUtils.close(modelContainer);
		}
	}

	private void reestimatePredictor(FieldID pid, TimeSeriesData values, ScoreSettings scoreSettings) {
		// A predictor's smoothing model is stored under its id with ".es.xml" added.
		ContainerReadEntry entry = modelContainer.getEntry(pid.toString() + ".es.xml");
		// Skips a predictor that is already rebuilt or has no such entry; in the second case no
		// predictor model or stats are recorded.
		if (predictorModels.containsKey(pid) || entry == null) {
			return;
		}
		// Only the first TimeSeriesModel element is used, and it is rebuilt without predictors.
		Element element = (Element) ESScoreModel.parse(entry.getData()).getElementsByTagName("TimeSeriesModel").item(0);
		TSFModel model = new UniBuilder(settings).rebuildModel(new ESScoreModel(element, scoreSettings).newModel(),
				values.getData(), new TSDataSeriesArray(), pid);
		predictorModels.put(pid, model);
		predictorStats.addStats(pid, new OutputStats(settings, pid, model));
	}

	/**
	 * The results: the models, the predictors' models, messages, status codes and scores.
	 */
	protected Traversable<? extends RecordChannel> export(Map<FieldID, TimeSeriesData> inputSeries) {
		// The input series are written into the score rows only when a caller passes them and the
		// score settings ask for them.
		if (inputSeries != null && settings.getScoreSettings().isOutputInputData()) {
			for (TimeSeriesData one : inputSeries.values()) {
				OutRecordChannelFactory.putInputData(settings.getScoreSettings(), varList, one.getFieldID(), one.getData(),
						scoreResults);
			}
		}
		ACCodes codes = new ACCodes();
		if (!succeeded.isEmpty()) {
			// Status code 0 lists the succeeded series ids and code 1 the failed ones; an empty
			// group is left out.
			codes.add(0, succeeded.toArray());
		}
		if (!failed.isEmpty()) {
			codes.add(1, failed.toArray());
		}
		// Capacity five covers the most channels this can add.
		List<RecordChannel> results = new ArrayList<RecordChannel>(5);
		// Channel order: results, then the predictor models and messages when present, then the
		// status and scores.
		results.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", statsManager));
		if (predictorStats.size() > 0) {
			results.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("predictorModelsRecordChannel",
					predictorStats));
		}
		if (messages != null) {
			results.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel", messages));
		}
		results.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
		// The score channel is added when forecasts or fits are requested, or when rows already
		// exist.
		if (settings.getScoreSettings().isForecastRequired() || settings.getScoreSettings().isFitRequired()
				|| !scoreResults.isEmpty()) {
			results.add(OutRecordChannelFactory.createRecordChannel(settings.getScoreSettings(), scoreResults,
					ScoreUtils.createOutputVarList(settings.getScoreSettings(), varList)));
		}
		// Marks the run as finished.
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
