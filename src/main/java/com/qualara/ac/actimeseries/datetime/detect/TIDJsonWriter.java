/*
 * Serializes time-interval detection results, together with the user's detection parameters, into
 * one JSON object written to a stream. export wraps the stream and calls write2Json, which emits a
 * "settings" object built from the supported parameter list and then an "intervalResults" array
 * with one entry per time-field position. sortTypeList and detectedResults are read by that same
 * position i, and settings maps i to variables in varList. Standard time fields get
 * interval-specific parameters, while cyclic (non-standard) fields get period and offset lists.
 * Both kinds end with a "metaInfo" object.
 */
package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.json.JsonWriter;
import com.qualara.json.exception.JsonWriteException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Write time interval detection results as json string.
 */
public class TIDJsonWriter {
	
	// sort types for each time variables
	private List<SortType> sortTypeList;
	// the results of detected time intervals
	private List<TIDetectorResult> detectedResults;
	// the enhancements of data quality
	private TIDDataQualityInfo dataQualityInfo;
	// the setting object containing the basic of input data and the options of detection
	private TIDetectorSettings settings;
	// the varlist
	private VarList varList;
	// the parameters
	private Parameters params;
	
	/**
	 * The constructor of writer
	 * @param sortTypeList
	 * @param detectedResults
	 * @param dataQualityInfo
	 * @param settings
	 * @param params
	 * @param varList
	 */
	public TIDJsonWriter(List<SortType> sortTypeList, List<TIDetectorResult> detectedResults, 
			TIDDataQualityInfo dataQualityInfo, TIDetectorSettings settings, Parameters params, VarList varList) {
		// References are stored as given. detectedResults and sortTypeList must hold at least
		// getNumOfTimeFields() entries, because writeIntervalResults reads them by time-field
		// position.
		this.sortTypeList = sortTypeList;
		this.detectedResults = detectedResults;
		this.dataQualityInfo = dataQualityInfo;
		this.settings = settings;
		this.varList = varList;
		this.params = params;
	}
	
	/**
	 * export the results as UTF-8 json to the given stream
	 * @param os
	 * @throws ACException
	 */
	public void export(OutputStream os){
		try {
			// The encoding is fixed to UTF-8 here, whatever the platform default is.
			Writer writer = new OutputStreamWriter(os, "UTF-8");
			JsonWriter jsonWriter = new JsonWriter(writer, false);
			// Any exception raised while writing, including JsonWriteException from
			// exportParameter, is caught below and rethrown as ACException with the internal-error
			// message.
			write2Json(jsonWriter);
			// The flush is needed because OutputStreamWriter buffers characters, so without it
			// part of the JSON could stay unwritten. The stream is not closed and stays owned by
			// the caller.
			writer.flush();
		} catch (Exception e) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}
	
	/**
	 * Translate the results into one json-like string.
	 * @param jsonWriter
	 */
	private void write2Json(JsonWriter jsonWriter){
		// The root object holds "settings" first and "intervalResults" second.
		jsonWriter.openObject();
		writeSettings(jsonWriter);
		writeIntervalResults(jsonWriter);
		jsonWriter.closeObject();
	}
	
	/**
	 * write the input settings and options
	 * @param jsonWriter the json string writer
	 */
	private void writeSettings(JsonWriter jsonWriter){
		jsonWriter.field("settings");
		jsonWriter.openObject();
		
		// The supported list decides which keys appear and their order. User parameters outside
		// this list are never written. A null value from getParameter matches no branch in
		// exportParameter and writes nothing.
		List<Parameter> list = TIDSupportedParams.getSupportedParams();
		for(Parameter expectParam:list){
			Parameter userParam = params.getParameter(expectParam.getName());
			this.exportParameter(jsonWriter, userParam);
		}
		
		jsonWriter.closeObject();
	}
	
	/**
	 * write time interval results
	 * @param jsonWriter
	 */
	private void writeIntervalResults(JsonWriter jsonWriter){
		jsonWriter.field("intervalResults");
		jsonWriter.openArray();
		// Positions below getNumOfStdTimeFields() are standard time fields and the rest are
		// cyclic. For example, with 2 standard and 1 cyclic field, i=0 and i=1 go to the standard
		// writer and i=2 goes to the non-standard writer.
		for(int i=0;i<settings.getNumOfTimeFields();i++){
			if(i>=settings.getNumOfStdTimeFields()){
				writeNonStdTimeIntervalResult(jsonWriter, i);
			}else{
				writeStdTimeIntervalResult(jsonWriter, i);
			}
		}
		
		jsonWriter.closeArray();
	}
	
	private void writeDataQuality(JsonWriter jsonWriter, boolean isColumnBased){
		jsonWriter.field("unusedFields");
		jsonWriter.openObject();
		
		
		// write the unused fields
		writeStringList(jsonWriter, "unusedTimeVariables", dataQualityInfo.getUnusedTimeVariables());
		writeStringList(jsonWriter, "unusedStringFields", dataQualityInfo.getUnusedStringFields());
		
		// write the Record ID fields
		writeStringList(jsonWriter, "recodeIDFields", dataQualityInfo.getRecordIDFields());
		
		if(isColumnBased){
			writeStringList(jsonWriter, "numericFieldsWithTooFewDiffValues", dataQualityInfo.getFieldsWithTooFewDiffValues());
			writeStringList(jsonWriter, "fieldsWithTooManyMissingValues", dataQualityInfo.getFieldsWithTooManyMissValues());
			writeStringList(jsonWriter, "excludedFields", dataQualityInfo.getExcludedFields());
		}else{
			writeStringList(jsonWriter, "measuresWithTooFewDiffValues", dataQualityInfo.getFieldsWithTooFewDiffValues());
			writeStringList(jsonWriter, "measuresWithTooManyMissingValues", dataQualityInfo.getFieldsWithTooManyMissValues());
			writeStringList(jsonWriter, "excludedMeasures", dataQualityInfo.getExcludedFields());
		}
		
		jsonWriter.closeObject();
	}
	
	/**
	 * write the time interval result of one std time field
	 * @param jsonWriter
	 * @param i
	 */
	private void writeStdTimeIntervalResult(JsonWriter jsonWriter, int i){
		TIDetectorResult result = detectedResults.get(i);
		// A null result writes no array entry, so the array can be shorter than the number of time
		// fields.
		if(result==null)
			return;
		// The position is mapped through the standard time index list to the variable's index in
		// varList.
		Variable var = varList.getVar(settings.getStdTimeIndexList().get(i));
		VariableStorage storage = var.getStorage();
		ConvertorSettings interParams = result.getIntervalResult();
		jsonWriter.openObject();
		
		jsonWriter.field("field", var.getName());
		jsonWriter.field("sortType", sortTypeList.get(i).toString());
		jsonWriter.field("isRegular", result.isRegular());
		if(interParams!=null){
			jsonWriter.field("timeInterval", interParams.getTimeInterval().toString());
			// "period" is omitted when the interval is UNKNOWN.
			if(!interParams.getTimeInterval().equals(TimeInterval.UNKNOWN))
				jsonWriter.field("period", result.getPeriod());
			
			jsonWriter.field("intervalParams");
			jsonWriter.openObject();
			
			switch (interParams.getTimeInterval()){
				case SECOND:
					jsonWriter.field("increments", interParams.getIncrements());
					int increments = interParams.getIncrements();
					// The day/hour layout is written only for timestamp storage and only when the
					// increment evenly divides a minute. For example, 15 passes because 60%15==0,
					// and 7 is skipped.
					if(storage==VariableStorage.Timestamp && increments<60 && 60%increments==0){
						jsonWriter.field("daysPerWeek", interParams.getNumOfDaysPerWeek());
						jsonWriter.field("startDayOfWeek", interParams.getStartDayOfWeek().toString());
						
						jsonWriter.field("numOfHoursPerDay", interParams.getNumOfHoursPerDay());
						jsonWriter.field("startHourOfDay", interParams.getStartHourOfDay());
					}
					break;
				case MINUTE:
					jsonWriter.field("increments", interParams.getIncrements());
					increments = interParams.getIncrements();
					// Minute steps need to divide an hour. For example, 15 passes, while 45 and
					// 120 give a nonzero remainder and are skipped.
					if(storage==VariableStorage.Timestamp && 60%increments==0){
						jsonWriter.field("daysPerWeek", interParams.getNumOfDaysPerWeek());
						jsonWriter.field("startDayOfWeek", interParams.getStartDayOfWeek().toString());
						
						jsonWriter.field("numOfHoursPerDay", interParams.getNumOfHoursPerDay());
						jsonWriter.field("startHourOfDay", interParams.getStartHourOfDay());
					}
					break;
				case HOUR:
					jsonWriter.field("increments", interParams.getIncrements());
					// Hour steps need to divide a day. For example, 6 passes and 5 fails. This
					// case writes numOfValidPointsPerDay instead of numOfHoursPerDay.
					if(storage==VariableStorage.Timestamp && 24%interParams.getIncrements()==0){
						jsonWriter.field("daysPerWeek", interParams.getNumOfDaysPerWeek());
						jsonWriter.field("startDayOfWeek", interParams.getStartDayOfWeek().toString());
						
						jsonWriter.field("numOfValidPointsPerDay", interParams.getNumOfValidPointsPerDay());
						jsonWriter.field("startHourOfDay", interParams.getStartHourOfDay());
					}
					break;
				case DAY:
					jsonWriter.field("increments", interParams.getIncrements());
					// Only single-day steps carry the week layout.
					if(interParams.getIncrements()==1){
						jsonWriter.field("daysPerWeek", interParams.getNumOfDaysPerWeek());
						jsonWriter.field("startDayOfWeek", interParams.getStartDayOfWeek().toString());
					}
					break;
				case MONTH:
					jsonWriter.field("increments", interParams.getIncrements());
					break;
				case YEAR:
					jsonWriter.field("increments", interParams.getIncrements());
					break;
				// Other intervals, such as UNKNOWN, produce an empty "intervalParams" object.
				default:
					break;
			}
			jsonWriter.closeObject();
		}
		
		// Metadata is written even when interParams is null, so each entry that is written has
		// "metaInfo".
		this.writeMetadataInfo(jsonWriter, result.getMetaInfo(), result.isRegular());
		
		jsonWriter.closeObject();
	}
	
	/**
	 * write the metadata info of one time interval result
	 * @param jsonWriter
	 * @param metaInfo
	 * @param isRegular
	 */
	private void writeMetadataInfo(JsonWriter jsonWriter, TIDMetaInfo metaInfo, boolean isRegular){
		jsonWriter.field("metaInfo");
		jsonWriter.openObject();
		
		jsonWriter.field("isColumnBased", metaInfo.isColumnBased());
		
		List<String> metricFields = metaInfo.getMetricFields();
		List<String> numCatFields = metaInfo.getNumCatFields();
		boolean isNumCatInMetric = false;
		List<String> conFields = new ArrayList<String>();
		// Metric fields are split into continuous fields (those not in numCatFields) and a flag
		// that is set if any metric is numeric categorical. For example, metrics [a,b] with
		// numCatFields [b,c] give conFields [a] and a flag of true.
		for(String s:metricFields){
			if(!numCatFields.contains(s))
				conFields.add(s);
			else{
				if(!isNumCatInMetric)
					isNumCatInMetric = true;
			}
		}
		if(!metaInfo.isColumnBased()){
			jsonWriter.field("metricFields");
			jsonWriter.openObject();
			
			// The whole numCatFields list is placed under metricFields when some metric overlaps
			// it. Otherwise it is written under dimFields below, so it appears in only one place.
			if(isNumCatInMetric){
				writeStringList(jsonWriter, "conFields", conFields);
				writeStringList(jsonWriter, "numCatFields", numCatFields);
			}else{
				writeStringList(jsonWriter, "conFields", conFields);
			}
			
			jsonWriter.closeObject();
			
			jsonWriter.field("dimFields");
			jsonWriter.openObject();
			
			List<String> dimFields = metaInfo.getDimFields();
			List<String> strCatFields = new ArrayList<String>();
			// String categorical dimensions are the dimension fields not in numCatFields. For
			// example, dims [c,d] with numCatFields [b,c] give [d].
			for(String s:dimFields){
				if(!numCatFields.contains(s)){
					strCatFields.add(s);
				}
				
			}
			if(!isNumCatInMetric){
				writeStringList(jsonWriter, "numCatFields", numCatFields);
			}
			writeStringList(jsonWriter, "strCatFields", strCatFields);
			
			jsonWriter.closeObject();
			writeStringList(jsonWriter, "suggestedDimOrder", metaInfo.getSuggestedDimOrder());
			// isDimEnough is written only for regular results, and candDimFields is written only
			// when the dimensions are not enough.
			if(isRegular){
				jsonWriter.field("isDimEnough", metaInfo.isDimEnough());
				if(!metaInfo.isDimEnough()){
					writeStringList(jsonWriter, "candDimFields", metaInfo.getCandDimFields());
				}
			}
			
		}else{
			// In the column-based case, both metric groups are always written, and no dimension,
			// order or sufficiency data is included.
			jsonWriter.field("metricFields");
			jsonWriter.openObject();
			writeStringList(jsonWriter, "conFields", conFields);
			writeStringList(jsonWriter, "numCatFields", numCatFields);
			jsonWriter.closeObject();
		}
		
		jsonWriter.closeObject();
	}
	
	/**
	 * write the time interval result of one non-std time field
	 * @param jsonWriter
	 * @param i
	 */
	private void writeNonStdTimeIntervalResult(JsonWriter jsonWriter, int i){
		TIDetectorResult result = detectedResults.get(i);
		if(result==null)
			return;
		ConvertorSettings interParams = result.getIntervalResult();
		jsonWriter.openObject();
		
		jsonWriter.field("fieldList");
		jsonWriter.openArray();
		// Subtracting the standard count gives the position in the non-standard index list. Each
		// entry there lists several varList indices, and their names are written in that order.
		for(int index:settings.getNonStdTimeIndexList().get(i-settings.getNumOfStdTimeFields())){
			jsonWriter.value(varList.getVar(index).getName());
		}
		jsonWriter.closeArray();
		if(interParams!=null){
			jsonWriter.field("timeInterval", interParams.getTimeInterval().toString());
			
			List<CyclicValidRange> validRangeList = interParams.getCyclicRangeList();
			if(validRangeList!=null && validRangeList.size()>0){
				// The period stays 1 when there is only one range. Otherwise it comes from the
				// last range.
				int period = 1;
				if(validRangeList.size()>1)
					period = validRangeList.get(validRangeList.size()-1).getPeriod();
				jsonWriter.field("period", period);
			}
			jsonWriter.field("intervalParams");
			jsonWriter.openObject();
			
			if(validRangeList!=null && validRangeList.size()>0){
				jsonWriter.field("cycPeriodList");
				jsonWriter.openArray();
				// Entries start at k=1, skipping the first range. The last range writes its
				// period. A zero-based range writes max+1 as its length, so min 0 and max 11 give
				// 12. A range with a nonzero min writes max, so min 1 and max 12 also give 12.
				for(int k=1;k<validRangeList.size();k++){
					CyclicValidRange range = validRangeList.get(k);
					if(k==validRangeList.size()-1){
						jsonWriter.value(range.getPeriod());
					}else if(range.getMin()!=0){
						jsonWriter.value(range.getMax());
					}else{
						jsonWriter.value(range.getMax()+1);
					}
					
				}
				jsonWriter.closeArray();
				
				jsonWriter.field("cycOffsetList");
				jsonWriter.openArray();
				// The offsets line up one-to-one with cycPeriodList, as the minimum of each range
				// from k=1 to the end.
				for(int k=1;k<validRangeList.size();k++){
					CyclicValidRange range = validRangeList.get(k);
					jsonWriter.value(range.getMin());
				}
				jsonWriter.closeArray();
				// The increment reported is the one from the last range.
				CyclicValidRange range = validRangeList.get(validRangeList.size()-1);
				jsonWriter.field("increments", range.getIncrement());
			}
			jsonWriter.closeObject();
		}
		
		// Cyclic results always pass true, so dimension sufficiency is written whenever metaInfo
		// is not column-based.
		this.writeMetadataInfo(jsonWriter, result.getMetaInfo(), true);
		
		jsonWriter.closeObject();
	}
		
	/**
	 * A null list omits the field entirely, while an empty list writes an empty array.
	 */
	private void writeStringList(JsonWriter jsonWriter, String name, List<String> strList){
		if(strList!=null){
			jsonWriter.field(name);
			jsonWriter.openArray();
			for(String str:strList){
				jsonWriter.value(str);
			}
			jsonWriter.closeArray();
		}
	}

	/**
	 * Recursive. A Parameter writes its name as a field key and then recurses into its value. A
	 * struct becomes a nested object of its parameters. A value of any other type, including null,
	 * writes nothing.
	 */
	private void exportParameter(JsonWriter writer, ParamValue value) throws JsonWriteException{
		if(value instanceof Parameter){
			Parameter p = (Parameter) value;
			String name = p.getName();
			// A null name would leave the value without a key, so writing stops with
			// JsonWriteException, which export turns into ACException.
			if(name == null )
				throw new JsonWriteException();
			
			writer.field(name);
			exportParameter(writer, p.getValue());
		}else if(value instanceof StringParamValue){
			String strVal = value.getRawValue().toString();
			writer.value(strVal);
		}else if(value instanceof RealParamValue){
			// The raw value is converted through its string form, so numbers and booleans are
			// written as JSON numbers and booleans rather than quoted strings.
			String strVal = value.getRawValue().toString();
			writer.value(Double.valueOf(strVal));
		}else if(value instanceof IntParamValue){
			String strVal = value.getRawValue().toString();
			writer.value(Integer.valueOf(strVal));
		}else if(value instanceof BoolParamValue){
			String strVal = value.getRawValue().toString();
			writer.value(Boolean.valueOf(strVal));
		}else if(value instanceof ListParamValue){
			ListParamValue list = (ListParamValue) value;
			writer.openArray();
			for(ParamValue paramValue:list){
				if(value instanceof StringParamValue){
					String strVal = value.getRawValue().toString();
					writer.value(strVal);
				}else if(value instanceof RealParamValue){
					String strVal = value.getRawValue().toString();
					writer.value(Double.valueOf(strVal));
				}else if(value instanceof IntParamValue){
					String strVal = value.getRawValue().toString();
					writer.value(Integer.valueOf(strVal));
				}else if(value instanceof BoolParamValue){
					String strVal = value.getRawValue().toString();
					writer.value(Boolean.valueOf(strVal));
				}else
					exportParameter(writer, paramValue);
			}
			writer.closeArray();
		}else if(value instanceof StructParamValue){
			// it should be struct type value
			StructParamValue struct = (StructParamValue) value;
			writer.openObject();
			for(Parameter parameter:struct){
				exportParameter(writer, parameter);
			}
			writer.closeObject();
		}
	}
}
