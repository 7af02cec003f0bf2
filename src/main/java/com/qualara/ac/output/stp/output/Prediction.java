/*
 * Builds the prediction map output in one of three forms, a geographic map, a layout map or a
 * hexagonal-bin map, from prediction records. Extract reads the settings and the input record
 * channel. Depending on the configured mapType, it either assigns records to hex bins from a
 * HexBinConfig or collects the location and target columns into a map keyed by field name.
 * Generator later reads those fields, chooses the template from the mapType parameter, and hands a
 * value map to TableGenerator. A shared ProcessStatus gates Generator and Validate and records
 * extraction failures.
 */
package com.qualara.ac.output.stp.output;

import com.qualara.ac.output.acstem.container.Bin;
import com.qualara.ac.output.stp.json.HexBinConfig;
import com.qualara.ac.output.stp.settings.STPOutputSettings;
import com.qualara.ac.outputdeprecated.common.Copyright;
import com.qualara.ac.outputdeprecated.common.Extractor2;
import com.qualara.ac.outputdeprecated.common.MapProjectionType;
import com.qualara.ac.outputdeprecated.common.ParameterTuple;
import com.qualara.ac.outputdeprecated.common.ParametersType;
import com.qualara.ac.outputdeprecated.common.ProcessStatus;
import com.qualara.ac.outputdeprecated.common.TableGenerator;
import com.qualara.ac.outputdeprecated.common.data.FilterRecords;
import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Copyright
public class Prediction implements Extractor2 {
	private static final Logger log = LogManager.getLogger(Prediction.class);

	/**
	 * Parallel lists filled by ExtractHexBinData: index i holds the x and y centres of a record's
	 * bin and that record's target value.
	 */
	private List<Double> binXDatas;
	private List<Double> binYDatas;
	private List<DataVal> targetDatas;	
	/**
	 * Column values keyed by field name, filled only for non-hexbin map types.
	 */
	private HashMap<String, List<DataVal>> dataMap;
	private String geoKey;//first location field
	private String targetName;
	/**
	 * Location field names from settings, in configured order.
	 */
	private List<String> locations;
	
	/**
	 * Bin grid extent for the hexbin template; Extract sets these from the HexBinConfig and leaves
	 * them null for other map types.
	 */
	private Object binCountX;
	private Object binWidthX;
	private Object binMaxX;
	private Object binMinX;
	private Object binCountY;
	private Object binWidthY;
	private Object binMaxY;
	private Object binMinY;
	
	private String geoJsonName;
	private STPOutputSettings settings;
	/**
	 * Defaults to the simple projection and is replaced in Extract by the project name from
	 * settings.
	 */
	private String RaveProjectName=MapProjectionType.simple.name();

	// main function
	public String Generator(TableGenerator tablegenerator, String path, List<ParameterTuple> parameters) {
		// Nothing renders unless extraction succeeded.
		if (this.Status() != ProcessStatus.process_status.success)
			return null;

		Map<ParameterTuple.ParameterKey, Object> para = null;

		para = ParameterTuple.parse(parameters);

		// The mapType parameter picks both the branch and the template suffix: "geoMap" with
		// "/t/Prediction.vm" renders "/t/PredictionGeoMap.vm".
		String outputName = (String) para.get(ParameterTuple.ParameterKey.mapType);
		// geoJsonName is kept in a field so that each template builder can pass it on.
		geoJsonName = (String) para.get(ParameterTuple.ParameterKey.geoJsonName);

		String firstCharString = outputName.substring(0, 1);
		String outputNamePath = outputName.replaceFirst(firstCharString, firstCharString.toUpperCase());

		String pathTemp = path.substring(0, path.lastIndexOf(".vm"));

		String ret = null;

		if (outputName.equals(ParameterTuple.ParameterValue.geoMap.toString())) {
			ret = GeneratorGeoMap(tablegenerator, pathTemp + outputNamePath + ".vm");
		} else if (outputName.equals(ParameterTuple.ParameterValue.layoutMap.toString())) {
			ret = GeneratorLayoutMap(tablegenerator, pathTemp + outputNamePath + ".vm");
		} else if (outputName.equals(ParameterTuple.ParameterValue.hexBinMap.toString())) {
			ret = GeneratorHexBinMap(tablegenerator, pathTemp + outputNamePath + ".vm");
		}

		// A mapType other than the three known values leaves ret null.
		return ret;
	}

	/**
	 * Every hexbin input comes from fields that Extract set; the three data lists are aligned by
	 * index.
	 */
	private String GeneratorHexBinMap(TableGenerator tablegenerator, String path) {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("xBinData", binXDatas);
		output.put("yBinData", binYDatas);
		output.put("targetValue", targetDatas);
		output.put("targetName", targetName);
		output.put("binCountX", binCountX);
		output.put("binWidthX", binWidthX);
		output.put("binMaxX", binMaxX);
		output.put("binMinX", binMinX);
		output.put("binCountY", binCountY);
		output.put("binWidthY", binWidthY);
		output.put("binMaxY", binMaxY);
		output.put("binMinY", binMinY);
		output.put("geoJsonName", this.geoJsonName);
		
		return tablegenerator.Generator(path, output);
	}

	private String GeneratorLayoutMap(TableGenerator tablegenerator, String path) {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("locations", locations);
		// Target values come from the extracted map under the target field name, and the whole map
		// is also passed so the template can read the location columns by name.
		output.put("targetsValue", dataMap.get(targetName));

		output.put("targetName", targetName);
		output.put("dataMap", dataMap);
		output.put("geoJsonName", this.geoJsonName);
		return tablegenerator.Generator(path, output);
	}

	private String GeneratorGeoMap(TableGenerator tablegenerator, String path) {
		Map<String, Object> output = new HashMap<String, Object>();
		// geoKeyValue is the column of the first location field.
		output.put("geoKeyValue", dataMap.get(geoKey));
		output.put("targetsValue", dataMap.get(targetName));
		output.put("targetName", targetName);
		output.put("geoJsonName", this.geoJsonName);
		output.put("RaveProjectName", this.RaveProjectName);
		return tablegenerator.Generator(path, output);
	}

	// validate data
	public boolean Validate() {
		boolean result = true;
		try {
			// An earlier failure returns false and keeps the status it recorded.
			if (!this.Status().equals(ProcessStatus.process_status.success))
				return false;
			// A NullPointerException from this check is recorded as validate_failed.
			ProcessStatus.validatenull4class(this);
		} catch (NullPointerException e) {
			StatusReset(ProcessStatus.process_status.validate_failed, e);
			result = false;
		}
		return result;
	}

	// extract data
	@Override
	public void Extract(Map<ParametersType, Object> parameters)
	{
		this.settings = (STPOutputSettings) parameters.get(ParametersType.SETTINGS);
		// The project name is read before the record channel is checked, so settings must be
		// present even when input data is missing.
		this.RaveProjectName=this.settings.getProjectName("action.prediction");
		// extract data
		RecordChannel recordChannel = (RecordChannel) parameters.get(ParametersType.INPUTDATA);
		// Missing input records set extract_failed and throw InputData_Missing.
		if (null == recordChannel) {
			StatusReset(ProcessStatus.process_status.extract_failed, "[STP]");
			log.error("Input data is required for: " + "[STP]");
			throw new OutputMessageException(OutputMessages.InputData_Missing, new Object[]{"[STP]"});
		}

		// Without a mapType setting no data is extracted and the status stays unchanged.
		if(this.settings.hasParameterkey("action.prediction", ParameterTuple.ParameterKey.mapType))
		{
			String mapType=(String) this.settings.getValue("action.prediction", ParameterTuple.ParameterKey.mapType);
			
			if (mapType.equals(ParameterTuple.ParameterValue.hexBinMap.toString())) {
				// hexBinMap needs a HexBinConfig container; without one the status becomes
				// extract_failed and Specified_Container_Missing is thrown.
				HexBinConfig hexBinConfig = (HexBinConfig) parameters.get(ParametersType.HEXBINCONFIG);
				if (null == hexBinConfig) {
					StatusReset(ProcessStatus.process_status.extract_failed, "missing hexbin config");
					log.error("[STP OutputComponent] illegal required: " + "missing hexbin config");
					throw new OutputMessageException(OutputMessages.Specified_Container_Missing, new Object[]{ParametersType.HEXBINCONFIG, "action.prediction","[STP]"});
				}

				this.ExtractHexBinData(recordChannel, this.settings, hexBinConfig);

				// set hexbin values
				this.binWidthX = hexBinConfig.getBinConfigX().getBinWidth();
				this.binWidthY = hexBinConfig.getBinConfigY().getBinWidth();
				// The first and last bins of the config list serve as the minimum and maximum
				// centres, so the list needs at least one bin. Counts are inclusive ID spans: XIDs
				// 3 to 7 give 7 - 3 + 1 = 5 bins along x.
				Bin firstBin = hexBinConfig.getBins().get(0);
				Bin lastBin = hexBinConfig.getBins().get(hexBinConfig.getBins().size() - 1);
				this.binMinX = firstBin.getXCenter();
				this.binMinY = firstBin.getYCenter();
				this.binMaxX = lastBin.getXCenter();
				this.binMaxY = lastBin.getYCenter();
				this.binCountX = lastBin.getXID() - firstBin.getXID() + 1L;
				this.binCountY = lastBin.getYID() - firstBin.getYID() + 1L;
			} else {
				// Other map types read the location columns and the target column.
				this.dataMap = ExtractData(recordChannel, this.settings);
			}
		}
	}

	private HashMap<String, List<DataVal>> ExtractData(
			RecordChannel recordChannel, STPOutputSettings settings) {
		List<String> returnFieldNames = new ArrayList<String>();

		// The location list must be a String array under locationFieldList; it sets the locations
		// field and the first columns to request.
		if(settings.hasParameterkey("action.prediction", ParameterTuple.ParameterKey.locationFieldList))
		{
			List<String> temp=Arrays.asList((String[])settings.getValue("action.prediction", ParameterTuple.ParameterKey.locationFieldList));
			locations=temp;
			returnFieldNames.addAll(temp);
		}

		// An absent or empty location list throws through StatusReset_Extract_Failed, so locations
		// has a first element when geoKey is read below.
		if(returnFieldNames.size()==0)
		{
			StatusReset_Extract_Failed("action.prediction"+": "+ParameterTuple.ParameterKey.locationFieldList, OutputMessages.Illegal_Required);
		}

		// targetField is asserted against this object's status before its value is read.
		settings.parameterkeyExistAssert("action.prediction", ParameterTuple.ParameterKey.targetField, status);
		targetName = (String) settings.getValue("action.prediction", ParameterTuple.ParameterKey.targetField);

		geoKey=locations.get(0);
		// data field name also used as keys for later reuse
		returnFieldNames.add(targetName);
		FilterRecords filterRecords = new FilterRecords();
		// The returned map is keyed by the requested field names, which is how the generators
		// later look up geoKey and targetName.
		HashMap<String, List<DataVal>> ret = filterRecords
				.processRecords(recordChannel.getDataModel(), recordChannel.getRecordIterator(), returnFieldNames);

		if (log.isDebugEnabled())
			log.debug(ret);

		return ret;
	}

	private HashMap<String, List<DataVal>> ExtractHexBinData(
			RecordChannel recordChannel, STPOutputSettings settings,
			HexBinConfig hexBinConfig) {
		binXDatas = new ArrayList<Double>();
		binYDatas = new ArrayList<Double>();
		targetDatas = new ArrayList<DataVal>();

		List<String> returnFieldNames = new ArrayList<String>();
		// The x key, y key and target field must all be configured, and they are requested in that
		// order, so indexes 0, 1 and 2 below select the x, y and target columns.
		settings.parameterkeyExistAssert("action.prediction", ParameterTuple.ParameterKey.binXKey, status);
		settings.parameterkeyExistAssert("action.prediction", ParameterTuple.ParameterKey.binYKey, status);
		settings.parameterkeyExistAssert("action.prediction", ParameterTuple.ParameterKey.targetField, status);

		returnFieldNames.add((String)settings.getValue("action.prediction", ParameterTuple.ParameterKey.binXKey));
		returnFieldNames.add((String)settings.getValue("action.prediction", ParameterTuple.ParameterKey.binYKey));

		targetName = (String) settings.getValue("action.prediction", ParameterTuple.ParameterKey.targetField);
		returnFieldNames.add(targetName);

		FilterRecords filterRecords = new FilterRecords();
		HashMap<String, List<DataVal>> ret = filterRecords
				.processRecords(recordChannel.getDataModel(), recordChannel.getRecordIterator(), returnFieldNames);

		// build hexbin data
		List<DataVal> xDatas = ret.get(returnFieldNames.get(0));
		List<DataVal> yDatas = ret.get(returnFieldNames.get(1));
		List<DataVal> targetDatasTemp = ret.get(returnFieldNames.get(2));
		// Each record's x and y values must be IntVal. getBin maps them to a bin, and a record
		// with no bin is skipped together with its target, which keeps the three lists aligned.
		for (int i = 0; i < xDatas.size(); i++) {
			Bin bin = hexBinConfig.getBin(((IntVal) xDatas.get(i)).getVal(),
					((IntVal) yDatas.get(i)).getVal());
			if (bin != null) {
				binXDatas.add(bin.getXCenter());
				binYDatas.add(bin.getYCenter());
				targetDatas.add(targetDatasTemp.get(i));
			}
		}

		return ret;
	}

	// Status
	private ProcessStatus status = new ProcessStatus();

	/**
	 * Status and both StatusReset overloads share one ProcessStatus, which is also passed to the
	 * settings assertions.
	 */
	@Override
	public ProcessStatus.process_status Status()
	{
		return status.getstatus();
	}

	@Override
	public void StatusReset(ProcessStatus.process_status status, Exception e)
	{
		this.status.setstatus(status, e);
	}

	@Override
	public void StatusReset(ProcessStatus.process_status status, String message)
	{
		this.status.setstatus(status, message);
	}

	/**
	 * Records extract_failed with the message, logs it, and always throws the given message with
	 * the text and "[STP]" as arguments, so callers never continue past it.
	 */
	public void StatusReset_Extract_Failed(String message, OutputMessages outputMessage)
    {
        StatusReset(ProcessStatus.process_status.extract_failed, message);
        log.error("[STP OutputComponent] illegal required: " + message);
        throw new OutputMessageException(outputMessage, new Object[]{message, "[STP]"});
    }
}
