/*
 * Produces time-series forecasts per target field from models stored as XML entries in a readable
 * container, and collects each target's forecast and optional confidence limits into the scoredRes
 * map keyed by FieldID. doForecast is the batch path: a MapInstruction picks
 * exponential-smoothing, ARIMA, mining-model or ARIMA-with-predictors scoring for a list of
 * entries, reading input series through a FieldRecordIterator. The per-key path starts with
 * start(), which buffers the first SelectedData record, and then iterates the Traversable from
 * getForecastResultIterable, whose next() loads the key's models, gathers its series into dataMgr
 * and forecasts. Failed targets get span-length arrays of missing values, and are added to
 * targetsFailed with their localized message where the exception carries one.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSeriesArray;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.base.TimeSeriesData;
import com.qualara.ac.tsc.score.model.AMScoreModel;
import com.qualara.ac.tsc.score.model.ESScoreModel;
import com.qualara.ac.tsc.score.model.TSMiningModel;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.utilities.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class TSForecast {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private static Logger log = Logger.getLogger(TSForecast.class);

	private TSScoreSettings settings = null;
	private ReadableContainer tsCon = null;
	private ContainerParser conParser = null;
	/**
	 * Maps each ARIMA target name to the ordered names of its predictor fields; the batch and
	 * per-key paths look up a target's predictors here.
	 */
	private Map<String, ArrayList<String>> arimaModel = null;
	/**
	 * Target names that processData scores with an exponential-smoothing model rather than an
	 * ARIMA model.
	 */
	private List<String> esTargetList = null;
	private List<String> noPredictorAmTargetList = null;
	/**
	 * Source of input records; doForecast reads it through FieldRecordIterator, while start()
	 * reads serialized SelectedData from it.
	 */
	private RecordChannel inputRecordChannel = null;
	/**
	 * One iterator shared by start() and getDataFromNewKey, so the record that begins the next key
	 * is not lost between calls.
	 */
	private RecordIterator curReducerInputIter = null;
	/**
	 * Set only by the second and third constructors; doForecast dereferences it, so it needs one
	 * of those two.
	 */
	private MapInstruction instruction = null;
	/**
	 * The first unprocessed SelectedData record of the next key; non-null is what makes the
	 * traversal report more data.
	 */
	private SelectedData curPredictorsData = null;

	/**
	 * Maps a key name to the target names whose models createNewModelMgr loads; only the first
	 * constructor sets it.
	 */
	private Map<String, List<String>> keyTargetsInfo = null;
	private VarList builtModelVarList = null;
	private VarList inputDataVarList = null;
	/**
	 * processData passes it to putInputData2 when echoing raw input rows.
	 */
	private VarList updatedVarList = null; // if outputInputData,
											// updatedVarList==
											// updated data model;
											// otherwise, updatedVarList==builtModelVarList;
	private VarList outputVarList = null;
	/**
	 * ARIMA models of the current key, keyed by target name; rebuilt for every key.
	 */
	private Map<String, AMScoreModel> modelMgr = null;
	/**
	 * Mining models of the current key, keyed by target name; rebuilt for every key.
	 */
	private Map<String, TSMiningModel> miningModelMgr = null;
	/**
	 * Field name to full series for the current key or mining run; the ARIMA branches of
	 * doForecast use a local map of the same name instead.
	 */
	private Map<String, double[]> dataMgr = null;
	/**
	 * Passed to every model built here; each constructor copies the confidence level into it.
	 */
	private ScoreSettings scoreSettings = new ScoreSettings();
	/**
	 * Output of every forecast path; doForecastForNewKey swaps in a fresh map per key, while
	 * doForecast keeps adding to one.
	 */
	private Map<FieldID, double[]> scoredRes = new HashMap<FieldID, double[]>();
	/**
	 * Targets forecast successfully; no shown code clears it or targetsFailed, so both grow across
	 * keys.
	 */
	private Set<FieldID> targetsSuc = new HashSet<FieldID>();
	private Set<FieldID> targetsFailed = new HashSet<FieldID>();
	/**
	 * Collects the localized messages of caught ACExceptions.
	 */
	private ACLocMessages messages = new ACLocMessages();
	private ACCodes codes = new ACCodes();
	/**
	 * Name of the most recently successful target.
	 */
	private String key = null;
	/**
	 * Targets already scored by processData; it outlives keys, so a target named again under a
	 * later key is not forecast again.
	 */
	private List<String> scoredTargetList = new ArrayList<String>();

	/**
	 * Builds a forecaster for the per-key path: it takes the key-to-targets map from the shared
	 * data and the ARIMA, exponential-smoothing and no-predictor target lists from the parser, and
	 * leaves instruction null.
	 */
	public TSForecast(TSScoreSettings settings, ReadableContainer tsContainer, ContainerParser conParser,
			VarList builtModelVarList, ScoreSharedData sharedData, RecordChannel inputRecordChannel,
			VarList inputDataVarList) {
		this.settings = settings;
		this.tsCon = tsContainer;
		this.conParser = conParser;
		this.builtModelVarList = builtModelVarList;
		this.keyTargetsInfo = sharedData.getKeyTargetsInfo();
		this.inputRecordChannel = inputRecordChannel;
		this.inputDataVarList = inputDataVarList;
		this.arimaModel = conParser.getArimaModel();
		this.esTargetList = conParser.getEsModelTargetList();
		this.noPredictorAmTargetList = conParser.getNoPredictorArimaModelTargetList();
		this.scoreSettings.setConfidenceLevel(this.settings.getConfidenceLevel());
		// When input data is echoed to the output, the data model is extended from the input var
		// list so raw rows fit; otherwise the built model is used unchanged.
		if (this.settings.isOutputInputData()) {
			updatedVarList = ScoreUtils.updateDataModel(this.settings, this.builtModelVarList,
					this.inputDataVarList);
		} else {
			updatedVarList = this.builtModelVarList;
		}
		outputVarList = ScoreUtils.createOutputVarList(this.settings, this.builtModelVarList,
				this.inputDataVarList, true);
	}

	/**
	 * Builds a forecaster for doForecast without a parser; doForecast creates one from the
	 * instruction's entry list on first use. keyTargetsInfo and updatedVarList stay null.
	 */
	public TSForecast(TSScoreSettings settings, ReadableContainer tsContainer, VarList builtModelVarList,
			RecordChannel inputRecordChannel, VarList inputDataVarList, MapInstruction instruction) {
		this.settings = settings;
		this.tsCon = tsContainer;
		this.builtModelVarList = builtModelVarList;
		this.inputRecordChannel = inputRecordChannel;
		this.inputDataVarList = inputDataVarList;
		this.instruction = instruction;
		this.scoreSettings.setConfidenceLevel(this.settings.getConfidenceLevel());
		outputVarList = ScoreUtils.createOutputVarList(this.settings, this.builtModelVarList,
				this.inputDataVarList, true);
	}

	/**
	 * Builds a forecaster for doForecast with a parser supplied, so doForecast uses it instead of
	 * creating its own.
	 */
	public TSForecast(TSScoreSettings settings, ReadableContainer tsContainer, ContainerParser conParser,
			VarList builtModelVarList, RecordChannel inputRecordChannel, VarList inputDataVarList,
			MapInstruction instruction) {
		this.settings = settings;
		this.tsCon = tsContainer;
		this.conParser = conParser;
		this.builtModelVarList = builtModelVarList;
		this.inputRecordChannel = inputRecordChannel;
		this.inputDataVarList = inputDataVarList;
		this.instruction = instruction;
		this.scoreSettings.setConfidenceLevel(this.settings.getConfidenceLevel());
		outputVarList = ScoreUtils.createOutputVarList(this.settings, this.builtModelVarList,
				this.inputDataVarList, true);
	}

	/**
	 * Scores every entry of the instruction's list in one pass, branching on the entry list type;
	 * each branch opens the container and closes it when done, except the mining branch, where
	 * forecastMiningModel does both.
	 */
	public void doForecast() {
		if (conParser == null) {
			conParser = new ContainerParser(tsCon, instruction.getEntryList());
		}
		// The second and third constructors leave arimaModel unset, so it is taken from the parser
		// here before any branch uses it.
		this.arimaModel = conParser.getArimaModel();
		List<String> entryNameList = instruction.getEntryList();
		// Exponential-smoothing branch: each target's model is read from "<target>.xml" and
		// forecast without any input series.
		if (instruction.getEntryListType().equals(EntryListType.ES)) {
			tsCon.open();
			for (String targetName : entryNameList) {
				InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
				FieldID fieldID = new FieldID(targetName);
				try {
					ESScoreModel scoreModel = new ESScoreModel(inputStream, scoreSettings);
					double[] forecastedVals = scoreModel.forecasts(settings.getForecastSpan(),
							settings.isForecastInterval(), null);
					double[] lowerLimits = null;
					double[] upperLimits = null;
					if (settings.isForecastInterval()) {
						lowerLimits = scoreModel.getConfidenceLowerLimits();
						upperLimits = scoreModel.getConfidenceUpperLimits();
					}
					OutRecordChannelFactory.putScoredResult(settings, outputVarList,
							builtModelVarList, fieldID, forecastedVals, lowerLimits, upperLimits,
							scoredRes);
					targetsSuc.add(fieldID);
					key = targetName;
				} catch (ACException e) {
					double[] missingArray = getMissingArray(settings.getForecastSpan());
					OutRecordChannelFactory.putScoredResult(settings, outputVarList,
							builtModelVarList, fieldID, missingArray, missingArray, missingArray,
							scoredRes);
					targetsFailed.add(fieldID);
					messages.add(e.getLocMsg());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					double[] missingArray = getMissingArray(settings.getForecastSpan());
					OutRecordChannelFactory.putScoredResult(settings, outputVarList,
							builtModelVarList, fieldID, missingArray, missingArray, missingArray,
							scoredRes);
					targetsFailed.add(fieldID);
				}
			}
			IOUtils.close(tsCon);
		} else if (instruction.getEntryListType().equals(EntryListType.ARIMA)) {
			if (settings.hasfutures()) {
				tsCon.open();
				ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(
						this.settings.getValuesFieldIndex()).getEncoder();
				// Worked example: 10 time points and tsIndex 6 give newDataLen 10 - 6 - 1 = 3
				// points (positions 7, 8, 9) after the model's end.
				int inputDataLen = encoder.getElementCount();
				int newDataLen = inputDataLen - settings.getTsIndex() - 1;
				int relativePos = settings.getTsIndex();
				Map<String, AMScoreModel> amScoreModelMap = new HashMap<String, AMScoreModel>();
				Map<String, double[]> dataMgr = new HashMap<String, double[]>();
				// Models that fail to load are left out of the map, so the later loops skip their
				// targets without writing a row.
				for (String targetName : entryNameList) {
					InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
					FieldID fieldID = new FieldID(targetName);
					try {
						AMScoreModel amScoreModel = new AMScoreModel(inputStream, scoreSettings,
								targetName, true);
						amScoreModelMap.put(fieldID.toString(), amScoreModel);
					} catch (ACException e) {
						targetsFailed.add(fieldID);
						messages.add(e.getLocMsg());
					}
				}

				// Yields one FieldRecord per field of the input records, using the
				// dimension/metric and values field indexes.
				FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList,
						builtModelVarList, inputRecordChannel.getRecordIterator(),
						this.settings.getDimMetricFieldIndex(),
						this.settings.getValuesFieldIndex(), this.settings.isDataEncoded());
				Map<String, double[]> predMap = new HashMap<String, double[]>();

				while (iter.hasNext()) {
					FieldRecord record = iter.next();
					FieldID fieldID = record.getFieldID();
					// check if it is target
					if (entryNameList.contains(fieldID.toString())) {
						AMScoreModel model = amScoreModelMap.get(fieldID.toString());
						if (model != null) {
							int maxLen = model.getMaxLen();
							// The history window must start at or after position 0; with tsIndex 6
							// and maxLen 4 it starts at 3 and runs to the end, giving 4 history
							// points and 3 new ones. Otherwise the target has no y values and
							// takes the forecast without history below.
							if ((relativePos - maxLen + 1) >= 0) {
								double[] finalY = record.getSeriesData(relativePos - maxLen + 1,
										inputDataLen);
								dataMgr.put(fieldID.toString(), finalY);
							}
						}
					}
				}

				// Second pass: forecast each loaded target, in entry-list order.
				for (String targetName : entryNameList) {
					double[] yValues = dataMgr.get(targetName);
					AMScoreModel amScoreModel = amScoreModelMap.get(targetName);
					if (amScoreModel == null) {
						continue;
					}
					// Stays empty, so every forecast in this branch runs without predictor
					// futures.
					TSSeriesArray predictorFutures = new TSSeriesArray();
					FieldID fieldID = new FieldID(targetName);
					if (yValues != null) {
						TSDataSeries ySeries = new TSDataSeries(yValues);
						TSDataSeriesArray xSeries = new TSDataSeriesArray();
						double[] oneStepLowerLimits = null;
						double[] oneStepUpperLimits = null;
						// Forecast over the newDataLen known points; only the last newDataLen
						// values are kept, starting at length - newDataLen.
						double[] oneStepForecast = amScoreModel.forecast(ySeries, xSeries,
								newDataLen, settings.isForecastInterval());
						oneStepForecast = TSUtils.getPartData(oneStepForecast,
								oneStepForecast.length - newDataLen, newDataLen);
						if (this.settings.isForecastInterval()) {
							oneStepLowerLimits = amScoreModel.getConfidenceLowerLimits();
							oneStepLowerLimits = TSUtils.getPartData(oneStepLowerLimits,
									oneStepLowerLimits.length - newDataLen, newDataLen);
							oneStepUpperLimits = amScoreModel.getConfidenceUpperLimits();
							oneStepUpperLimits = TSUtils.getPartData(oneStepUpperLimits,
									oneStepUpperLimits.length - newDataLen, newDataLen);
						}
						// Span longer than the known points: forecast the remaining steps past the
						// data end and append them, e.g. span 5 with newDataLen 3 adds 2 steps for
						// 5 in total.
						if (settings.getForecastSpan() > newDataLen) {
							try {
								double[] finalForecast = null, finalLowerLimits = null, finalUpperLimits = null;
								double[] multiStepLowerLimits = null, multiStepUpperLimits = null;
								double[] multiStepForecast = amScoreModel.forecast(
										predictorFutures, settings.getForecastSpan() - newDataLen,
										this.settings.isForecastInterval());
								finalForecast = TSUtils.mergeData(oneStepForecast,
										multiStepForecast);
								if (this.settings.isForecastInterval()) {
									multiStepLowerLimits = amScoreModel.getConfidenceLowerLimits();
									multiStepUpperLimits = amScoreModel.getConfidenceUpperLimits();
									finalLowerLimits = TSUtils.mergeData(oneStepLowerLimits,
											multiStepLowerLimits);
									finalUpperLimits = TSUtils.mergeData(oneStepUpperLimits,
											multiStepUpperLimits);
								}
								OutRecordChannelFactory.putScoredResult(settings, outputVarList,
										builtModelVarList, fieldID, finalForecast, finalLowerLimits,
										finalUpperLimits, scoredRes);
								targetsSuc.add(fieldID);
								key = targetName;
							} catch (ACException e) {
								double[] missingArray = getMissingArray(settings.getForecastSpan());
								OutRecordChannelFactory.putScoredResult(settings, outputVarList,
										builtModelVarList, fieldID, missingArray, missingArray,
										missingArray, scoredRes);
								targetsFailed.add(fieldID);
								messages.add(e.getLocMsg());
							}
						} else {
							// Span shorter than the known points: keep only the first span values;
							// when they are equal the arrays are used whole.
							if (settings.getForecastSpan() < newDataLen) {
								oneStepForecast = TSUtils.getPartData(oneStepForecast, 0,
										settings.getForecastSpan());
								if (this.settings.isForecastInterval()) {
									oneStepLowerLimits = TSUtils.getPartData(oneStepLowerLimits,
											0, settings.getForecastSpan());
									oneStepUpperLimits = TSUtils.getPartData(oneStepUpperLimits,
											0, settings.getForecastSpan());
								}
							}
							OutRecordChannelFactory.putScoredResult(settings, outputVarList,
									builtModelVarList, fieldID, oneStepForecast,
									oneStepLowerLimits, oneStepUpperLimits, scoredRes);
							targetsSuc.add(fieldID);
							key = targetName;
						}
					} else {
						double[] lowerLimits = null;
						double[] upperLimits = null;
						double[] forecastedVals = amScoreModel.forecast(predictorFutures,
								settings.getForecastSpan(), this.settings.isForecastInterval());
						if (this.settings.isForecastInterval()) {
							lowerLimits = amScoreModel.getConfidenceLowerLimits();
							upperLimits = amScoreModel.getConfidenceUpperLimits();
						}
						OutRecordChannelFactory.putScoredResult(settings, outputVarList,
								builtModelVarList, fieldID, forecastedVals, lowerLimits,
								upperLimits, scoredRes);
						targetsSuc.add(fieldID);
						key = targetName;
					}
				}
				IOUtils.close(tsCon);
			} else {
				tsCon.open();
				TSSeriesArray predictorFutures = new TSSeriesArray();
				for (String targetName : entryNameList) {
					InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
					FieldID fieldID = new FieldID(targetName);
					try {
						double[] lowerLimits = null;
						double[] upperLimits = null;
						AMScoreModel amScoreModel = new AMScoreModel(inputStream, scoreSettings);
						double[] forecastedVals = amScoreModel.forecast(predictorFutures,
								settings.getForecastSpan(), this.settings.isForecastInterval());
						if (this.settings.isForecastInterval()) {
							lowerLimits = amScoreModel.getConfidenceLowerLimits();
							upperLimits = amScoreModel.getConfidenceUpperLimits();
						}
						OutRecordChannelFactory.putScoredResult(settings, outputVarList,
								builtModelVarList, fieldID, forecastedVals, lowerLimits,
								upperLimits, scoredRes);
						targetsSuc.add(fieldID);
						key = targetName;
					} catch (ACException e) {
						double[] missingArray = getMissingArray(settings.getForecastSpan());
						OutRecordChannelFactory.putScoredResult(settings, outputVarList,
								builtModelVarList, fieldID, missingArray, missingArray, missingArray,
								scoredRes);
						targetsFailed.add(fieldID);
						messages.add(e.getLocMsg());
					}
				}
				IOUtils.close(tsCon);
			}
		} else if (instruction.getEntryListType().equals(EntryListType.MININGMODEL)) {
			// Mining-model branch, handled wholly by forecastMiningModel.
			forecastMiningModel(entryNameList, settings.hasfutures());
		} else {
			// Default branch: ARIMA models with predictor fields, whose predictor lists come from
			// arimaModel.
			ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(
					this.settings.getValuesFieldIndex()).getEncoder();
			int inputDataLen = encoder.getElementCount();
			int newDataLen = inputDataLen - settings.getTsIndex() - 1;
			tsCon.open();
			Map<String, AMScoreModel> amScoreModelMap = new HashMap<String, AMScoreModel>();
			Map<String, double[]> dataMgr = new HashMap<String, double[]>();
			for (String targetName : entryNameList) {
				InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
				FieldID fieldID = new FieldID(targetName);
				try {
					AMScoreModel amScoreModel = new AMScoreModel(inputStream, scoreSettings,
							targetName, true);
					amScoreModelMap.put(fieldID.toString(), amScoreModel);
				} catch (ACException e) {
					targetsFailed.add(fieldID);
					messages.add(e.getLocMsg());
				}
			}

			int relativePos = settings.getTsIndex();
			// Without future data, each predictor's history ending at tsIndex is loaded into the
			// model, and its future is then forecast by the predictor's own smoothing model.
			if (!this.settings.hasfutures()) {
				FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList,
						builtModelVarList, inputRecordChannel.getRecordIterator(),
						this.settings.getDimMetricFieldIndex(),
						this.settings.getValuesFieldIndex(), this.settings.isDataEncoded());
				while (iter.hasNext()) {
					FieldRecord record = iter.next();
					FieldID fieldID = record.getFieldID();
					Set<Entry<String, ArrayList<String>>> entrySet = arimaModel.entrySet();
					for (Entry<String, ArrayList<String>> entry : entrySet) {
						List<String> predList = entry.getValue();
						// One field can be a predictor of several targets, so every target listing
						// it is updated.
						if (predList.contains(fieldID.toString())) {
							String targetName = entry.getKey();
							AMScoreModel model = amScoreModelMap.get(targetName);
							if (model == null) {
								continue;
							}
							int index = predList.indexOf(fieldID.toString());
							int finalXlen = model.getFinalXLen(index);
							// History window ending at tsIndex: with tsIndex 6 and finalXlen 3 the
							// call asks for start 4 and end 7, i.e. positions 4 to 6.
							double[] finalX = record.getSeriesData(relativePos - finalXlen + 1,
									relativePos + 1);
							model.setfinalX(index, finalX);
						}
					}
				}

				for (String targetName : entryNameList) {
					AMScoreModel amScoreModel = amScoreModelMap.get(targetName);
					if (amScoreModel == null) {
						continue;
					}
					// Uses the overload that forecasts predictor futures from "<predictor>.es.xml"
					// and writes into scoredRes.
					forecastArimaModel(amScoreModel);
				}
				IOUtils.close(tsCon);
			} else {
				// With future data, each record is checked against every loaded target, both as
				// the target itself and as one of its predictors.
				FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList,
						builtModelVarList, inputRecordChannel.getRecordIterator(),
						this.settings.getDimMetricFieldIndex(),
						this.settings.getValuesFieldIndex(), this.settings.isDataEncoded());
				Map<String, double[]> predMap = new HashMap<String, double[]>();
				while (iter.hasNext()) {
					FieldRecord record = iter.next();
					FieldID fieldID = record.getFieldID();
					Set<Entry<String, ArrayList<String>>> entrySet = arimaModel.entrySet();
					for (Entry<String, ArrayList<String>> entry : entrySet) {
						String targetName = entry.getKey();
						AMScoreModel model = amScoreModelMap.get(targetName);
						if (model == null) {
							continue;
						}
						// set predictor value, get predVal and set dataMgr
						List<String> predList = entry.getValue();
						if (fieldID.toString().equals(entry.getKey())) {
							int maxLen = model.getMaxLen();
							// Target history from tsIndex - maxLen + 1 to the end, under the same
							// non-negative rule as the ARIMA branch above.
							if ((relativePos - maxLen + 1) >= 0) {
								double[] finalY = record.getSeriesData(relativePos - maxLen + 1,
										inputDataLen);
								dataMgr.put(fieldID.toString(), finalY);
							}
						}
						if (predList.contains(fieldID.toString())) {
							int index = predList.indexOf(fieldID.toString());
							int finalXlen = model.getFinalXLen(index);
							// The model's predictor input is the last finalXlen points of the
							// whole series, skipped if the series is shorter.
							if ((inputDataLen - finalXlen) >= 0) {
								double[] finalX = record.getSeriesData(inputDataLen - finalXlen,
										inputDataLen);
								model.setfinalX(index, finalX);
							}
							double[] predVal = null;
							// Known future predictor values after tsIndex, capped at the span:
							// newDataLen 3 with span 5 gives 3 values (positions 7 to 9); span 2
							// gives 2.
							if (newDataLen < settings.getForecastSpan()) {
								predVal = record.getSeriesData(relativePos + 1, relativePos + 1
										+ newDataLen);
							} else {
								predVal = record.getSeriesData(relativePos + 1, relativePos + 1
										+ settings.getForecastSpan());
							}
							predMap.put(fieldID.toString(), predVal);
							// The full series is stored for every predictor, overwriting any
							// window stored for the same name.
							dataMgr.put(fieldID.toString(), record.getSeriesData());
						}
					}
				}

				for (String targetName : entryNameList) {
					// A negative tsIndex gives every target a missing row, even one whose model
					// failed to load.
					if (relativePos < 0) {
						double[] missingArray = getMissingArray(settings.getForecastSpan());
						FieldID fieldID = new FieldID(targetName);
						OutRecordChannelFactory.putScoredResult(settings, outputVarList,
								builtModelVarList, fieldID, missingArray, missingArray,
								missingArray, scoredRes);
						continue;
					}
					List<String> predList = arimaModel.get(targetName);
					AMScoreModel amScoreModel = amScoreModelMap.get(targetName);
					if (amScoreModel == null) {
						continue;
					}
					int maxLen = amScoreModel.getMaxLen();
					TSDataSeriesArray xSeries = new TSDataSeriesArray();
					// Each predictor window is the last newDataLen + maxLen points: with 10
					// points, newDataLen 3 and maxLen 4 it starts at 3 and holds 7 values.
					for (String predictor : predList) {
						double[] dataX = dataMgr.get(predictor);
						double[] predictorData = TSUtils.getPartData(dataX, inputDataLen
								- newDataLen - maxLen, newDataLen + maxLen);
						xSeries.add(new TSDataSeries(predictorData));
					}
					// Null when the target record was absent or its window would start before 0;
					// the forecast then takes the path without history.
					double[] yValues = dataMgr.get(targetName);
					forecastArimaModel(amScoreModel, yValues, xSeries, predMap, newDataLen);
				}
				IOUtils.close(tsCon);
			}
		}
	}

	/**
	 * Forecasts using predictor futures from smoothing models and writes the result straight into
	 * scoredRes.
	 */
	private void forecastArimaModel(AMScoreModel amScoreModel) {
		forecastArimaModel(amScoreModel, null, null, null, null);
	}

	/**
	 * Forecasts a target span steps ahead, with each predictor's future forecast by its own
	 * smoothing model stored as "<predictor>.es.xml". A null id writes to scoredRes; otherwise
	 * results go under id in the three maps, as mining sub-models need. Any failing predictor
	 * turns the whole target into missing values, though the remaining predictors are still tried.
	 */
	private void forecastArimaModel(AMScoreModel amScoreModel, String id,
			Map<String, double[]> forecasetedValMap,
			Map<String, double[]> lowerLimitsMap,
			Map<String, double[]> upperLimitsMap) {

		String targetName = amScoreModel.getTargetName();
		TSSeriesArray predictorFutures = new TSSeriesArray();
		FieldID fieldID = new FieldID(targetName);
		// Predictor names come from the parser's map keyed by target name, not from the model.
		List<String> predList = arimaModel.get(targetName);
		boolean predFailed = false;
		for (String predictor : predList) {
			InputStream predInputStream = tsCon.getEntry(predictor + ".es" + ".xml").getData();
			try {
				ESScoreModel scoreModel = new ESScoreModel(predInputStream, scoreSettings);
				double[] forecastedVals = scoreModel.forecasts(settings.getForecastSpan(), false,
						null);
				// Future series are added in predList order.
				predictorFutures.AddSeries(forecastedVals);
			} catch (ACException e) {
				targetsFailed.add(fieldID);
				messages.add(e.getLocMsg());
				predFailed = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				targetsFailed.add(fieldID);
				predFailed = true;
			}
		}
		if (predFailed) {
			putMissingResult(fieldID, id, forecasetedValMap, lowerLimitsMap, upperLimitsMap);
			return;
		}
		try {
			double[] lowerLimits = null;
			double[] upperLimits = null;
			double[] forecastedVals = amScoreModel.forecast(predictorFutures,
					settings.getForecastSpan(), this.settings.isForecastInterval());
			if (this.settings.isForecastInterval()) {
				lowerLimits = amScoreModel.getConfidenceLowerLimits();
				upperLimits = amScoreModel.getConfidenceUpperLimits();
			}
			// Limits are stored only when intervals are requested, so the limit maps hold the same
			// ids as the forecast map only in that case.
			if (id == null) {
				OutRecordChannelFactory.putScoredResult(settings, outputVarList, builtModelVarList,
						fieldID, forecastedVals, lowerLimits, upperLimits, scoredRes);
			} else {
				forecasetedValMap.put(id, forecastedVals);
				if (this.settings.isForecastInterval()) {
					lowerLimitsMap.put(id, lowerLimits);
					upperLimitsMap.put(id, upperLimits);
				}
			}
			targetsSuc.add(fieldID);
			key = targetName;
		} catch (ACException e) {
			putMissingResult(fieldID, id, forecasetedValMap, lowerLimitsMap, upperLimitsMap);
			targetsFailed.add(fieldID);
			messages.add(e.getLocMsg());
		}
	}

	private void forecastArimaModel(AMScoreModel amScoreModel, double[] yValues,
			TSDataSeriesArray xSeries, Map<String, double[]> predMap, int newDataLen) {
		forecastArimaModel(amScoreModel, yValues, xSeries, predMap, newDataLen, null, null, null,
				null);
	}

	/**
	 * Forecasts a target from its history and predictor series. With y values, known new points
	 * are forecast first, then smoothing-model predictor futures extend it when the span is
	 * longer. Without y values, predictor futures are the known future values from predMap, topped
	 * up with smoothing forecasts when the span exceeds them, and the span is forecast in one go.
	 * Output goes to scoredRes, or under id in the maps when id is set.
	 */
	private void forecastArimaModel(AMScoreModel amScoreModel, double[] yValues,
			TSDataSeriesArray xSeries, Map<String, double[]> predMap, int newDataLen, String id,
			Map<String, double[]> forecasetedValMap,
			Map<String, double[]> lowerLimitsMap,
			Map<String, double[]> upperLimitsMap) {
		// Predictor names are taken from the model itself, not from arimaModel.
		List<String> predList = amScoreModel.getPredictorsName();
		String targetName = amScoreModel.getTargetName();
		FieldID fieldID = new FieldID(targetName);
		if (yValues != null) {
			TSDataSeries ySeries = new TSDataSeries(yValues);
			double[] oneStepLowerLimits = null;
			double[] oneStepUpperLimits = null;
			// The forecast over the known new points uses xSeries, whose windows line up with
			// yValues.
			double[] oneStepForecast = amScoreModel.forecast(ySeries, xSeries, newDataLen,
					settings.isForecastInterval());
			oneStepForecast = TSUtils.getPartData(oneStepForecast, oneStepForecast.length
					- newDataLen, newDataLen);
			if (this.settings.isForecastInterval()) {
				oneStepLowerLimits = amScoreModel.getConfidenceLowerLimits();
				oneStepLowerLimits = TSUtils.getPartData(oneStepLowerLimits,
						oneStepLowerLimits.length - newDataLen, newDataLen);
				oneStepUpperLimits = amScoreModel.getConfidenceUpperLimits();
				oneStepUpperLimits = TSUtils.getPartData(oneStepUpperLimits,
						oneStepUpperLimits.length - newDataLen, newDataLen);
			}
			if (settings.getForecastSpan() > newDataLen) {
				// prepare predictorFutures
				int needForecastLen = settings.getForecastSpan() - newDataLen;
				TSSeriesArray predictorFutures = new TSSeriesArray();
				boolean predFailed = false;
				for (String predictor : predList) {
					InputStream predInputStream = tsCon.getEntry(
							predictor + ".es" + ".xml").getData();
					try {
						ESScoreModel scoreModel = new ESScoreModel(predInputStream, scoreSettings);
						double[] forecastedVals = scoreModel.forecasts(settings.getForecastSpan(),
								false, null);

						// get the latest period
						double[] newESForecastedData = TSUtils.getPartData(forecastedVals,
								forecastedVals.length - needForecastLen, needForecastLen);

						predictorFutures.AddSeries(newESForecastedData);
					} catch (ACException e) {
						targetsFailed.add(fieldID);
						messages.add(e.getLocMsg());
						predFailed = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						targetsFailed.add(fieldID);
						predFailed = true;
					}
				}
				if (predFailed) {
					putMissingResult(fieldID, id, forecasetedValMap, lowerLimitsMap, upperLimitsMap);
					return;
				}
				try {
					double[] finalForecast = null, finalLowerLimits = null, finalUpperLimits = null;
					double[] multiStepLowerLimits = null, multiStepUpperLimits = null;
					double[] multiStepForecast = amScoreModel.forecast(predictorFutures,
							settings.getForecastSpan() - newDataLen, this.settings.isForecastInterval());
					// Merged length is newDataLen + needForecastLen, which equals the span.
					finalForecast = TSUtils.mergeData(oneStepForecast, multiStepForecast);
					if (this.settings.isForecastInterval()) {
						multiStepLowerLimits = amScoreModel.getConfidenceLowerLimits();
						multiStepUpperLimits = amScoreModel.getConfidenceUpperLimits();
						finalLowerLimits = TSUtils.mergeData(oneStepLowerLimits,
								multiStepLowerLimits);
						finalUpperLimits = TSUtils.mergeData(oneStepUpperLimits,
								multiStepUpperLimits);
					}
					if (id == null) {
						OutRecordChannelFactory.putScoredResult(settings, outputVarList,
								builtModelVarList, fieldID, finalForecast, finalLowerLimits,
								finalUpperLimits, scoredRes);
					} else {
						forecasetedValMap.put(id, finalForecast);
						if (this.settings.isForecastInterval()) {
							lowerLimitsMap.put(id, finalLowerLimits);
							upperLimitsMap.put(id, finalUpperLimits);
						}
					}
					targetsSuc.add(fieldID);
					key = targetName;
				} catch (ACException e) {
					putMissingResult(fieldID, id, forecasetedValMap, lowerLimitsMap, upperLimitsMap);
					targetsFailed.add(fieldID);
					messages.add(e.getLocMsg());
				}
			} else {
				// Span shorter than the known points: the first span values are output, e.g. span
				// 2 of 3 points keeps positions 0 and 1.
				if (settings.getForecastSpan() < newDataLen) {
					double[] finalOneStepForecast = TSUtils.getPartData(oneStepForecast, 0,
							settings.getForecastSpan());
					double[] finalOneStepLowerLimits = null;
					double[] finalOneStepUpperLimits = null;
					if (this.settings.isForecastInterval()) {
						finalOneStepLowerLimits = TSUtils.getPartData(oneStepLowerLimits, 0,
								settings.getForecastSpan());
						finalOneStepUpperLimits = TSUtils.getPartData(oneStepUpperLimits, 0,
								settings.getForecastSpan());
					}
					OutRecordChannelFactory.putScoredResult(this.settings, outputVarList,
							builtModelVarList, fieldID,
							finalOneStepForecast, finalOneStepLowerLimits,
							finalOneStepUpperLimits, scoredRes);
				} else {
					OutRecordChannelFactory.putScoredResult(this.settings, outputVarList,
							builtModelVarList, fieldID, oneStepForecast,
							oneStepLowerLimits, oneStepUpperLimits, scoredRes);
				}
				targetsSuc.add(fieldID);
				key = targetName;
			}
		} else {
			TSSeriesArray predictorFutures = new TSSeriesArray();
			boolean predFailed = false;
			// Here predMap holds newDataLen known values per predictor, so a smoothing forecast
			// fills the gap up to the span.
			if (settings.getForecastSpan() > newDataLen) {
				for (String predictor : predList) {
					InputStream predInputStream = tsCon.getEntry(
							predictor + ".es" + ".xml").getData();
					try {
						ESScoreModel scoreModel = new ESScoreModel(predInputStream, scoreSettings);
						double[] forecastedVals = scoreModel.forecasts(settings.getForecastSpan(),
								false, null);

						// get the latest period
						double[] newESForecastedData = TSUtils.getPartData(forecastedVals,
								forecastedVals.length - (settings.getForecastSpan() - newDataLen),
								settings.getForecastSpan() - newDataLen);
						// Known future values followed by the forecast tail: 3 known plus 2
						// forecast make span 5.
						double[] predictorVal = TSUtils.mergeData(predMap.get(predictor),
								newESForecastedData);
						predictorFutures.AddSeries(predictorVal);
					} catch (ACException e) {
						targetsFailed.add(fieldID);
						messages.add(e.getLocMsg());
						predFailed = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						targetsFailed.add(fieldID);
						predFailed = true;
					}

				}
			} else {
				// Span at most newDataLen, so predMap already holds span known values per
				// predictor and no smoothing model is needed.
				for (String predictor : predList) {
					double[] forecastedVals = predMap.get(predictor);
					predictorFutures.AddSeries(forecastedVals);
				}
			}
			if (predFailed) {
				putMissingResult(fieldID, id, forecasetedValMap, lowerLimitsMap, upperLimitsMap);
				return;
			}
			double[] multiStepLowerLimits = null;
			double[] multiStepUpperLimits = null;
			// Forecasts the full span from the model state and the assembled predictor futures.
			double[] multiStepForecast = amScoreModel.forecast(predictorFutures,
					settings.getForecastSpan(), this.settings.isForecastInterval());
			if (this.settings.isForecastInterval()) {
				multiStepLowerLimits = amScoreModel.getConfidenceLowerLimits();
				multiStepUpperLimits = amScoreModel.getConfidenceUpperLimits();
			}
			if (id == null) {
				OutRecordChannelFactory.putScoredResult(settings, outputVarList, builtModelVarList,
						fieldID, multiStepForecast, multiStepLowerLimits, multiStepUpperLimits,
						scoredRes);
			} else {
				forecasetedValMap.put(id, multiStepForecast);
				if (this.settings.isForecastInterval()) {
					lowerLimitsMap.put(id, multiStepLowerLimits);
					upperLimitsMap.put(id, multiStepUpperLimits);
				}
			}
			targetsSuc.add(fieldID);
			key = targetName;
		}
	}

	/**
	 * Stores forecastSpan missing values for a target that could not be forecast: in scoredRes
	 * with id null, otherwise under id in the three maps.
	 */
	private void putMissingResult(FieldID fieldID, String id, Map<String, double[]> forecasetedValMap,
			Map<String, double[]> lowerLimitsMap, Map<String, double[]> upperLimitsMap) {
		double[] missingArray = getMissingArray(settings.getForecastSpan());
		if (id == null) {
			OutRecordChannelFactory.putScoredResult(settings, outputVarList, builtModelVarList,
					fieldID, missingArray, missingArray, missingArray, scoredRes);
		} else {
			forecasetedValMap.put(id, missingArray);
			// Limit maps are filled only when intervals are requested, matching the success path
			// so the combined limits see the same ids.
			if (this.settings.isForecastInterval()) {
				lowerLimitsMap.put(id, missingArray);
				upperLimitsMap.put(id, missingArray);
			}
		}
	}

	/**
	 * Loads a mining model per entry, feeds the input series to its ARIMA sub-models, forecasts
	 * every sub-model under its id, and writes the weighted combination per target. With the
	 * output-mining-models setting, each sub-model's own result is written too. Models that fail
	 * to load are recorded as failed and get no row.
	 */
	private void forecastMiningModel(List<String> entryNameList, boolean hasPredictorFuture) {
		tsCon.open();
		Map<String, TSMiningModel> amScoreModelMap = new HashMap<String, TSMiningModel>();
		for (String targetName : entryNameList) {
			InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
			FieldID fieldID = new FieldID(targetName);
			try {
				TSMiningModel miningModel = new TSMiningModel(inputStream, scoreSettings, targetName);
				amScoreModelMap.put(fieldID.toString(), miningModel);
			} catch (ACException e) {
				targetsFailed.add(fieldID);
				messages.add(e.getLocMsg());
			}
		}

		int relativePos = settings.getTsIndex();
		// The length comes from the settings' time point count, not from the values field encoder
		// used in doForecast.
		int inputDataLen = settings.getNumOfTimePoints();
		int newDataLen = inputDataLen - relativePos - 1;

		FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList, builtModelVarList,
				inputRecordChannel.getRecordIterator(), this.settings.getDimMetricFieldIndex(),
				this.settings.getValuesFieldIndex(), this.settings.isDataEncoded());
		// Resets the shared field, which the sub-model forecasts below read by field name.
		dataMgr = new HashMap<>();
		Map<String, double[]> predMap = new HashMap<String, double[]>();
		while (iter.hasNext()) {
			FieldRecord record = iter.next();
			FieldID fieldID = record.getFieldID();
			Set<Entry<String, TSMiningModel>> entryModelSet = amScoreModelMap.entrySet();
			for (Entry<String, TSMiningModel> entry : entryModelSet) {
				Map<String, AMScoreModel> arimaModels = entry.getValue().getAMScoreModels();
				// Mining models without ARIMA sub-models need no input series.
				if (arimaModels.size() == 0) {
					continue;
				}
				Set<Entry<String, AMScoreModel>> entryArimaModelSet = arimaModels.entrySet();
				for (Entry<String, AMScoreModel> arimaEntry : entryArimaModelSet) {
					AMScoreModel model = arimaEntry.getValue();
					String targetName = entry.getKey();
					// A target's full series is stored once, on the first sub-model that sees it.
					if (fieldID.toString().equals(targetName)
							&& !dataMgr.containsKey(fieldID.toString())) {
						dataMgr.put(fieldID.toString(), record.getSeriesData());
					}

					List<String> predList = model.getPredictorsName();
					if ((predList.size() != 0) && predList.contains(fieldID.toString())) {
						int index = predList.indexOf(fieldID.toString());
						int finalXlen = model.getFinalXLen(index);
						// The last finalXlen points of the input are the sub-model's predictor
						// input; there is no length guard here.
						double[] finalX = record.getSeriesData(inputDataLen - finalXlen,
								inputDataLen);
						model.setfinalX(index, finalX);
						double[] predVal = null;
						// Known future predictor values after tsIndex, capped at the smaller of
						// newDataLen and span.
						if (newDataLen < settings.getForecastSpan()) {
							predVal = record.getSeriesData(relativePos + 1, relativePos + 1
									+ newDataLen);
						} else {
							predVal = record.getSeriesData(relativePos + 1, relativePos + 1
									+ settings.getForecastSpan());
						}
						predMap.put(fieldID.toString(), predVal);
						if (!dataMgr.containsKey(fieldID.toString())) {
							dataMgr.put(fieldID.toString(), record.getSeriesData());
						}
					}
				}
			}
		}
		for (String targetName : entryNameList) {
			FieldID fieldID = new FieldID(targetName);
			TSMiningModel miningModel = amScoreModelMap.get(targetName);
			if (miningModel == null) {
				continue;
			}
			Map<String, double[]> forecasetedValMap = new HashMap<String, double[]>();
			Map<String, double[]> lowerLimitsMap = new HashMap<String, double[]>();
			Map<String, double[]> upperLimitsMap = new HashMap<String, double[]>();
			boolean succed = true;
			// Weights are keyed by the same ids as the sub-models and are used in
			// computeCombinedValues.
			Map<String, Double> modelsWeight = miningModel.getModelsWeight();
			Map<String, ESScoreModel> esModels = miningModel.getESMOdels();
			if (esModels.size() > 0) {
				Set<Entry<String, ESScoreModel>> esModelEntrySet = esModels.entrySet();
				for (Iterator iterator = esModelEntrySet.iterator(); iterator.hasNext();) {
					Entry<String, ESScoreModel> esModelEntry = (Entry<String, ESScoreModel>) iterator
							.next();
					String id = esModelEntry.getKey();
					ESScoreModel scoreModel = esModelEntry.getValue();
					try {
						double[] tmpForecastedVals = scoreModel.forecasts(settings.getForecastSpan(),
								settings.isForecastInterval(), null);
						forecasetedValMap.put(id, tmpForecastedVals);
						if (this.settings.isForecastInterval()) {
							double[] tmpLowerLimits = scoreModel.getConfidenceLowerLimits();
							double[] tmpUpperLimits = scoreModel.getConfidenceUpperLimits();
							lowerLimitsMap.put(id, tmpLowerLimits);
							upperLimitsMap.put(id, tmpUpperLimits);
						}
					} catch (ACException e) {
						double[] missingArray = getMissingArray(settings.getForecastSpan());
						forecasetedValMap.put(id, missingArray);
						if (this.settings.isForecastInterval()) {
							lowerLimitsMap.put(id, missingArray);
							upperLimitsMap.put(id, missingArray);
						}
					}
					if (!succed) {
						break;
					}
				}
			}
			if (succed) {
				Map<String, AMScoreModel> amModels = miningModel.getAMScoreModels();
				if (amModels.size() > 0) {
					Set<Entry<String, AMScoreModel>> amModelEntrySet = amModels.entrySet();
					for (Iterator iterator = amModelEntrySet.iterator(); iterator.hasNext();) {
						Entry<String, AMScoreModel> amModelEntry = (Entry<String, AMScoreModel>) iterator
								.next();
						String id = amModelEntry.getKey();
						AMScoreModel amModel = amModelEntry.getValue();
						int maxLen = amModel.getMaxLen();
						List<String> predNameList = amModel.getPredictorsName();
						TSDataSeriesArray xSeries = new TSDataSeriesArray();
						for (String predictor : predNameList) {
							double[] dataX = dataMgr.get(predictor);
							// Predictor window is the last newDataLen + maxLen points of the
							// stored series.
							double[] predictorData = TSUtils.getPartData(dataX, dataX.length
									- newDataLen - maxLen, newDataLen + maxLen);
							xSeries.add(new TSDataSeries(predictorData));
						}
						// Target window is the last newDataLen + maxLen points: with 10 points,
						// newDataLen 3 and maxLen 4 the copy starts at 3 and holds 7 values.
						double[] yValues = new double[newDataLen + maxLen];
						double[] tmpYData = dataMgr.get(targetName);
						System.arraycopy(tmpYData, tmpYData.length - newDataLen - maxLen, yValues,
								0, newDataLen + maxLen);
						// Both calls store the sub-model result under id in the local maps instead
						// of writing it to scoredRes.
						if (this.settings.hasfutures()) {
							forecastArimaModel(amModel, yValues, xSeries, predMap, newDataLen, id,
									forecasetedValMap, lowerLimitsMap, upperLimitsMap);
						} else {
							forecastArimaModel(amModel, id, forecasetedValMap, lowerLimitsMap,
									upperLimitsMap);
						}
						if (!succed) {
							break;
						}
					}
				}
			}
			if (succed) {
				// The target's combined forecast is the weighted sum of its sub-model forecasts,
				// and its limits are combined the same way.
				double[] forecastedVals = computeCombinedValues(forecasetedValMap, modelsWeight);
				double[] lowerLimits = null;
				double[] upperLimits = null;
				if (this.settings.isForecastInterval()) {
					lowerLimits = computeCombinedValues(lowerLimitsMap, modelsWeight);
					upperLimits = computeCombinedValues(upperLimitsMap, modelsWeight);
				}

				OutRecordChannelFactory.putScoredResult(settings, outputVarList, builtModelVarList,
						fieldID, forecastedVals, lowerLimits, upperLimits, scoredRes);
				if (this.settings.isOutputMiningMOdelsResult()) {
					int modelsNum = miningModel.getMingModelNum();
					// Per-model results are looked up under the keys "1" to modelsNum; a key with
					// no entry passes null arrays.
					for (int id = 1; id <= modelsNum; id++) {
						OutRecordChannelFactory.putScoredResult(settings, outputVarList,
								builtModelVarList, fieldID, id, forecasetedValMap.get(Integer
										.toString(id)), lowerLimitsMap.get(Integer.toString(id)),
								upperLimitsMap.get(Integer.toString(id)), scoredRes);
					}
				}
			}
		}
		IOUtils.close(tsCon);
	}

	/**
	 * Sums each entry's values times its weight into a span-length array. Entries whose first
	 * value is missing are skipped, and the remaining weights are not rescaled. Example: weights
	 * 0.6 and 0.4 with [10, 20] and [30, 40] give [18, 28]; if the second failed the result is [6,
	 * 12]. With every entry skipped the result is all zeros. Every id kept needs a weight, since
	 * the Double is unboxed.
	 */
	private double[] computeCombinedValues(Map<String, double[]> forecastedValue,
			Map<String, Double> modelsWeight) {
		double[] forecastedVals = new double[settings.getForecastSpan()];
		Set<Entry<String, double[]>> forecastedValEntrySet = forecastedValue.entrySet();
		for (Entry<String, double[]> forecastedValEntry : forecastedValEntrySet) {
			String id = forecastedValEntry.getKey();
			double[] valArray = forecastedValEntry.getValue();
			if (MissingValue.isMissing(valArray[0])) {
				continue;
			}
			double weight = modelsWeight.get(id);
			for (int i = 0; i < valArray.length; i++) {
				forecastedVals[i] += valArray[i] * weight;
			}
		}
		return forecastedVals;
	}

	/**
	 * Wraps the per-key path: hasNext is true while a record of a new key is buffered, and next
	 * forecasts that key and returns its fresh result map. start() must run first, or hasNext is
	 * false from the outset.
	 */
	public Traversable<Map<FieldID, double[]>> getForecastResultIterable() {
		final TSForecast reducer = this;
		return new Traversable<Map<FieldID, double[]>>() {
			@Override
			public boolean hasNext() {
				return reducer.hasDataFromNewKey();
			}

			@Override
			public Map<FieldID, double[]> next() {
				reducer.doForecastForNewKey();
				Map<FieldID, double[]> curScoredRes = reducer.getForecastVal();
				return curScoredRes;
			}
		};
	}

	/**
	 * Takes the shared iterator once and deserializes the first SelectedData; on empty input
	 * nothing is buffered, so the traversal yields nothing.
	 */
	public void start() {
		curReducerInputIter = this.inputRecordChannel.getRecordIterator();
		if (curReducerInputIter.hasNext()) {
			curPredictorsData = ACSerializationUtils.readObject(SelectedData.class,
					curReducerInputIter.next());
		}
	}

	/**
	 * Returns the live map itself; the next key swaps in a new one rather than clearing it.
	 */
	public Map<FieldID, double[]> getForecastVal() {
		return this.scoredRes;
	}

	/**
	 * Order matters: models are loaded and scoredRes replaced before the key's records are read,
	 * because processData writes raw rows and immediate forecasts into scoredRes. The ARIMA or
	 * mining forecasts run last, since they read the series processData put in dataMgr.
	 */
	private void doForecastForNewKey() {
		if (curPredictorsData != null) {
			tsCon.open();
			String curKeyName = curPredictorsData.getKeyName();
			// read model from tsModel to create one model, then clear other
			// dataMgr is empty which will be filled with new data
			boolean bSuc = createNewModelMgr(curKeyName);
			scoredRes = new HashMap<FieldID, double[]>();
			getDataFromNewKey();
			if (bSuc) {
				if (conParser.isMiningModel()) {
					forecastMiningModels();
				} else {
					forecastModels();
				}
			}
			IOUtils.close(tsCon);
		}
	}

	/**
	 * Forecasts every ARIMA model of the current key. With future data, each predictor's stored
	 * series yields the model's predictor input (its last finalXlen points), a history window (its
	 * last newDataLen + maxLen points) and known future values (its last newDataLen points, cut to
	 * the span). Without future data, predictor futures come from smoothing models.
	 */
	private void forecastModels() {
		Set<Entry<String, AMScoreModel>> entrySet = modelMgr.entrySet();
		Map<String, double[]> predMap = new HashMap<String, double[]>();

		int inputDataLen = settings.getNumOfTimePoints();
		int relativePos = settings.getTsIndex();
		int newDataLen = inputDataLen - relativePos - 1;
		for (Entry<String, AMScoreModel> entry : entrySet) {
			String targetName = entry.getKey();
			FieldID fieldID = new FieldID(targetName);
			List<String> predList = arimaModel.get(targetName);
			AMScoreModel amScoreModel = modelMgr.get(targetName);
			int maxLen = amScoreModel.getMaxLen();
			if (settings.hasfutures()) {
				TSDataSeriesArray xSeries = new TSDataSeriesArray();
				for (String predictor : predList) {
					int predictIdx = predList.indexOf(predictor);
					int predictLen = amScoreModel.getFinalXLen(predictIdx);
					double[] finalX = new double[predictLen];
					double[] predictData = dataMgr.get(predictor);
					System.arraycopy(predictData, predictData.length - predictLen, finalX, 0,
							predictLen);
					amScoreModel.setfinalX(predictIdx, finalX);
					double[] xValues = new double[newDataLen + maxLen];
					System.arraycopy(predictData, predictData.length - newDataLen - maxLen,
							xValues, 0, newDataLen + maxLen);
					xSeries.add(new TSDataSeries(xValues));
					double[] xfutureData = null;
					// With 10 points and newDataLen 3, the future window starts at 7; span 5 keeps
					// all 3 values, span 2 keeps positions 7 and 8.
					if (newDataLen < settings.getForecastSpan()) {
						xfutureData = new double[newDataLen];
						System.arraycopy(predictData, predictData.length - newDataLen, xfutureData,
								0, newDataLen);
					} else {
						xfutureData = new double[settings.getForecastSpan()];
						System.arraycopy(predictData, predictData.length - newDataLen, xfutureData,
								0, settings.getForecastSpan());
					}

					// predMap is shared by all targets of the key, so the first target to see a
					// predictor fixes its future values.
					if (!predMap.containsKey(predictor)) {
						predMap.put(predictor, xfutureData);
					}
				}
				double[] ySeries = null;
				double[] tmpYData = dataMgr.get(targetName);
				// A target without a stored series keeps ySeries null and takes the path without
				// history.
				if (tmpYData != null) {
					ySeries = new double[newDataLen + maxLen];
					System.arraycopy(tmpYData, tmpYData.length - newDataLen - maxLen, ySeries, 0,
							newDataLen + maxLen);
				}
				forecastArimaModel(amScoreModel, ySeries, xSeries, predMap, newDataLen);
			} else {
				forecastArimaModel(amScoreModel);
			}
		}
	}

	/**
	 * Forecasts every mining model of the current key, as forecastMiningModel does, but takes its
	 * series from the per-key dataMgr and prepares ARIMA sub-model inputs as forecastModels does.
	 */
	private void forecastMiningModels() {
		Set<Entry<String, TSMiningModel>> miningModelSet = miningModelMgr.entrySet();
		Map<String, double[]> predMap = new HashMap<String, double[]>();

		int relativePos = settings.getTsIndex();
		int inputDataLen = settings.getNumOfTimePoints();
		int newDataLen = inputDataLen - relativePos - 1;
		for (Entry<String, TSMiningModel> modelEntry : miningModelSet) {
			String targetName = modelEntry.getKey();
			FieldID fieldID = new FieldID(targetName);
			TSMiningModel tsMiningModel = modelEntry.getValue();
			Map<String, double[]> forecasetedValMap = new HashMap<String, double[]>();
			Map<String, double[]> lowerLimitsMap = new HashMap<String, double[]>();
			Map<String, double[]> upperLimitsMap = new HashMap<String, double[]>();
			boolean succed = true;
			Map<String, Double> modelsWeight = tsMiningModel.getModelsWeight();
			Map<String, ESScoreModel> esModels = tsMiningModel.getESMOdels();
			if (esModels.size() > 0) {
				Set<Entry<String, ESScoreModel>> esModelEntrySet = esModels.entrySet();
				for (Iterator iterator = esModelEntrySet.iterator(); iterator.hasNext();) {
					Entry<String, ESScoreModel> esModelEntry = (Entry<String, ESScoreModel>) iterator
							.next();
					String id = esModelEntry.getKey();
					ESScoreModel scoreModel = esModelEntry.getValue();
					try {
						double[] tmpForecastedVals = scoreModel.forecasts(settings.getForecastSpan(),
								settings.isForecastInterval(), null);
						forecasetedValMap.put(id, tmpForecastedVals);
						if (this.settings.isForecastInterval()) {
							double[] tmpLowerLimits = scoreModel.getConfidenceLowerLimits();
							double[] tmpUpperLimits = scoreModel.getConfidenceUpperLimits();
							lowerLimitsMap.put(id, tmpLowerLimits);
							upperLimitsMap.put(id, tmpUpperLimits);
						}
					} catch (ACException e) {
						double[] missingArray = getMissingArray(settings.getForecastSpan());
						forecasetedValMap.put(id, missingArray);
						if (this.settings.isForecastInterval()) {
							lowerLimitsMap.put(id, missingArray);
							upperLimitsMap.put(id, missingArray);
						}
					}
					if (!succed) {
						break;
					}
				}
			}
			if (succed) {
				Map<String, AMScoreModel> amModels = tsMiningModel.getAMScoreModels();
				if (amModels.size() > 0) {
					Set<Entry<String, AMScoreModel>> amModelEntrySet = amModels.entrySet();
					for (Iterator iterator = amModelEntrySet.iterator(); iterator.hasNext();) {
						Entry<String, AMScoreModel> amModelEntry = (Entry<String, AMScoreModel>) iterator
								.next();
						String id = amModelEntry.getKey();
						AMScoreModel amModel = amModelEntry.getValue();
						List<String> predList = amModel.getPredictorsName();
						TSDataSeriesArray xSeries = new TSDataSeriesArray();
						int maxLen = amModel.getMaxLen();
						for (String predictor : predList) {
							int predictIdx = predList.indexOf(predictor);
							int predictLen = amModel.getFinalXLen(predictIdx);
							double[] finalX = new double[predictLen];
							double[] predictData = dataMgr.get(predictor);
							System.arraycopy(predictData, predictData.length - predictLen, finalX,
									0, predictLen);
							amModel.setfinalX(predictIdx, finalX);
							double[] xValues = new double[newDataLen + maxLen];
							System.arraycopy(predictData, predictData.length - newDataLen - maxLen,
									xValues, 0, newDataLen + maxLen);
							xSeries.add(new TSDataSeries(xValues));
							double[] xfutureData = null;
							if (newDataLen < settings.getForecastSpan()) {
								xfutureData = new double[newDataLen];
								System.arraycopy(predictData, predictData.length - newDataLen,
										xfutureData, 0, newDataLen);
							} else {
								xfutureData = new double[settings.getForecastSpan()];
								System.arraycopy(predictData, predictData.length - newDataLen,
										xfutureData, 0, settings.getForecastSpan());
							}

							if (!predMap.containsKey(predictor)) {
								predMap.put(predictor, xfutureData);
							}
						}
						double[] yValues = new double[newDataLen + maxLen];
						double[] tmpYData = dataMgr.get(targetName);
						System.arraycopy(tmpYData, tmpYData.length - newDataLen - maxLen, yValues, 0,
								newDataLen + maxLen);
						if (this.settings.hasfutures()) {
							forecastArimaModel(amModel, yValues, xSeries, predMap, newDataLen, id,
									forecasetedValMap, lowerLimitsMap, upperLimitsMap);
						} else {
							forecastArimaModel(amModel, id, forecasetedValMap, lowerLimitsMap,
									upperLimitsMap);
						}
						if (!succed) {
							break;
						}
					}
				}
			}
			if (succed) {
				double[] forecastedVals = computeCombinedValues(forecasetedValMap, modelsWeight);
				double[] lowerLimits = null;
				double[] upperLimits = null;
				if (this.settings.isForecastInterval()) {
					lowerLimits = computeCombinedValues(lowerLimitsMap, modelsWeight);
					upperLimits = computeCombinedValues(upperLimitsMap, modelsWeight);
				}

				OutRecordChannelFactory.putScoredResult(settings, outputVarList, builtModelVarList,
						fieldID, forecastedVals, lowerLimits, upperLimits, scoredRes);
				if (this.settings.isOutputMiningMOdelsResult()) {
					int modelsNum = tsMiningModel.getMingModelNum();
					for (int id = 1; id <= modelsNum; id++) {
						OutRecordChannelFactory.putScoredResult(settings, outputVarList,
								builtModelVarList, fieldID, id, forecasetedValMap.get(Integer
										.toString(id)), lowerLimitsMap.get(Integer.toString(id)),
								upperLimitsMap.get(Integer.toString(id)), scoredRes);
					}
				}
			}
		}
	}

	/**
	 * Replaces the model map for the key's mining type and loads each listed target from
	 * "<target>.xml". A model that fails to parse is skipped without being recorded in
	 * targetsFailed, so its target gets no ARIMA or mining forecast.
	 */
	private boolean createNewModelMgr(String keyName) {
		boolean ret = true;
		if (conParser.isMiningModel()) {
			this.miningModelMgr = null;
			miningModelMgr = new HashMap<String, TSMiningModel>();
			List<String> targetList = keyTargetsInfo.get(keyName);
			for (String targetName : targetList) {
				InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
				try {
					TSMiningModel miningScoreModel = new TSMiningModel(inputStream, scoreSettings,
							targetName);
					miningModelMgr.put(targetName, miningScoreModel);
				} catch (ACException e) {
				}
			}
		} else {
			this.modelMgr = null;
			modelMgr = new HashMap<String, AMScoreModel>();
			List<String> targetList = keyTargetsInfo.get(keyName);
			for (String targetName : targetList) {
				InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
				try {
					AMScoreModel amScoreModel = new AMScoreModel(inputStream, scoreSettings,
							targetName, true);
					modelMgr.put(targetName, amScoreModel);
				} catch (ACException e) {
				}
			}
		}

		return ret;
	}

	/**
	 * Processes the buffered record, then reads on while records share its key name. The first
	 * record of another key is buffered for the next call; running out of input leaves the buffer
	 * null, which ends the traversal. A key whose records are not contiguous is handled as
	 * separate groups.
	 */
	private void getDataFromNewKey() {
		dataMgr = new HashMap<>();
		String curKeyName = curPredictorsData.getKeyName();
		List<TimeSeriesData> tsDataList = curPredictorsData.getPredictorsData();
		for (TimeSeriesData tsData : tsDataList) {
			processData(tsData);
		}
		curPredictorsData = null;
		while (curReducerInputIter.hasNext()) {
			SelectedData predictorsData = ACSerializationUtils.readObject(SelectedData.class,
					curReducerInputIter.next());
			if (!curKeyName.equals(predictorsData.getKeyName())) {
				curPredictorsData = predictorsData;
				break;
			}
			tsDataList = predictorsData.getPredictorsData();
			for (TimeSeriesData tsData : tsDataList) {
				processData(tsData);
			}
		}
	}

	/**
	 * Handles one series by its data type: raw input is echoed into scoredRes, a target name is
	 * forecast at once from its own model, and anything else is stored in dataMgr under its field
	 * name, replacing an earlier series of that name.
	 */
	private void processData(TimeSeriesData tsData) {
		if (tsData.getDataType().equals(TimeSeriesData.DataType.RawInputData)) {
			OutRecordChannelFactory.putInputData2(settings, outputVarList, updatedVarList,
					tsData.getFieldID(), tsData.toArray(), scoredRes);
		} else if (tsData.getDataType().equals(TimeSeriesData.DataType.TargetName)) {
			String targetName = tsData.getFieldID().toString();
			// Each target is forecast once over the forecaster's life, even if named again under
			// another key.
			if (scoredTargetList.contains(targetName)) {
				return;
			}
			scoredTargetList.add(targetName);
			FieldID fieldID = new FieldID(targetName);
			if (esTargetList.contains(targetName)) {
				InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
				try {
					ESScoreModel scoreModel = new ESScoreModel(inputStream, scoreSettings);
					double[] forecastedVals = scoreModel.forecasts(settings.getForecastSpan(),
							settings.isForecastInterval(), null);
					double[] lowerLimits = null;
					double[] upperLimits = null;
					if (this.settings.isForecastInterval()) {
						lowerLimits = scoreModel.getConfidenceLowerLimits();
						upperLimits = scoreModel.getConfidenceUpperLimits();
					}
					OutRecordChannelFactory.putScoredResult(settings, outputVarList,
							builtModelVarList, fieldID, forecastedVals, lowerLimits, upperLimits,
							scoredRes);
					targetsSuc.add(fieldID);
					key = targetName;
				} catch (ACException e) {
					double[] missingArray = getMissingArray(settings.getForecastSpan());
					OutRecordChannelFactory.putScoredResult(settings, outputVarList,
							builtModelVarList, fieldID, missingArray, missingArray, missingArray,
							scoredRes);
					targetsFailed.add(fieldID);
					messages.add(e.getLocMsg());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				InputStream inputStream = tsCon.getEntry(targetName + ".xml").getData();
				try {
					double[] lowerLimits = null;
					double[] upperLimits = null;
					TSSeriesArray predictorFutures = new TSSeriesArray();
					// The two-argument model with empty futures forecasts the span without
					// predictor data.
					AMScoreModel amScoreModel = new AMScoreModel(inputStream, scoreSettings);
					double[] forecastedVals = amScoreModel.forecast(predictorFutures,
							settings.getForecastSpan(), this.settings.isForecastInterval());
					if (this.settings.isForecastInterval()) {
						lowerLimits = amScoreModel.getConfidenceLowerLimits();
						upperLimits = amScoreModel.getConfidenceUpperLimits();
					}
					OutRecordChannelFactory.putScoredResult(settings, outputVarList,
							builtModelVarList, fieldID, forecastedVals, lowerLimits,
							upperLimits, scoredRes);
					targetsSuc.add(fieldID);
					key = targetName;
				} catch (ACException e) {
					double[] missingArray = getMissingArray(settings.getForecastSpan());
					OutRecordChannelFactory.putScoredResult(settings, outputVarList,
							builtModelVarList, fieldID, missingArray, missingArray, missingArray,
							scoredRes);
					targetsFailed.add(fieldID);
					messages.add(e.getLocMsg());
				}
			}
		} else {
			dataMgr.put(tsData.getFieldID().toString(), tsData.toArray());
		}
	}

	private boolean hasDataFromNewKey() {
		boolean ret = false;
		ret = (curPredictorsData != null);
		return ret;
	}

	/**
	 * Returns len missing values; len 0 gives an empty array, and a negative len throws
	 * NegativeArraySizeException.
	 */
	private double[] getMissingArray(int len) {
		double[] missingArray = new double[len];
		Arrays.fill(missingArray, 0, len, MissingValue.getMissing());
		return missingArray;
	}
}
