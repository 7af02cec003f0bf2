package com.qualara.ac.tsc.score.output;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
import com.qualara.ac.tsc.score.mapreduce.PredictorDataSelectMapper;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.ac.tsc.score.mapreduce.TSForecast;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>OutRecordChannelFactory</code> class creates output record channel
 * of map or reduce tasks.
 */
public class OutRecordChannelFactory {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Creates output record channel of map task when model list length is
	 * larger than zero, otherwise return the predictor data.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param inputDataVarList
	 *            Variable list for input data model
	 * @param instruction
	 *            Instruction of the map task
	 * @param inputRecordChannel
	 *            Input record channel of map task
	 * @param tsCon
	 *            ReadableContainer to operate with time series data should be
	 *            forecasted in this map task.
	 * @param builtModelVarList
	 *            Variable list for built model data model
	 * @param conParser
	 *            ContainerParser used to read model specification records from
	 *            the input container{@link ReadableContainer}
	 * @return the scored output result channel of the TSC
	 */
	public static Traversable<? extends RecordChannel> createTaskMapOutChannle(
			TSScoreSettings settings, VarList inputDataVarList,
			MapInstruction instruction, RecordChannel inputRecordChannel,
			ReadableContainer tsCon, VarList builtModelVarList,
			ContainerParser conParser) {

		// output values, and key for generate record channel of this map task
		Map<FieldID, double[]> scoredRes = null;
		ACLocMessages messages = new ACLocMessages();
		ACCodes codes = new ACCodes();
		Set<FieldID> targetsSuc = new HashSet<FieldID>();
		Set<FieldID> targetsFailed = new HashSet<FieldID>();
		String key = null;

		// This one output var list sizes the stored series and also defines the returned channel's
		// data model, so the two agree.
		VarList outputVarList = ScoreUtils.createOutputVarList(settings,
				builtModelVarList, inputDataVarList, true);

		// With no map entries there is nothing to forecast. The task then passes input series
		// through to the output instead of running TSForecast.
		if (instruction.getEntryList().size() > 0) {
			// if map instruction is not empty, i.e there are some models need
			// to be forecasted
			TSForecast forecastMapper = new TSForecast(settings, tsCon,
					conParser, builtModelVarList, inputRecordChannel,
					inputDataVarList, instruction);
			// doForecast() runs exactly once, and the results are read only after it.
			forecastMapper.doForecast();
			scoredRes = forecastMapper.getForecastVal();
		} else {
			/** no models need to be forecasted for this map task, create the
			 * output channel for predictor series
			 */
			scoredRes = new HashMap<FieldID, double[]>();
			// The key is set only on this pass-through path. When models were forecast it stays
			// null in the status and message channels.
			key = "inputData";
			// With input output enabled, every series is passed through against the updated var
			// list. Otherwise only series in the target list are passed through, resolved against
			// the built model var list.
			if (settings.isOutputInputData()) {
				// get serial input data, involve case merging
				VarList updatedVarList = ScoreUtils.updateDataModel(settings,
						builtModelVarList, inputDataVarList);
				// The same updatedVarList is given to the iterator and to putInputData2, so each
				// record's FieldID is resolved against the list that produced it.
				FieldRecordIterator iter = new FieldRecordIterator(
						inputDataVarList, updatedVarList, inputRecordChannel
								.getRecordIterator(), settings
								.getDimMetricFieldIndex(), settings
								.getValuesFieldIndex(), settings.isDataEncoded());
				while (iter.hasNext()) {
					FieldRecord record = iter.next();
					FieldID fieldID = record.getFieldID();
					double[] inputData = record.getSeriesData();
					putInputData2(settings, outputVarList, updatedVarList,
							fieldID, inputData, scoredRes);
				}
			} else {
				FieldRecordIterator iter = new FieldRecordIterator(
						inputDataVarList, builtModelVarList, inputRecordChannel
								.getRecordIterator(), settings
								.getDimMetricFieldIndex(), settings
								.getValuesFieldIndex(), settings.isDataEncoded());
				// log series key which need to output, and actually has data
				List<FieldID> targetList = settings.getTargetList();
				while (iter.hasNext()) {
					FieldRecord record = iter.next();
					FieldID fieldID = record.getFieldID();
					// Matching relies on FieldID equality, and List.contains scans the target list
					// once per record.
					if (targetList.contains(fieldID)) {
						double[] inputData = record.getSeriesData();
						putInputData2(settings, outputVarList,
								builtModelVarList, fieldID, inputData, scoredRes);
					}
				}
			}
		}
		// generate RecordChannels
		if (!targetsSuc.isEmpty()) {
			// Status code 0 carries succeeded targets and code 1 failed ones. An empty set adds no
			// entry.
			codes.add(0, targetsSuc.toArray());
		}
		if (!targetsFailed.isEmpty()) {
			codes.add(1, targetsFailed.toArray());
		}

		RecordChannel statusChannel = RecordChannelHelper
				.generateCustomRecordChannel("statusRecordChannel", key, codes);
		RecordChannel msgChannel = RecordChannelHelper
				.generateCustomRecordChannel("messagesRecordChannel", key,
						messages);
		// The channels are returned in this order: scored series, status, messages.
		return AFUtils.toTraversable(new RecordChannel[] {
				createRecordChannel(settings, scoredRes, outputVarList),
				statusChannel, msgChannel });
	}

	/**
	 * Saves results of forecasted values and confidence intervals for and from
	 * a specific time series and model to output data in the passed variables
	 * list and corresponding results map.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param outputDataVarList
	 *            Output data variable list to which the <code>orgVals</code>
	 *            must be written.
	 * @param builtModelVarList
	 *            Variable list for the built model data model.
	 * @param fieldID
	 *            Field identifier for target time series field
	 * @param modelID
	 *            Identifier of model for the prediction
	 * @param forecastedVals
	 *            The forecasted values for the predicted time series field to
	 *            record
	 * @param lowerLimits
	 *            Lower confidence interval limit for the predicted time series
	 *            field to record
	 * @param upperLimits
	 *            Upper confidence interval limit for the predicted time series
	 *            field to record
	 * @param scoredRes
	 *            Map used to output scored result
	 */
	public static void putScoredResult(TSScoreSettings settings,
			VarList outputDataVarList, VarList builtModelVarList,
			FieldID fieldID, int modelID, double[] forecastedVals,
			double[] lowerLimits, double[] upperLimits,
			Map<FieldID, double[]> scoredRes) {

		// Builds the predicted, LCI and UCI output keys with the model id as a prefix. Model 3
		// gives "3_predicted", "3_LCI" and "3_UCI", so several models for one series get distinct
		// keys. The actual array placement is then handled by the private overload.
		FieldID predOutputFieldID = null;
		FieldID lowerCLFieldID = null;
		FieldID upperCLFieldID = null;
		int[] dimMetricValue = fieldID.getDimMetricValue();
		int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();

		// The predicted key is built only when forecasting is requested. Otherwise it stays null,
		// which matches the helper skipping that entry.
		if (settings.isForecast()) {
			int[] predoutputIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			/** replace the value metric field value to the respected encoded
			 * value for predicted series output length 1
			 */
			predoutputIndex[settings.getDimMetricFieldIndex().length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							modelID + "_" + "predicted");
			// Only the last entry of the index, the metric position of dimMetricFieldIndex, is
			// re-encoded. The dimension entries stay equal to the source series, so the predicted
			// series differs from it only by metric value.
			predOutputFieldID = new FieldID(predoutputIndex);
		}

		if (settings.isForecastInterval()) {
			int[] lowerCLIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			// clone here for next new FieldID create
			int[] upperCLIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			// Calculate encoded values for lower and upper confidence intervals
			lowerCLIndex[dimMetricFieldIndex.length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							modelID + "_" + "LCI");
			// LCI and UCI share the dimension entries and differ only in the encoded metric name.
			upperCLIndex[dimMetricFieldIndex.length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							modelID + "_" + "UCI");

			lowerCLFieldID = new FieldID(lowerCLIndex);
			upperCLFieldID = new FieldID(upperCLIndex);
		}

		putScoredResult(settings, outputDataVarList, builtModelVarList,
				predOutputFieldID, lowerCLFieldID, upperCLFieldID,
				forecastedVals, lowerLimits, upperLimits, scoredRes);
	}

	/**
	 * Saves results of forecasted values and confidence intervals for and from
	 * a specific time series to output data in the passed variables list and
	 * corresponding results map.
	 * 
	 * Predicted series value metric field sign is "predicted", the sign for
	 * lower limit is "LCI", the sign for upper limit is "UCI".
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param outputDataVarList
	 *            Output data variable list to which the <code>orgVals</code>
	 *            must be written.
	 * @param builtModelVarList
	 *            Variable list for the built model data model.
	 * @param fieldID
	 *            Field identifier for target time series field
	 * @param forecastedVals
	 *            The forecasted values for the predicted time series field to
	 *            record
	 * @param lowerLimits
	 *            Lower confidence interval limit for the predicted time series
	 *            field to record
	 * @param upperLimits
	 *            Upper confidence interval limit for the predicted time series
	 *            field to record
	 * @param scoredRes
	 *            Map used to output scored result
	 */
	public static void putScoredResult(TSScoreSettings settings,
			VarList outputDataVarList, VarList builtModelVarList,
			FieldID fieldID, double[] forecastedVals, double[] lowerLimits,
			double[] upperLimits, Map<FieldID, double[]> scoredRes) {

		// This overload uses the plain names "predicted", "LCI" and "UCI" with no model prefix.
		// Two models scored for the same series through it would put to the same keys, and the
		// later put replaces the earlier one.
		FieldID predOutputFieldID = null;
		FieldID lowerCLFieldID = null;
		FieldID upperCLFieldID = null;
		int[] dimMetricValue = fieldID.getDimMetricValue();
		int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();

		if (settings.isForecast()) {
			int[] predoutputIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			/** replace the value metric field value to the respected encoded
			 * value for predicted series output length 1
			 */
			predoutputIndex[settings.getDimMetricFieldIndex().length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							"predicted");
			predOutputFieldID = new FieldID(predoutputIndex);
		}

		if (settings.isForecastInterval()) {
			int[] lowerCLIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			// clone here for next new FieldID create
			int[] upperCLIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			// Calculate encoded values for lower and upper confidence intervals
			lowerCLIndex[dimMetricFieldIndex.length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							"LCI");
			upperCLIndex[dimMetricFieldIndex.length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							"UCI");

			lowerCLFieldID = new FieldID(lowerCLIndex);
			upperCLFieldID = new FieldID(upperCLIndex);
		}
		putScoredResult(settings, outputDataVarList, builtModelVarList,
				predOutputFieldID, lowerCLFieldID, upperCLFieldID,
				forecastedVals, lowerLimits, upperLimits, scoredRes);
	}

	/**
	 * Helper method to write forecasted and confidence interval data with respective field
	 * keys (see {@code predOutputFieldID}, {@code upperCLFieldID},
	 * {@code lowerCLFieldID}) into the passed {@code scoredRes} map
	 * while making sure that the forecasted values will be in the correct
	 * forecast horizon, set off by the particulars given in particular
	 * {@link TSScoreSettings}<code>settings</code> settings.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param outputDataVarList
	 *            Output data variable list
	 * @param builtModelVarList
	 *            Model data variable list
	 * @param predOutputFieldID
	 *            Field key for the forecasted values for which the given data
	 *            array <code>forecastedVals</code> will be written to the
	 *            output map <code>scoredRes</code>
	 * @param lowerCLFieldID
	 *            Field key for the lower confidence interval values for which
	 *            the given data array <code>lowerLimits</code> will be written
	 *            to the output map <code>scoredRes</code>
	 * @param upperCLFieldID
	 *            Field key for the upper confidence interval values for which
	 *            the given data array <code>upperLimits</code> will be written
	 *            to the output map <code>scoredRes</code>
	 * @param forecastedVals
	 *            The forecasted values for the predicted time series field to
	 *            record
	 * @param lowerLimits
	 *            Lower confidence interval limit for the predicted time series
	 *            field to record
	 * @param upperLimits
	 *            Upper confidence interval limit for the predicted time series
	 *            field to record
	 * @param scoredRes
	 *            Map used to output scored results
	 */
	private static void putScoredResult(TSScoreSettings settings,
			VarList outputDataVarList, VarList builtModelVarList,
			FieldID predOutputFieldID, FieldID lowerCLFieldID,
			FieldID upperCLFieldID, double[] forecastedVals,
			double[] lowerLimits, double[] upperLimits,
			Map<FieldID, double[]> scoredRes) {

		// Places forecast and interval arrays into output arrays of the output series length.
		// Forecast slot i goes to output slot firstPredictIndex + i, and uncovered slots are set
		// to missing. Each map entry is put only when its flag is set, so a null key from the
		// callers is never put.
		double[] newForecastedlVals;
		double[] newLowerLimits;
		double[] newUpperLimits;
		int firstPredictIndex = settings.getTsIndex() + 1;
		int inputDataLen = settings.getNumOfTimePoints();
		// When no forecast is required the span counts as 0. Even then, the window checks below
		// still run.
		int forecastSpan = settings.isForecastRequired() ? settings
				.getForecastSpan() : 0;
		// The output length comes from the element count of the output value variable, not from
		// any input array. Every copy below must fit inside newDataLen.
		int newDataLen = TSUtils.getListVariableElementCount(outputDataVarList,
				settings.getValuesFieldIndex());

		if (settings.isForecast()) {
			// forecast signature
			newForecastedlVals = new double[newDataLen];
			// The output window starts at firstPredictIndex = tsIndex + 1. A negative value means
			// the forecasts start before the first output slot, so the first -firstPredictIndex
			// forecasts are skipped. For example, tsIndex = -3 gives firstPredictIndex = -2; with
			// forecastSpan 5, forecastedVals[2..4] land in slots 0..2.
			if (firstPredictIndex < 0) {
				// The whole forecast span ends before slot 0, so no forecast falls inside the
				// window and every slot is set to missing. With forecastSpan 0 (forecast not
				// required), any negative firstPredictIndex ends up here.
				if (forecastSpan + firstPredictIndex < 0) {
					Arrays.fill(newForecastedlVals, 0, newDataLen,
							MissingValue.getMissing());
				} else if (forecastSpan + firstPredictIndex <= inputDataLen) {
					// Copies the forecastSpan + firstPredictIndex forecasts that remain after the
					// skipped ones into the front of the output. The slots after them are then set
					// to missing.
					System.arraycopy(forecastedVals, -firstPredictIndex,
							newForecastedlVals, 0, forecastSpan
									+ firstPredictIndex);
					Arrays.fill(newForecastedlVals, forecastSpan
							+ firstPredictIndex, newDataLen,
							MissingValue.getMissing());
				} else {
					// The remaining forecasts outrun the input length, so the window is filled
					// completely from the forecasts. This needs forecastedVals.length >=
					// newDataLen - firstPredictIndex.
					System.arraycopy(forecastedVals, -firstPredictIndex,
							newForecastedlVals, 0, newDataLen);
				}
			} else {
				// The strict comparison matters. When firstPredictIndex + forecastSpan equals
				// inputDataLen, control takes the else branch, which writes nothing after the
				// copied forecasts.
				if (firstPredictIndex + forecastSpan < inputDataLen) {
					Arrays.fill(newForecastedlVals, 0, firstPredictIndex,
							MissingValue.getMissing());
					// The copy length is forecastedVals.length, but the fill on the next step
					// starts at firstPredictIndex + forecastSpan. So only the first forecastSpan
					// forecasts survive. For example, tsIndex 4, span 3 and length 12 give missing
					// in 0..4, forecasts in 5..7 and missing in 8..11.
					System.arraycopy(forecastedVals, 0, newForecastedlVals,
							firstPredictIndex, forecastedVals.length);
					Arrays.fill(newForecastedlVals, firstPredictIndex
							+ forecastSpan, newDataLen,
							MissingValue.getMissing());
				} else {
					// Nothing is written after the forecasts here. Slots beyond firstPredictIndex
					// + forecastedVals.length keep Java's default 0.0, and the copy needs
					// newDataLen >= firstPredictIndex + forecastedVals.length.
					Arrays.fill(newForecastedlVals, 0, firstPredictIndex,
							MissingValue.getMissing());
					System.arraycopy(forecastedVals, 0, newForecastedlVals,
							firstPredictIndex, forecastedVals.length);
				}
			}

			scoredRes.put(predOutputFieldID, newForecastedlVals);
		}

		if (settings.isForecastInterval()) {
			newLowerLimits = new double[newDataLen];
			newUpperLimits = new double[newDataLen];

			// The windowing is the same as for the forecast values, applied to both bounds. A
			// firstPredictIndex of exactly 0 takes this shifted-copy path and copies from offset
			// 0.
			if (firstPredictIndex <= 0) {
				if (forecastSpan + firstPredictIndex < 0) {
					Arrays.fill(newLowerLimits, 0, newDataLen,
							MissingValue.getMissing());
					Arrays.fill(newUpperLimits, 0, newDataLen,
							MissingValue.getMissing());
				} else if (forecastSpan + firstPredictIndex <= inputDataLen) {
					System.arraycopy(lowerLimits, -firstPredictIndex,
							newLowerLimits, 0, forecastSpan + firstPredictIndex);
					System.arraycopy(upperLimits, -firstPredictIndex,
							newUpperLimits, 0, forecastSpan + firstPredictIndex);
					Arrays.fill(newLowerLimits, forecastSpan + firstPredictIndex,
							newDataLen, MissingValue.getMissing());
					Arrays.fill(newUpperLimits, forecastSpan + firstPredictIndex,
							newDataLen, MissingValue.getMissing());
				} else {
					System.arraycopy(lowerLimits, -firstPredictIndex,
							newLowerLimits, 0, newDataLen);
					System.arraycopy(upperLimits, -firstPredictIndex,
							newUpperLimits, 0, newDataLen);
				}
			} else {
				if (firstPredictIndex + forecastSpan < inputDataLen) {
					Arrays.fill(newLowerLimits, 0, firstPredictIndex,
							MissingValue.getMissing());
					// The fill that follows trims anything copied past firstPredictIndex +
					// forecastSpan back to missing.
					System.arraycopy(lowerLimits, 0, newLowerLimits,
							firstPredictIndex, lowerLimits.length);
					Arrays.fill(newLowerLimits, firstPredictIndex + forecastSpan,
							newDataLen, MissingValue.getMissing());
					Arrays.fill(newUpperLimits, 0, firstPredictIndex,
							MissingValue.getMissing());
					System.arraycopy(upperLimits, 0, newUpperLimits,
							firstPredictIndex, lowerLimits.length);
					Arrays.fill(newUpperLimits, firstPredictIndex + forecastSpan,
							newDataLen, MissingValue.getMissing());
				} else {
					Arrays.fill(newLowerLimits, 0, firstPredictIndex,
							MissingValue.getMissing());
					System.arraycopy(lowerLimits, 0, newLowerLimits,
							firstPredictIndex, forecastedVals.length);
					Arrays.fill(newUpperLimits, 0, firstPredictIndex,
							MissingValue.getMissing());
					System.arraycopy(upperLimits, 0, newUpperLimits,
							firstPredictIndex, forecastedVals.length);
				}
			}
			scoredRes.put(lowerCLFieldID, newLowerLimits);
			scoredRes.put(upperCLFieldID, newUpperLimits);
		}
	}

	/**
	 * Saves results of time series and forecasted, and fitted values and
	 * confidence intervals to output data in the passed variables list and
	 * corresponding results map, with noting the particulars of the settings.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param builtModelVarList
	 *            Variable list for the built model data model
	 * @param fieldID
	 *            Field identifier for target time series field
	 * @param orgVals
	 *            Array of time series values of the history.
	 * @param forecastedVals
	 *            Array of forecasted time series values
	 * @param lowerLimits
	 *            Array of forecasted values lower confidence interval boundary
	 * @param upperLimits
	 *            Array of forecasted values upper confidence interval boundary
	 * @param fittedVals
	 *            Array of fitted time series values
	 * @param fittedLowerLimits
	 *            Array of fitted values lower confidence interval boundary
	 * @param fittedUpperLimits
	 *            Array of fitted values upper confidence interval boundary
	 * @param residual
	 *            Array of fitted residual values
	 * @param predNoise
	 *            Array of predicted noise values
	 * @param variance
	 *            Array of variance values
	 * @param futureTF
	 *            Array of future tranfer function component values
	 * @param scoredRes
	 *            The results output map
	 */
	public static void putScoredResult(TSScoreSettings settings,
			VarList builtModelVarList, FieldID fieldID, double[] orgVals,
			double[] forecastedVals, double[] lowerLimits, double[] upperLimits,
			double[] fittedVals, double[] fittedLowerLimits,
			double[] fittedUpperLimits, double[] residual, double[] predNoise,
			double[] variance, double[] futureTF,
			Map<FieldID, double[]> scoredRes) {
		// modelID -1 means no model prefix, because prefixes are added only for modelID >= 0.
		// Model 0 therefore still gets "0_predicted".
		putScoredResult(settings, builtModelVarList, fieldID, -1, orgVals,
				forecastedVals, lowerLimits, upperLimits, fittedVals,
				fittedLowerLimits, fittedUpperLimits, residual, predNoise,
				variance, futureTF, scoredRes);
	}

	/**
	 * Saves results of time series and forecasted, and fitted values and
	 * confidence intervals to output data in the passed variables list and
	 * corresponding results map, with noting the particulars of the settings.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param builtModelVarList
	 *            Variable list for the built model data model
	 * @param fieldID
	 *            Field identifier for target time series field
	 * @param modelID
	 *            Identifier for the model providing the prediction results
	 * @param orgVals
	 *            Array of time series values of the history.
	 * @param forecastedVals
	 *            Array of forecasted time series values
	 * @param lowerLimits
	 *            Array of forecasted values lower confidence interval boundary
	 * @param upperLimits
	 *            Array of forecasted values upper confidence interval boundary
	 * @param fittedVals
	 *            Array of fitted time series values
	 * @param fittedLowerLimits
	 *            Array of fitted values lower confidence interval boundary
	 * @param fittedUpperLimits
	 *            Array of fitted values upper confidence interval boundary
	 * @param residual
	 *            Array of fitted residual values
	 * @param predNoise
	 *            Array of predicted noise values
	 * @param variance
	 *            Array of variance values
	 * @param futureTF
	 *            Array of future transfer function component values
	 * @param scoredRes
	 *            The results output map
	 */
	public static void putScoredResult(TSScoreSettings settings,
			VarList builtModelVarList, FieldID fieldID, int modelID,
			double[] orgVals, double[] forecastedVals, double[] lowerLimits,
			double[] upperLimits, double[] fittedVals,
			double[] fittedLowerLimits, double[] fittedUpperLimits,
			double[] residual, double[] predNoise, double[] variance,
			double[] futureTF, Map<FieldID, double[]> scoredRes) {
		// Writes every requested output for one series. Each array has length numOfTimePoints +
		// forecastSpan: the first part holds history or fitted values, the tail holds forecasts.
		// For example, 10 time points and span 4 give arrays of length 14, with the fit in 0..9
		// and the forecast in 10..13.
		FieldID outputFieldID;
		int[] dimMetricValue = fieldID.getDimMetricValue();
		int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();

		VarList outputDataVarList = ScoreUtils.createOutputVarList(settings,
				builtModelVarList);

		int forecastSpan = settings.isForecastRequired() ? settings
				.getForecastSpan() : 0;

		// output original value series, padded with missing values over the
		// forecast span
		if (settings.isOutUsedData() && (orgVals != null)) {
			int[] orgOutputIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList,
					dimMetricFieldIndex, dimMetricValue);
			outputFieldID = new FieldID(orgOutputIndex);
			// This length follows orgVals.length, not numOfTimePoints. Eight original values with
			// span 4 give 12 slots, and the last 4 are set to missing.
			double[] newOriginalVal = ArrayUtils.newArray(orgVals.length
					+ forecastSpan, Double.NaN);
			System.arraycopy(orgVals, 0, newOriginalVal, 0,
					orgVals.length);
			for (int i = orgVals.length; i < orgVals.length + forecastSpan; i++) {
				newOriginalVal[i] = MissingValue.getMissing();
			}
			scoredRes.put(outputFieldID, newOriginalVal);
		}

		double[] newForecastedlVals;
		// The predicted series is written if either fitting or forecasting is requested. Both
		// parts share one array and one key.
		if (settings.isForecast() || settings.isFit()) {
			// forecast signature
			int[] predoutputIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			// modelID -1 from the overload without a model id leaves the name unprefixed. Model 2
			// yields "2_predicted".
			String paraName = "predicted";
			if (modelID >= 0) {
				paraName = modelID + "_" + paraName;
			}
			predoutputIndex[settings.getDimMetricFieldIndex().length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							paraName);
			FieldID predOutputFieldID = new FieldID(predoutputIndex);

			int orgLen = settings.getNumOfTimePoints();
			newForecastedlVals = ArrayUtils.newArray(orgLen + forecastSpan,
					Double.NaN);

			// fitted values
			if (settings.isFit()) {
				// fittedVals must hold at least numOfTimePoints values.
				System.arraycopy(fittedVals, 0, newForecastedlVals, 0, settings
						.getNumOfTimePoints());
			} else {
				Arrays.fill(newForecastedlVals, 0, settings.getNumOfTimePoints(),
						MissingValue.getMissing());
			}

			// forecasted values
			if (settings.isForecast()) {
				// When only fitting is requested, this copy is skipped and the tail slots keep the
				// initial fill from newArray. forecastedVals must hold at least forecastSpan
				// values.
				System.arraycopy(forecastedVals, 0, newForecastedlVals, orgLen,
						forecastSpan);
			}

			scoredRes.put(predOutputFieldID, newForecastedlVals);
		}

		double[] newLowerLimits;
		double[] newUpperLimits;
		// Runs for either interval flag. The fitted part is set to missing without a fit interval,
		// and the forecast tail keeps the initial fill without a forecast interval.
		if (settings.isForecastInterval() || settings.isFitInterval()) {
			int[] lowerCLIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);
			// clone here for next new FieldID create
			int[] upperCLIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			String paraName = "LCI";
			if (modelID >= 0) {
				paraName = modelID + "_" + paraName;
			}
			// Calculate encoded values for lower confidence interval
			lowerCLIndex[dimMetricFieldIndex.length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							paraName);

			paraName = "UCI";
			if (modelID >= 0) {
				paraName = modelID + "_" + paraName;
			}

			// Calculate encoded values for upper confidence interval
			upperCLIndex[dimMetricFieldIndex.length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							paraName);

			FieldID lowerCLFieldID = new FieldID(lowerCLIndex);
			FieldID upperCLFieldID = new FieldID(upperCLIndex);

			int orgLen = settings.getNumOfTimePoints();
			newLowerLimits = ArrayUtils.newArray(orgLen + forecastSpan,
					Double.NaN);
			newUpperLimits = ArrayUtils.newArray(orgLen + forecastSpan,
					Double.NaN);

			if (settings.isFitInterval()) {
				System.arraycopy(fittedLowerLimits, 0, newLowerLimits, 0,
						settings.getNumOfTimePoints());
				System.arraycopy(fittedUpperLimits, 0, newUpperLimits, 0,
						settings.getNumOfTimePoints());
			} else {
				Arrays.fill(newLowerLimits, 0, settings.getNumOfTimePoints(),
						MissingValue.getMissing());
				Arrays.fill(newUpperLimits, 0, settings.getNumOfTimePoints(),
						MissingValue.getMissing());
			}
			if (settings.isForecastInterval()) {
				// lowerLimits and upperLimits must each hold at least forecastSpan values.
				System.arraycopy(lowerLimits, 0, newLowerLimits, orgLen,
						forecastSpan);
				System.arraycopy(upperLimits, 0, newUpperLimits, orgLen,
						forecastSpan);
			}

			scoredRes.put(lowerCLFieldID, newLowerLimits);
			scoredRes.put(upperCLFieldID, newUpperLimits);
		}

		double[] newResidualVals;
		if (settings.isFitResidual()) {
			// residual signature
			int[] residoutputIndex = ScoreUtils.createOutputFieldIndex(
					builtModelVarList, outputDataVarList, dimMetricFieldIndex,
					dimMetricValue);

			// Calculate encoded values for residual value
			String paraName = "residual";
			if (modelID >= 0) {
				paraName = modelID + "_" + paraName;
			}
			residoutputIndex[settings.getDimMetricFieldIndex().length - 1] = ScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							paraName);
			FieldID residOutputFieldID = new FieldID(residoutputIndex);

			int orgLen = settings.getNumOfTimePoints();
			newResidualVals = ArrayUtils.newArray(orgLen + forecastSpan,
					Double.NaN);
			// residual must hold at least numOfTimePoints values. The forecast tail is set to
			// missing below.
			System
					.arraycopy(residual, 0, newResidualVals, 0, settings
							.getNumOfTimePoints());
			if (forecastSpan > 0) {
				Arrays.fill(newResidualVals, orgLen, orgLen + forecastSpan,
						MissingValue.getMissing());
			}

			scoredRes.put(residOutputFieldID, newResidualVals);
		}

		if (settings.isOutputOthers()) {
			// predicted noise
			if (null != predNoise && predNoise.length > 0) {
				int[] outputIndex = ScoreUtils.createOutputFieldIndex(
						builtModelVarList, outputDataVarList,
						dimMetricFieldIndex, dimMetricValue);

				// Calculate encoded values for predicted noise
				String paraName = "noise";
				if (modelID >= 0) {
					paraName = modelID + "_" + paraName;
				}
				outputIndex[settings.getDimMetricFieldIndex().length - 1] = ScoreUtils
						.getNewMetricEncodedValue(builtModelVarList,
								outputDataVarList,
								dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
								dimMetricValue[dimMetricFieldIndex.length - 1],
								paraName);
				outputFieldID = new FieldID(outputIndex);

				int orgLen = settings.getNumOfTimePoints();
				newResidualVals = ArrayUtils.newArray(orgLen + forecastSpan,
						Double.NaN);
				// Only the forecast part is written. Slots 0..orgLen-1 keep the initial fill from
				// newArray, and predNoise must hold at least forecastSpan values.
				System.arraycopy(predNoise, 0, newResidualVals, orgLen,
						forecastSpan);

				scoredRes.put(outputFieldID, newResidualVals);
			}

			// variance
			if (null != variance && variance.length > 0) {
				int[] outputIndex = ScoreUtils.createOutputFieldIndex(
						builtModelVarList, outputDataVarList,
						dimMetricFieldIndex, dimMetricValue);

				// Calculate encoded values for variance
				String paraName = "variance";
				if (modelID >= 0) {
					paraName = modelID + "_" + paraName;
				}
				outputIndex[settings.getDimMetricFieldIndex().length - 1] = ScoreUtils
						.getNewMetricEncodedValue(builtModelVarList,
								outputDataVarList,
								dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
								dimMetricValue[dimMetricFieldIndex.length - 1],
								paraName);
				outputFieldID = new FieldID(outputIndex);

				int orgLen = settings.getNumOfTimePoints();
				newResidualVals = ArrayUtils.newArray(orgLen + forecastSpan,
						Double.NaN);
				// Placed exactly like the noise series: the forecast part is written from index
				// orgLen and the history part keeps the initial fill.
				System.arraycopy(variance, 0, newResidualVals, orgLen,
						forecastSpan);

				scoredRes.put(outputFieldID, newResidualVals);
			}

			// futureTF
			if (null != futureTF && futureTF.length > 0) {
				int[] outputIndex = ScoreUtils.createOutputFieldIndex(
						builtModelVarList, outputDataVarList,
						dimMetricFieldIndex, dimMetricValue);

				// Calculate encoded values for future transfer function
				String paraName = "TF";
				if (modelID >= 0) {
					paraName = modelID + "_" + paraName;
				}
				outputIndex[settings.getDimMetricFieldIndex().length - 1] = ScoreUtils
						.getNewMetricEncodedValue(builtModelVarList,
								outputDataVarList,
								dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
								dimMetricValue[dimMetricFieldIndex.length - 1],
								paraName);
				outputFieldID = new FieldID(outputIndex);

				int orgLen = settings.getNumOfTimePoints();
				newResidualVals = ArrayUtils.newArray(orgLen + forecastSpan,
						Double.NaN);
				// Placed exactly like the noise series. futureTF must hold at least forecastSpan
				// values.
				System.arraycopy(futureTF, 0, newResidualVals, orgLen,
						forecastSpan);

				scoredRes.put(outputFieldID, newResidualVals);
			}
		}
	}

	/**
	 * Saves the given input time series data {@code inputData} as output values
	 * of series signified by the given series {@link FieldID} {@code fieldID}
	 * into the output values map {@code scoredRes}.
	 * <p>
	 * Special properties of settings in respect to dimension/metric linkage,
	 * values field index, and model build time index (TSIndex) are considered
	 * by using the method
	 * {@code putInputData2(int[], int, int, int, VarList, VarList, FieldID, double[], Map)}
	 * .
	 * <p>
	 * The data is expanded to full output value field length regarding the
	 * number of forecasted time points defined by settings forecast span, with
	 * added missing values.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param outputDataVarList
	 *            Output data variable list to which the <code>inputData</code>
	 *            must be written.
	 * @param builtModelVarList
	 *            Variable list for the built model data model
	 * @param fieldID
	 *            Field identifier for target time series field
	 * @param inputData
	 *            Predictor data array to be recorded
	 * @param scoredRes
	 *            the output map to which the <code>inputData</code> must be
	 *            written
	 */
	public static void putInputData2(TSScoreSettings settings,
			VarList outputDataVarList, VarList builtModelVarList,
			FieldID fieldID, double[] inputData, Map<FieldID, double[]> scoredRes) {
		int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
		int valueFieldIndex = settings.getValuesFieldIndex();
		int fistPredictIndex = settings.getTsIndex() + 1;
		// Unlike putInputData, the span is read here without checking isForecastRequired.
		int forecastSpan = settings.getForecastSpan();

		putInputData2(dimMetricFieldIndex, valueFieldIndex, fistPredictIndex,
				forecastSpan, outputDataVarList, builtModelVarList, fieldID,
				inputData, scoredRes);
	}

	/**
	 * Saves the given input time series data {@code inputData} as output values
	 * of series signified by the given series {@link FieldID} {@code fieldID}
	 * into the output values map {@code scoredRes}.
	 * <p>
	 * The field and records produced in this manner are in serial form, based
	 * on the given data model case fields key definition.
	 * 
	 * @param dimMetricFieldIndex
	 *            Field index of dimension/metric field (dimensions and metric
	 *            key values). For input serial data, this are all dimension
	 *            values plus the metric. For data encoded, this is the metric
	 *            value only!
	 * @param valueFieldIndex
	 *            Field index of the value field in the data fields.
	 * @param fistPredictIndex
	 *            Index in output series where the series should start to read
	 *            in the given time series of the <code>inputData</code>
	 *            argument from, respectively be appended behind
	 * @param forecastSpan
	 *            Number of extra values to consider for the length of the
	 *            output series.
	 * @param outputDataVarList
	 *            Output data variable list to which the <code>inputData</code>
	 *            must be written.
	 * @param builtModelVarList
	 *            Variable list for the built model data model
	 * @param fieldID
	 *            Field identifier for target time series field
	 * @param inputData
	 *            Predictor data array to be recorded
	 * @param scoredRes
	 *            the output map to which the <code>inputData</code> must be
	 *            written
	 */
	public static void putInputData2(int[] dimMetricFieldIndex,
			int valueFieldIndex, int fistPredictIndex, int forecastSpan,
			VarList outputDataVarList, VarList builtModelVarList,
			FieldID fieldID, double[] inputData, Map<FieldID, double[]> scoredRes) {
		// Writes the input series under its own output key. The data always starts at slot 0
		// whatever fistPredictIndex is, and inputData.length must not exceed newDataLen.
		int[] dimMetricValue = fieldID.getDimMetricValue();
		int[] orgOutputIndex = null;
		orgOutputIndex = ScoreUtils.createOutputFieldIndex(builtModelVarList,
				outputDataVarList, dimMetricFieldIndex, dimMetricValue);

		FieldID outputFieldID = new FieldID(orgOutputIndex);
		int newDataLen = TSUtils.getListVariableElementCount(outputDataVarList,
				valueFieldIndex);

		double[] newInputlData = new double[newDataLen];

		// In this branch, when forecastSpan + fistPredictIndex <= inputData.length, slots past
		// inputData.length are not filled and keep Java's default 0.0.
		if (fistPredictIndex < 0) {
			if (forecastSpan + fistPredictIndex <= inputData.length) {
				System.arraycopy(inputData, 0, newInputlData, 0,
						inputData.length);
			} else {
				System
						.arraycopy(inputData, 0, newInputlData, 0,
								inputData.length);
				Arrays.fill(newInputlData, inputData.length, newDataLen,
						MissingValue.getMissing());
			}
		} else {
			// When the lengths match, a straight copy fills the whole output. Otherwise the tail
			// after the input is set to missing, for example 10 inputs in 13 slots leave 10..12
			// missing.
			if (newDataLen == inputData.length) {
				System.arraycopy(inputData, 0, newInputlData, 0,
						inputData.length);
			} else {
				System
						.arraycopy(inputData, 0, newInputlData, 0,
								inputData.length);
				Arrays.fill(newInputlData, inputData.length, newDataLen,
						MissingValue.getMissing());
			}
		}
		scoredRes.put(outputFieldID, newInputlData);

	}

	/**
	 * Saves the given input time series data {@code inputData} as output values
	 * of series signified by the given series {@link FieldID} {@code fieldID}
	 * into the output values map {@code scoredRes}.
	 * <p>
	 * The data is extended by missing values over the forecast span.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param builtModelVarList
	 *            Variable list for the built model data model
	 * @param fieldID
	 *            Field identifier for target time series field
	 * @param inputData
	 *            Predictor series data array
	 * @param scoredRes
	 *            Output map for scored results
	 */
	public static void putInputData(TSScoreSettings settings,
			VarList builtModelVarList, FieldID fieldID, double[] inputData,
			Map<FieldID, double[]> scoredRes) {
		int[] dimMetricValue = fieldID.getDimMetricValue();
		int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();

		VarList outputDataVarList = ScoreUtils.createOutputVarList(settings,
				builtModelVarList);
		int[] orgOutputIndex = ScoreUtils.createOutputFieldIndex(
				builtModelVarList, outputDataVarList, dimMetricFieldIndex,
				dimMetricValue);

		FieldID outputFieldID = new FieldID(orgOutputIndex);
		int forecastSpan = settings.isForecastRequired() ? settings
				.getForecastSpan() : 0;

		// The output is the input followed by forecastSpan missing values. Ten inputs with span 3
		// give 13 values, with 10..12 missing.
		double[] newInputlData = new double[inputData.length + forecastSpan];
		System.arraycopy(inputData, 0, newInputlData, 0, inputData.length);

		for (int i = inputData.length; i < (inputData.length + forecastSpan); i++) {
			newInputlData[i] = MissingValue.getMissing();
		}

		scoredRes.put(outputFieldID, newInputlData);
	}

	/**
	 * Saves the given input time series data {@code inputData} as output values
	 * of series signified by the given series {@link FieldID} {@code fieldID}
	 * into the output values map {@code scoredRes}.
	 * <p>
	 * The <code>inputData</code> array is stored as is, without being
	 * extended over the forecast span.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param builtModelVarList
	 *            Variable list for the built model data model
	 * @param fieldID
	 *            Field identifier for target time series field
	 * @param inputData
	 *            Predictor data array to be recorded
	 * @param scoredRes
	 *            Output map for scored results
	 */
	public static void putInputDataWithForecastValue(TSScoreSettings settings,
			VarList builtModelVarList, FieldID fieldID, double[] inputData,
			Map<FieldID, double[]> scoredRes) {
		// The caller's inputData array itself becomes the map value, with no copy and no
		// extension. Later changes the caller makes to that array show up in scoredRes.
		int[] dimMetricValue = fieldID.getDimMetricValue();
		int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();

		VarList outputDataVarList = ScoreUtils.createOutputVarList(settings,
				builtModelVarList);
		int[] orgOutputIndex = ScoreUtils.createOutputFieldIndex(
				builtModelVarList, outputDataVarList, dimMetricFieldIndex,
				dimMetricValue);

		FieldID outputFieldID = new FieldID(orgOutputIndex);

		// directly output into output channel
		scoredRes.put(outputFieldID, inputData);
	}

	/**
	 * Creates created scored series record channel of the TSC no case data are
	 * merged.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param scoredRes
	 *            Scored results from the TSC
	 * @param outputVarList
	 *            Variable list for the output data model
	 * @return RecordChannel of forecasted series record
	 */
	public static RecordChannel createRecordChannel(
			final TSScoreSettings settings,
			final Map<FieldID, double[]> scoredRes,
			final VarList outputVarList) {
		// Each getRecordIterator call builds a new iterator over the same scoredRes map. The map
		// is held by reference, so puts made after the channel is created are visible.
		return new RecordChannel() {

			public String getName() {
				return "scoreRecordChannel";
			}

			public RecordIterator getRecordIterator() {
				return new ScoredSeriesRecordIterator(settings.isDataEncoded(),
						settings.getDimMetricFieldIndex(), settings
								.getValuesFieldIndex(), outputVarList,
						scoredRes);
			}

			// The data model is rebuilt on every call from the settings and outputVarList.
			public DataModel getDataModel() {
				OutDataModelHelper outDMHelper = new OutDataModelHelper();
				outDMHelper.buildOutputDataModel(settings.getValueField(),
						settings.isDataEncoded(), outputVarList);
				return outDMHelper.getOutputDataModel();
			}
		};
	}

	/**
	 * Creates output result channel for the data parallel model map task.
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param inputDataVarList
	 *            Variable list for the input analytic frame data model
	 * @param builtModelVarList
	 *            Variable list for the model data model
	 * @param inputRecordChannel
	 *            Analytic frame input record channel
	 * @param sharedDataChannel
	 *            Channel to make data and settings ready for the TSC run on
	 *            mapper side
	 * @param tsContainer
	 *            ReadableContainer to operate with time series data
	 * @param conParser
	 *            ContainerParser used to read model specification records from
	 *            the input container {@link ReadableContainer}
	 * @return Result channel of the map task
	 */
	public static Traversable<? extends RecordChannel> createDataParallelMapOutChannel(
			TSScoreSettings settings, VarList inputDataVarList,
			VarList builtModelVarList, RecordChannel inputRecordChannel,
			RecordChannel sharedDataChannel, ReadableContainer tsContainer,
			ContainerParser conParser) {

		// data select mapper, conduct data parallel model map task
		PredictorDataSelectMapper mapper = new PredictorDataSelectMapper(
				settings, inputDataVarList, builtModelVarList,
				inputRecordChannel, sharedDataChannel, tsContainer, conParser);

		// The mapper result is taken once, when this method runs. The returned channel only wraps
		// that map.
		final Map<String, ACSerializable> mapResult = mapper.getResult();

		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			public boolean hasNext() {
				return hasNext;
			}

			public RecordChannel next() {
				// hasNext turns false on the first next(), so the traversal yields a single
				// channel. next() itself does not check the flag.
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannel(
						"mapResultsChannel", mapResult);
			}
		};

	}

	/**
	 * Creates output result channel for the reduce task
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param inputVarList
	 *            Variable list for the input data model
	 * @param builtModelVarList
	 *            Variable list for the model data model
	 * @param inputRecordChannel
	 *            Analytic frame input record channel
	 * @param sharedData
	 *            Predictor data and configuration properties into reducer task
	 *            after shuffle
	 * @param tsContainer
	 *            ReadableContainer to operate with time series data
	 * @param conParser
	 *            ContainerParser used to read model specification records from
	 *            the input container {@link ReadableContainer}
	 * @return result channel of the reduce task
	 */
	public static Traversable<? extends RecordChannel> createReduceOutputChannel(
			TSScoreSettings settings, VarList inputVarList,
			VarList builtModelVarList, RecordChannel inputRecordChannel,
			ScoreSharedData sharedData, ReadableContainer tsContainer,
			ContainerParser conParser) {
		// initialize time series reducer
		TSForecast forecastReducer = new TSForecast(settings, tsContainer,
				conParser, builtModelVarList, sharedData, inputRecordChannel,
				inputVarList);
		// Built with the same arguments as on the map side, so reduce output uses the same output
		// var list layout.
		VarList outputVarList = ScoreUtils.createOutputVarList(settings,
				builtModelVarList, inputVarList, true);

		RecordChannel forecastOutput = createScoredSeriesOutputChannel(
				settings, outputVarList, forecastReducer);

		return AFUtils.toTraversable(new RecordChannel[] { forecastOutput });
	}

	/**
	 * Creates output result channel for the reduce task
	 * 
	 * @param settings
	 *            Settings for the TSC
	 * @param outputVarList
	 *            Variable list for the output data model
	 * @param forecastReducer
	 *            output forecast reducer
	 * @return output RecordCHannel of the reduce task
	 */
	private static RecordChannel createScoredSeriesOutputChannel(
			final TSScoreSettings settings, final VarList outputVarList,
			final TSForecast forecastReducer) {
		return new RecordChannel() {

			public String getName() {
				return "redResultsChannel";
			}

			public RecordIterator getRecordIterator() {
				// The reducer's start() is invoked here, once per iterator request, and always
				// before its result iterable is taken.
				forecastReducer.start();
				return new ScoredSeriesRecordIterator(settings.isDataEncoded(),
						settings.getDimMetricFieldIndex(), settings
								.getValuesFieldIndex(),
						outputVarList, forecastReducer
								.getForecastResultIterable());
			}

			// Like the map-side channel, the data model is rebuilt on each call from settings and
			// outputVarList.
			public DataModel getDataModel() {
				OutDataModelHelper outDMHelper = new OutDataModelHelper();
				outDMHelper.buildOutputDataModel(settings.getValueField(),
						settings.isDataEncoded(), outputVarList);
				return outDMHelper.getOutputDataModel();
			}
		};
	}
}
