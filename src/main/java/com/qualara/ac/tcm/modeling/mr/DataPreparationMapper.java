/*
 * Scans one partition's series records and keeps, as TimeSeriesData, those whose field
 * PreselectedFieldFilter accepts. The filter is built from the configured field list and maximum
 * number of predictors. getResult returns them as data cards keyed by field ID string. init
 * ignores the shared data. processData sets the hasRecordInIterator flag inherited from Mapper,
 * and getResult reads it, so getResult must follow processData.
 */
package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.actimeseries.meta.SeriesRecordIterator;
import com.qualara.ac.tcm.modeling.model.TimeSeriesData;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Mapper that collects the series data of the preselected fields
 * 
 */
public class DataPreparationMapper extends Mapper {

	@Override
	public String copyright() {
		return "Copyright Example Software 2011";
	}

	private static final Logger log = Logger
			.getLogger(DataPreparationMapper.class);
	/**
	 * Grows across processData calls and is never cleared here.
	 */
	private List<TimeSeriesData> targetAndIncludeListPredictor = new ArrayList<TimeSeriesData>();

	public DataPreparationMapper(Settings setting, VarList varList,
			CancelInfo cancelInfo) {
		this.setting = setting;
		this.varList = varList;
	}

	@Override
	public void init(RecordIterator mapperSharedData) {

	}

	@Override
	public void processData(RecordIterator recordIterator) {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("+");
		}
		// check if record iterator has data
		if (!recordIterator.hasNext()) {
			// getResult reads this flag, and false makes it return an empty map.
			hasRecordInIterator = false;
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("RECORD_NO_RECORD");
			}
			return;
		}
		hasRecordInIterator = true;

		int recordCount = 0;

		// The lag is stored with each series so that later lagged-matrix steps can use it.
		int lag = setting.getMaxLag();
		boolean isEncoded = setting.isDataEncoded();
		int[] dimMetricFieldIndex = setting
				.getDimensionMetricFieldIndex();

		// A new filter is built for each processData call from the field list and the maximum
		// number of predictors.
		PreselectedFieldFilter preselectedFieldFilter = new PreselectedFieldFilter(
				setting.getFieldList(),
				setting.getMaxNumberOfPredictor());

		// create time-series record iterator
		SeriesRecordIterator seriesRecordIterator = new SeriesRecordIterator(
				recordIterator, setting.getDimFieldIndexList(),
				setting.getMetricFieldIndex(), setting.getValuesFieldIndex(),
				null);
		// process records in the iterator
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("startLoop");
		}
		while (seriesRecordIterator.hasNext()) {

			// Each record yields one whole series, which the lines below turn into a FieldID.
			SeriesRecord record = seriesRecordIterator.next();

			FieldID fieldID = ParameterParser.getFieldID(varList, record, isEncoded, dimMetricFieldIndex);

			// Records the filter rejects are skipped but still counted.
			if (preselectedFieldFilter.accept(fieldID)) {

				// record is of interest
				double[] data = record.getSeriesData();
				targetAndIncludeListPredictor.add(new TimeSeriesData(fieldID,
						data, lag));
			}
			// Counts every series read, accepted or not, for the debug log.
			recordCount++;
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("recordCount: " + recordCount);
		}

	}

	@Override
	public Map<String, ACSerializable> getResult() {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		// return data cards
		if (hasRecordInIterator) {
			for (TimeSeriesData r : targetAndIncludeListPredictor) {
				// Keyed by fieldID.toString(), so two series with the same field string leave only
				// the later one in the map.
				result.put(r.getFieldID().toString(), r);
			}
		}
		if (log.isEnabledFor(Level.INFO)) {
			log.info("size_of_result:" + result.size());
		}

		// Lists the keys that were sent, which match the accepted field IDs.
		if (log.isEnabledFor(Level.INFO)) {
			log.info("result.keySet():" + result.keySet());
		}
		return result;
	}

}
