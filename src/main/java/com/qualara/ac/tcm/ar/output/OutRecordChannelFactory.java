/*
 * Builds the two output channels of an AR forecast step from the AR settings: it derives score
 * settings, reads the map instruction from the instruction channel, runs the mapper's forecast
 * once, and wraps its status and its forecast map as channels. The forecast channel rebuilds its
 * records from that map whenever an iterator is requested. Its data model comes from the same
 * settings and variable list as the output variable list, so the two describe the same metric
 * categories and value counts.
 */
package com.qualara.ac.tcm.ar.output;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.ar.mr.ARForecastMapper;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.ac.tcm.score.output.OutDataModelHelper;
import com.qualara.ac.tcm.score.output.ScoredSeriesRecord;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The output channels of the AR forecast mapper: "AR_Forecast_Status" with the status of each
 * target, and "AR_Forecast" with one series record per forecast (the metric category
 * "m_predicted", and "m" itself when the original values are output), whose values list holds
 * the history followed by the forecast span.
 */
public class OutRecordChannelFactory {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	public static Traversable<? extends RecordChannel> createForecastMapOutChannel(ARSetting settings,
			VarList inputVarList, RecordChannel inputRecordChannel, RecordChannel instructions,
			ReadableContainer tcmxmlCon, VarList builtModelVarList) {
		// These settings feed both the output variable list here and the data model below, so the
		// two must come from the same object.
		final TCMScoreSettings outputSettings = createOutputSettings(settings);
		final VarList outputVarList = TCMScoreUtils.createOutputVarList(outputSettings, inputVarList);
		// The instruction's entry list goes to the mapper as the set of series it works on.
		MapInstruction instruction = ComponentUtils.readObject(MapInstruction.class, instructions);
		ARForecastMapper mapper = new ARForecastMapper(settings, inputVarList, outputVarList, tcmxmlCon,
				instruction.getEntryList(), builtModelVarList, inputRecordChannel);
		// The forecast runs here, before either channel is read, so the status and the forecast
		// map below are already complete when a consumer pulls from them.
		mapper.doForecast();
		RecordChannel status = RecordChannelHelper.generateCustomRecordChannel("AR_Forecast_Status",
				mapper.getResultStatus());
		final Map<FieldID, double[]> forecasts = mapper.getForecastedVal();
		final int[] dimMetricFieldIndex = settings.getDimensionMetricFieldIndex();
		final int valueIndex = settings.getValueFieldIndex();
		RecordChannel output = new RecordChannel() {
			@Override
			public String getName() {
				return "AR_Forecast";
			}

			@Override
			public RecordIterator getRecordIterator() {
				// Records are rebuilt from the forecast map on each call, in the map's entry
				// order, so repeated iterations give fresh record objects.
				final List<Record> records = new ArrayList<Record>(forecasts.size());
				for (Map.Entry<FieldID, double[]> entry : forecasts.entrySet()) {
					// The FieldID holds encoded values, dimension codes first and the metric code
					// last; each becomes an IntVal so the series ID stays in the model's coding.
					int[] codes = entry.getKey().getDimMetricValue();
					DataVal[] seriesID = new DataVal[codes.length];
					for (int i = 0; i < codes.length; i++) {
						seriesID[i] = new IntVal(codes[i]);
					}
					records.add(new ScoredSeriesRecord(seriesID, dimMetricFieldIndex, entry.getValue(), valueIndex));
				}
				final java.util.Iterator<Record> it = records.iterator();
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Record next() {
						return it.next();
					}

					@Override
					public float getProgress() {
						// The records are already in memory, so no progress is reported.
						return 0;
					}
				};
			}

			@Override
			public DataModel getDataModel() {
				// A new helper builds the data model on every call, using the captured output
				// settings and variable list.
				OutDataModelHelper helper = new OutDataModelHelper();
				helper.buildOutputDataModel(outputSettings, outputVarList);
				return helper.getOutputDataModel();
			}
		};
		return AFUtils.toTraversable(new RecordChannel[] { status, output });
	}

	/**
	 * The score settings that describe the AR output: forecasts without intervals over the span,
	 * the original values when asked for, the metric and value fields of the AR settings.
	 */
	private static TCMScoreSettings createOutputSettings(ARSetting settings) {
		TCMScoreSettings result = new TCMScoreSettings();
		result.setDimFieldList(settings.getDimFieldList());
		result.setMetricField(settings.getMetricField());
		result.setValueField(settings.getValueField());
		result.setValueFieldIndex(settings.getValueFieldIndex());
		result.setDataEncoded(settings.isDataEncoded());
		result.setMetricValueList(settings.getMetricValueList());
		result.setOutOriginalVal(settings.isOutOriginalVal());
		// With forecasting on and intervals and fit off, the output adds "m_predicted" but no LCI
		// or UCI categories. The value count grows by the span: for example, 24 history points
		// with a span of 6 give 30 elements.
		result.setForecast(true);
		result.setForecastSpan(settings.getForecastSpan());
		result.setForecastInterval(false);
		result.setFit(false);
		return result;
	}
}
