/*
 * Scores autoregressive models for one batch of entries inside a mapper. The constructor derives
 * field indexes and the series length from the settings and input metadata. doForecast then loads
 * the models named in the entry list, attaches the matching input series and extrapolates each one
 * over the forecast span. Results build up in two maps: forecastedRes holds output series keyed by
 * output field ID, and forecastResStatus holds per-series and overall status. doForecast has to
 * run before getForecastedVal and getResultStatus, which only return what it filled in.
 */
package com.qualara.ac.tcm.ar.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.actimeseries.meta.SeriesRecordIterator;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.StatusResult;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.Predictor;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.ac.tcm.score.model.TCMScoreTimeSeriesData;
import com.qualara.ac.tcm.score.translator.TCMScoreException;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Forecast AR model with map-reduce.
 * 
 */
public class ARForecastMapper {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private ARSetting settings = null;
	private VarList inputDataVarList = null;
	private VarList outputDataVarList = null;
	private VarList builtModelVarList = null;
	private boolean isEncoded = false;
	private ReadableContainer tcmxmlCon = null;
	private RecordChannel inputRecordChannel = null;
	private List<String> entryNameList = null;
	/**
	 * Dimension field indexes followed by the metric field index; later code treats the last
	 * element as the metric.
	 */
	private int[] dimMetricFieldIndex = null;
	/**
	 * All but the last element of dimMetricFieldIndex, left null when only the metric field is
	 * configured.
	 */
	private List<Integer> dimFieldIndex = null;
	private int valuesFieldIndex = -1;
	private int tsPointsNum = -1;
	private Map<String, ACSerializable> forecastResStatus = new HashMap<String, ACSerializable>();
	private Map<FieldID, double[]> forecastedRes = new HashMap<FieldID, double[]>();
	private ModelManager modelMgr = null;
	/**
	 * Error code of a failed model load or forecast, 0 if none failed; getResultStatus reports it.
	 */
	private int forecastStatus = 0;

	public ARForecastMapper(ARSetting settings, VarList inputDataVarList,
			VarList outputDataVarList, ReadableContainer tcmxmlCon,
			List<String> entryNameList, VarList builtModelVarList,
			RecordChannel inputRecordChannel) {

		this.settings = settings;
		this.inputDataVarList = inputDataVarList;
		this.outputDataVarList = outputDataVarList;
		this.isEncoded = settings.isDataEncoded();
		this.tcmxmlCon = tcmxmlCon;
		this.builtModelVarList = builtModelVarList;
		this.inputRecordChannel = inputRecordChannel;
		this.dimMetricFieldIndex = settings.getDimensionMetricFieldIndex();
		if (dimMetricFieldIndex.length > 1) {
			dimFieldIndex = new ArrayList<Integer>();
			for (int i = 0; i < dimMetricFieldIndex.length - 1; ++i) {
				dimFieldIndex.add(dimMetricFieldIndex[i]);
			}
		}

		this.valuesFieldIndex = settings.getValueFieldIndex();
		this.tsPointsNum = getTimeSeriesLength(inputDataVarList);
		this.entryNameList = entryNameList;
		this.modelMgr = new ModelManager(inputDataVarList,
				this.builtModelVarList, this.dimMetricFieldIndex);
	}

	/**
	 * A failed model load only clears results and records its code, so getData and
	 * forecastARModels still run afterwards.
	 */
	public void doForecast() {
		try {
			this.modelMgr.getModels(tcmxmlCon, entryNameList, 0,
					entryNameList.size());
		} catch (TCMScoreException e) {
			this.forecastedRes.clear();
			this.forecastStatus = e.getErrCode();
		}

		getData();

		try {
			forecastARModels();
		} catch (TCMScoreException e) {
			this.forecastedRes.clear();
			this.forecastStatus = e.getErrCode();
		}

	}

	/**
	 * get needed data from input pipe
	 */
	private void getData() {
		SeriesRecordIterator seriesRecordIterator = new SeriesRecordIterator(
				inputRecordChannel.getRecordIterator(), dimFieldIndex,
				dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
				valuesFieldIndex, null);
		while (seriesRecordIterator.hasNext()) {
			SeriesRecord record = seriesRecordIterator.next();
			FieldID seriesID = TCMScoreUtils.getFieldID(inputDataVarList,
					record, isEncoded, dimMetricFieldIndex, builtModelVarList);
			double[] data = record.getSeriesData();
			// Series without a loaded model are dropped here, while a model can still end up
			// without a series.
			if (modelMgr.containTCMModel(seriesID)) {
				TCMScoreTimeSeriesData ts = new TCMScoreTimeSeriesData(
						seriesID, data, true, false);
				modelMgr.addTimeSeries(ts);
			}

		}
	}

	/**
	 * Forecast AR model independently
	 */
	private void forecastARModels() {

		int modelLag = 0;

		Map<FieldID, TCMScoreModel> tcmModels = modelMgr.getTCMModels();
		Set<FieldID> tcmNameList = tcmModels.keySet();
		for (FieldID name : tcmNameList) {
			TCMScoreModel model = tcmModels.get(name);
			// The max lag sets both how many trailing observations seed the recursion and how many
			// betas are read.
			modelLag = model.getMaxLag();
			int orignalValLen = tsPointsNum;
			int valLen = tsPointsNum + settings.getForecastSpan();
			int[] dimMetricValue = name.getDimMetricValue();

			double[] targetOrigVal = null;

			TCMScoreTimeSeriesData ts = modelMgr.getTimeSeries(name);

			// A model whose series never arrived gets status 4 under its name and produces no
			// output.
			if (ts == null) {
				this.forecastResStatus.put(name.toString(), new StatusResult(
						name, 4));
				continue;
			}

			targetOrigVal = ts.toArray();

			// The observed series is padded with missing values over the forecast span so it has
			// the same length, valLen, as the predicted series.
			if (settings.isOutOriginalVal()) {
				// create field index for output: origin
				int[] orgOutputIndex = TCMScoreUtils.createOutputFieldIndex(
						inputDataVarList, builtModelVarList, outputDataVarList,
						dimMetricFieldIndex, dimMetricValue);
				FieldID outputFieldID = new FieldID(orgOutputIndex);
				double[] newOriginalVal = new double[valLen];
				System.arraycopy(targetOrigVal, 0, newOriginalVal, 0,
						orignalValLen);
				for (int i = orignalValLen; i < valLen; ++i) {
					newOriginalVal[i] = MissingValue.getMissing(); // fill
																	// forecast
																	// values
																	// with
																	// missing
																	// value
				}
				this.forecastedRes.put(outputFieldID, newOriginalVal);
			}

			int[] predoutputIndex = TCMScoreUtils.createOutputFieldIndex(
					inputDataVarList, builtModelVarList, outputDataVarList,
					dimMetricFieldIndex, dimMetricValue);
			// The metric slot is swapped for the encoded "predicted" value, so the predicted
			// series gets a different key from the original one.
			predoutputIndex[dimMetricFieldIndex.length - 1] = TCMScoreUtils
					.getNewMetricEncodedValue(builtModelVarList,
							outputDataVarList,
							dimMetricFieldIndex[dimMetricFieldIndex.length - 1],
							dimMetricValue[dimMetricFieldIndex.length - 1],
							"predicted");

			FieldID predOutputFieldID = new FieldID(predoutputIndex);

			// Example with 5 points, lag 2 and span 3: indexes 0 to 2 are missing, 3 and 4 are
			// copied observations, and 5 to 7 are forecasts.
			double[] predictedVals = new double[valLen];
			// put forecast values with the missing values
			for (int i = 0; i < tsPointsNum - modelLag; ++i) {
				predictedVals[i] = MissingValue.getMissing();
			}

			// fill the original value
			for (int i = (tsPointsNum - modelLag); i < tsPointsNum; ++i) {
				predictedVals[i] = targetOrigVal[i];
			}

			// calculate the predicted value
			double[] beta = (model.getPredictors().get(0))
					.getBetas();
			// beta[0] weights the oldest lagged value and beta[lag-1] the newest, and later steps
			// reuse earlier forecasts; with lag 2, p5 = c + b0*v3 + b1*v4 and p6 = c + b0*v4 +
			// b1*p5.
			for (int i = tsPointsNum; i < valLen; ++i) {
				predictedVals[i] = model.getIntercept();
				for (int j = 0; j < modelLag; j++) {
					predictedVals[i] += beta[j]
							* predictedVals[i - modelLag + j];
				}
			}

			// set missing value for the warmup
			for (int i = (tsPointsNum - modelLag); i < tsPointsNum; ++i) {
				// The seed observations are blanked only after the recursion has read them.
				predictedVals[i] = MissingValue.getMissing();
			}

			forecastedRes.put(predOutputFieldID, predictedVals);

		}
	}

	/**
	 * get result status for each row
	 */
	public Map<String, ACSerializable> getResultStatus() {
		// The overall status goes under a FieldID whose every value is -1, apart from per-series
		// entries; repeated calls overwrite that entry.
		int[] dimMetricVal = new int[this.dimMetricFieldIndex.length];
		for (int i = 0; i < this.dimMetricFieldIndex.length; ++i) {
			dimMetricVal[i] = -1;
		}

		FieldID fieldID = new FieldID(dimMetricVal);

		this.forecastResStatus.put(fieldID.toString(), new StatusResult(fieldID,
				forecastStatus));
		return this.forecastResStatus;
	}

	/**
	 * get forecasted values
	 */
	public Map<FieldID, double[]> getForecastedVal() {
		return this.forecastedRes;
	}

	// get time serie length
	private int getTimeSeriesLength(VarList varList) {
		int length = -1;
		Variable valueVar = varList
				.getVar(this.settings.getValueField());
		// The value field's list encoder gives the element count, which is used as the number of
		// time points in every series.
		ListEncoder encoder = (ListEncoder) valueVar.getEncoder();
		length = encoder.getElementCount();
		return length;
	}

}
