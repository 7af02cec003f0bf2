/*
 * Builds the record channels that the map and reduce tasks of the SA forecast hand back to the
 * framework. A map task with instruction entries runs an SAForecast for them. A map task without
 * entries copies input series into a result map from output FieldID to series values; that map
 * backs a score channel that is sent along with status and message channels. createSAOutputVarList
 * sets the output layout: new metric categories and a value list long enough for input plus
 * forecast. The put methods pad series to that length with missing values and store them under
 * output FieldIDs. The data-parallel map and reduce paths wrap PredictorDataSelectMapper's result
 * or an SAForecast that starts only when its channel is read.
 */
package com.qualara.ac.tsc.analysis.output;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tsc.analysis.mapreduce.PredictorDataSelectMapper;
import com.qualara.ac.tsc.analysis.mapreduce.SAForecast;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.ac.tsc.score.output.OutDataModelHelper;
import com.qualara.ac.tsc.score.output.ScoredSeriesRecordIterator;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OutRecordChannelFactory {
	
	public String copyright(){	
		return "Copyright IBM Corp. 2011";
	    }
	 
	/**
	 * Builds the map task's three channels from either forecast results or pass-through input
	 * series, depending on whether the instruction carries entries.
	 */
	public static Traversable<? extends RecordChannel> createTaskMapOutChannle(SASettings settings, MapInstruction instruction, RecordChannel inputRecordChannel, VarList inputDataVarList, 
			ReadableContainer tsCon, VarList builtModelVarList, ContainerParser conParser) {
		Map<FieldID, double[]> scoredRes = null;
		//messages and status are not populated here
		ACLocMessages messages = new ACLocMessages();
		ACCodes codes = new ACCodes();
		Set<FieldID> targetsSuc = new HashSet<FieldID>();
		Set<FieldID> targetsFailed = new HashSet<FieldID>();
		// Stays null when the instruction has entries and becomes "inputData" otherwise; it is
		// used as the key of both the status and the message channel.
		String key = null;
		
		// Built before any series is stored because the padding length in putInputData comes from
		// its value-list element count, and the score channel's iterator and data model read it as
		// well.
		VarList outputVarList = createSAOutputVarList(settings, builtModelVarList, inputDataVarList);

		// A non-empty entry list means this task forecasts; an empty one means it only echoes
		// input series into the score output.
		if (instruction.getEntryList().size() > 0) {
			SAForecast SAMapper = new SAForecast(settings, tsCon, conParser, builtModelVarList, inputRecordChannel, inputDataVarList, instruction);
			SAMapper.doForecast();
			scoredRes = SAMapper.getForecastVal();
			
		} else {
			scoredRes = new HashMap<FieldID, double[]>();
			key = "inputData";
			if (settings.isOutputInputData()){
				// output the whole data source
				VarList updatedVarList = null;				
				FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList, updatedVarList, inputRecordChannel.getRecordIterator(), settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), 
						settings.isDataEncoded());
				while(iter.hasNext()) {
					FieldRecord record = iter.next();
					FieldID fieldID = record.getFieldID();
					double[] inputData = record.getSeriesData();
					// The first forecast position is tsIndex plus one; putInputData takes it but
					// pads only from the end of the input series.
					putInputData(settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), settings.getTsIndex()+1, settings.getForecastSpan(), 
							outputVarList, updatedVarList, fieldID, inputData, scoredRes);
				}
				
			}else{
				//only targets series
				FieldRecordIterator iter = new FieldRecordIterator(inputDataVarList, builtModelVarList, inputRecordChannel.getRecordIterator(), settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), 
						settings.isDataEncoded());
				List<FieldID> targetList = settings.getTargetSeries();
				while(iter.hasNext()) {
					FieldRecord record = iter.next();
					FieldID fieldID = record.getFieldID();
					// Filters by FieldID equality, so only series listed as targets in the
					// settings reach the output.
					if (targetList.contains(fieldID)){
						double[] inputData = record.getSeriesData();
						// Unlike the whole-data branch, this delegates to the score package's
						// putInputData2 and passes the built model var list.
						com.qualara.ac.tsc.score.output.OutRecordChannelFactory.putInputData2(settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(),
								settings.getTsIndex()+1, settings.getForecastSpan(), outputVarList, builtModelVarList, fieldID, inputData, scoredRes);
					}
				}
			}
		}
		if (!targetsSuc.isEmpty())
			codes.add(0, targetsSuc.toArray());
		if (!targetsFailed.isEmpty())
			codes.add(1, targetsFailed.toArray());
		// Both channels carry the same key, so downstream readers can pair status with messages.
		RecordChannel statusChannel = RecordChannelHelper.generateCustomRecordChannel("statusRecordChannel", key, codes);
		RecordChannel msgChannel = RecordChannelHelper.generateCustomRecordChannel("messagesRecordChannel", key, messages);

		
		// Channel order is score, status, messages.
		return AFUtils.toTraversable(new RecordChannel[] { createRecordChannel(settings, scoredRes, outputVarList), statusChannel, msgChannel });

	}
	/**
	 * Clones every built-model variable, but rebuilds the encoders of the metric field and the
	 * value field so they can hold the forecast output. Example with metric categories Sales and
	 * Cost, metric value list [Sales], original values, raw scores and confidence intervals on,
	 * and input data off: the categories become Sales, Sales_PREDICTED, Sales_SA, Sales_SA_LCI,
	 * Sales_SA_UCI, and Cost is dropped.
	 */
	public static VarList createSAOutputVarList(SASettings settings, VarList modelBuiltVarList, VarList inputDataVarList){
		VarList outputVarList = new VarList();
		for (Variable var : modelBuiltVarList){
			if (var.getName().equals(settings.getMetricField())){
				Variable newVar = var.clone();
				int numOfCates = var.getEncoder().getNumOfCategories();
		
				List<DataVal> categoricalVals = new ArrayList<DataVal>();
					
				for (int i=0; i< numOfCates; i++ ){
					// Decodes each category index back to its value; the order of the adds below
					// sets the category order of the new encoder.
					DataVal metric = var.getEncoder().decode(i);
					if (settings.isOutputInputData()){
						//keep the original metric value for the input data output
						categoricalVals.add(metric);
					}
					
					//add case where the values is used for forecast/scoring
					if (settings.getMetricValueList().contains(metric.toString())){

						if (settings.isOutputOrgVal()){
							//keep the orignal metric value
							categoricalVals.add(metric);
						}			
						
						if (settings.isOutputRawScoreValues()){
							StringVal metricRawScored = new StringVal(metric.toString() + "_" + "PREDICTED");
							categoricalVals.add(metricRawScored);
						}
						
						StringVal metricPredicted = new StringVal(metric.toString() + "_" + "SA");
						categoricalVals.add(metricPredicted);
						
						if (settings.isConfidenceIntervals()){
							categoricalVals.add(new StringVal(metric.toString() + "_SA_LCI"));
							categoricalVals.add(new StringVal(metric.toString() + "_SA_UCI"));
						}	
					}

				}
		
				// Adds input-data metric categories that are not already present, comparing
				// DataVal values, so series that only occur in the input can still be encoded.
				if (settings.isOutputInputData() && inputDataVarList != null){
					//add metric values found in the input data
					Variable metricVar = inputDataVarList.getVar(var.getName());
					numOfCates =  metricVar.getEncoder().getNumOfCategories();
					for (int i=0; i < numOfCates; i++ ){
						DataVal metric = metricVar.getEncoder().decode(i);
						if (!categoricalVals.contains(metric)){
							categoricalVals.add(metric);
						}
					}
				}
				Encoder newEncoder = new CategoricalEncoder(categoricalVals);
				newVar.setEncoder(newEncoder);
				outputVarList.addVar(newVar);
			}else if (var.getName().equals(settings.getValueField())){
				Variable newVar = var.clone();
				// need count of the list
				ListEncoder orgEncoder = (ListEncoder) var.getEncoder();
				int newEleCount = 0;
				int inputDataLen = settings.getNumOfTimePoints();
				int forecastSpan = settings.getForecastSpan();
				int firstPredictPosIndex = settings.getTsIndex() + 1;
				// Both branches compute max(inputDataLen, firstPredictPosIndex + forecastSpan).
				// Example: 24 points, tsIndex 23, span 6 gives 30; tsIndex 9 gives 10 + 6 = 16, so
				// the length stays 24; tsIndex -3 gives -2 + 6 = 4, so it also stays 24.
				if (firstPredictPosIndex < 0){
					if (forecastSpan + firstPredictPosIndex <= inputDataLen){
						newEleCount = inputDataLen;
					}else{
						newEleCount = forecastSpan +firstPredictPosIndex;
					}
					
				}else{
					if (firstPredictPosIndex + forecastSpan <= inputDataLen){
						newEleCount = inputDataLen;
					}else{
						newEleCount = firstPredictPosIndex + forecastSpan;
					}
				}
				// Every element of the resized list is encoded as a continuous value.
				newVar.setEncoder(new ListEncoder(new ContinuousEncoder(), newEleCount));
				outputVarList.addVar(newVar);
				
			}else{
				outputVarList.addVar(var.clone());
			}
		
		}
		return outputVarList;
	}
	
	/**
	 * Stores SA forecasts and, if enabled, their confidence limits.
	 */
	public static void putSAResult(SASettings settings, VarList outputDataVarList, VarList builtModelVarList, FieldID fieldID, double[] forecastedVals, double[] lowerLimits, double[] upperLimits, 
					Map<FieldID,double[]> scoredRes ) {
		putSAResult(settings, outputDataVarList, builtModelVarList, fieldID, forecastedVals, lowerLimits, upperLimits, true, scoredRes );
	}
	
	/**
	 * Stores raw predictions under the PREDICTED category; it passes null limits with isSAVal
	 * false, so the limits are never read.
	 */
	public static void putRawScoredResult(SASettings settings, VarList outputDataVarList, VarList builtModelVarList, FieldID fieldID, double[] forecastedVals, 
			Map<FieldID,double[]> scoredRes ) {
		putSAResult(settings, outputDataVarList, builtModelVarList, fieldID, forecastedVals, null, null, false, scoredRes );
	}
	
	/**
	 * Derives the output key by copying the series' dim/metric indexes and replacing the last one,
	 * the metric, with the encoded value of the metric name plus a suffix. Those suffixed
	 * categories are the ones createSAOutputVarList adds.
	 */
	public static void putSAResult(SASettings settings, VarList outputDataVarList, VarList builtModelVarList, FieldID fieldID, double[] forecastedVals, double[] lowerLimits, double[] upperLimits, 
		boolean isSAVal, Map<FieldID,double[]> scoredRes ) {
		int firstPredictIndex = settings.getTsIndex() + 1;
		int inputDataLen = settings.getNumOfTimePoints();
		int[] dimMetricValue = fieldID.getDimMetricValue();
		int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
		int forecastSpan = settings.getForecastSpan();
		
		// Output series length comes from the output var list's value list, not from the forecast
		// itself.
		int newDataLen = TSUtils.getListVariableElementCount(outputDataVarList, settings.getValuesFieldIndex());
		
		int[] predoutputIndex = ScoreUtils.createOutputFieldIndex(builtModelVarList, outputDataVarList, dimMetricFieldIndex, dimMetricValue);
		
		if (isSAVal)
			predoutputIndex[settings.getDimMetricFieldIndex().length-1] = ScoreUtils.getNewMetricEncodedValue(builtModelVarList, outputDataVarList, dimMetricFieldIndex[dimMetricFieldIndex.length-1], dimMetricValue[dimMetricFieldIndex.length-1], "SA");
		else
			predoutputIndex[settings.getDimMetricFieldIndex().length-1] = ScoreUtils.getNewMetricEncodedValue(builtModelVarList, outputDataVarList, dimMetricFieldIndex[dimMetricFieldIndex.length-1], dimMetricValue[dimMetricFieldIndex.length-1], "PREDICTED");
	
		
		FieldID predOutputFieldID = new FieldID(predoutputIndex);
		double[] newForecastedlVals = new double[newDataLen];
		// Places forecasts at firstPredictIndex and marks everything else missing. Example: length
		// 24, first index 10, span 6 gives [0,10) missing, [10,16) forecasts and [16,24) missing.
		// When the forecast reaches the end, no tail fill is needed. The copy requires
		// firstPredictIndex plus the forecast length to fit in newDataLen.
		if (firstPredictIndex + forecastSpan < inputDataLen){
			Arrays.fill(newForecastedlVals, 0,firstPredictIndex, MissingValue.getMissing());
			System.arraycopy(forecastedVals, 0, newForecastedlVals, firstPredictIndex, forecastedVals.length);
			Arrays.fill(newForecastedlVals, firstPredictIndex+forecastSpan,newDataLen, MissingValue.getMissing());
		}else{
			Arrays.fill(newForecastedlVals, 0,firstPredictIndex, MissingValue.getMissing());
			System.arraycopy(forecastedVals, 0, newForecastedlVals, firstPredictIndex, forecastedVals.length);
		}
		
		// A later put with the same output FieldID replaces the earlier series.
		scoredRes.put(predOutputFieldID, newForecastedlVals);
		
		// Limits are stored only for SA values, each under its own SA_LCI or SA_UCI metric
		// category and padded the same way as the forecast.
		if (settings.isConfidenceIntervals() && isSAVal){
			//add lower and upper limits
			int[] lowerCLIndex = ScoreUtils.createOutputFieldIndex(builtModelVarList, outputDataVarList, dimMetricFieldIndex, dimMetricValue);
			int[] upperCLIndex = ScoreUtils.createOutputFieldIndex(builtModelVarList, outputDataVarList, dimMetricFieldIndex, dimMetricValue);
			lowerCLIndex[dimMetricFieldIndex.length-1] =  ScoreUtils.getNewMetricEncodedValue(builtModelVarList, outputDataVarList, dimMetricFieldIndex[dimMetricFieldIndex.length-1], dimMetricValue[dimMetricFieldIndex.length-1], "SA_LCI");
			upperCLIndex[dimMetricFieldIndex.length-1] =  ScoreUtils.getNewMetricEncodedValue(builtModelVarList, outputDataVarList, dimMetricFieldIndex[dimMetricFieldIndex.length-1], dimMetricValue[dimMetricFieldIndex.length-1], "SA_UCI");

			FieldID lowerCLFieldID = new FieldID(lowerCLIndex);
			FieldID upperCLFieldID = new FieldID(upperCLIndex);
			
			double[] newLowerLimits = new double[newDataLen];
			double[] newUpperLimits = new double[newDataLen];
			if (firstPredictIndex + forecastSpan < inputDataLen){
				Arrays.fill(newLowerLimits, 0,firstPredictIndex, MissingValue.getMissing());
				System.arraycopy(lowerLimits, 0, newLowerLimits, firstPredictIndex, lowerLimits.length);
				Arrays.fill(newLowerLimits, firstPredictIndex+forecastSpan,newDataLen, MissingValue.getMissing());	
				
				Arrays.fill(newUpperLimits, 0,firstPredictIndex, MissingValue.getMissing());
				System.arraycopy(upperLimits, 0, newUpperLimits, firstPredictIndex, lowerLimits.length);
				Arrays.fill(newUpperLimits, firstPredictIndex+forecastSpan,newDataLen, MissingValue.getMissing());
			}else{
				Arrays.fill(newLowerLimits, 0,firstPredictIndex, MissingValue.getMissing());
				System.arraycopy(lowerLimits, 0, newLowerLimits, firstPredictIndex, forecastedVals.length);
				
				Arrays.fill(newUpperLimits, 0,firstPredictIndex, MissingValue.getMissing());
				System.arraycopy(upperLimits, 0, newUpperLimits, firstPredictIndex, forecastedVals.length);
			}

			scoredRes.put(lowerCLFieldID, newLowerLimits);
			scoredRes.put(upperCLFieldID, newUpperLimits);
			
		}

	}

	/**
	 * Stores an input series under its original dim/metric categories, re-indexed for the output
	 * var list, and extends it to the output length.
	 */
	public static void putInputData(int[] dimMetricFieldIndex, int valueFieldIndex, int fistPredictIndex, int forecastSpan, VarList outputDataVarList, VarList builtModelVarList, FieldID fieldID, double[] inputData, Map<FieldID,double[]> scoredRes ) {

		int[] dimMetricValue = fieldID.getDimMetricValue();
		int[] orgOutputIndex = null;
		
		orgOutputIndex = ScoreUtils.createOutputFieldIndex(builtModelVarList, outputDataVarList, dimMetricFieldIndex, dimMetricValue);
		FieldID outputFieldID = new FieldID(orgOutputIndex);
		
		//align the missing value
		
		int newDataLen = TSUtils.getListVariableElementCount(outputDataVarList, valueFieldIndex);
		
		double[] newInputlData = new double[newDataLen];
		
		// Input longer than the output length would make the copy fail; a shorter series gets
		// missing values from its own end up to newDataLen.
		if (newDataLen == inputData.length){
			System.arraycopy(inputData, 0, newInputlData, 0, inputData.length);
		}else{
			System.arraycopy(inputData, 0, newInputlData, 0, inputData.length);
			Arrays.fill(newInputlData, inputData.length,newDataLen, MissingValue.getMissing());	
		}			

		scoredRes.put(outputFieldID, newInputlData);
	}

	
	/**
	 * Exposes scoredRes as the score channel; each getRecordIterator call makes a new iterator
	 * over the same map, and the data model is rebuilt on every call.
	 */
	private static RecordChannel createRecordChannel(final SASettings settings,
	final Map<FieldID, double[]> scoredRes, final VarList outputVarList) {
		return new RecordChannel() {
		
			@Override
			public String getName() {
				return "scoreRecordChannel";
			}
			@Override
			public RecordIterator getRecordIterator() {
				return new ScoredSeriesRecordIterator(settings.isDataEncoded(), settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), outputVarList, scoredRes);
			}

			@Override
			public DataModel getDataModel() {
				OutDataModelHelper outDMHelper = new OutDataModelHelper();
				outDMHelper.buildOutputDataModel(settings.getValueField(), settings.isDataEncoded(), outputVarList);
				return outDMHelper.getOutputDataModel();
			}
		};			
	}

	/**
	 * Runs PredictorDataSelectMapper while the Traversable is being built and returns its result
	 * as a single channel.
	 */
	public static Traversable<? extends RecordChannel> createDataParallelMapOutChannel(SASettings settings, VarList inputDataVarList, VarList builtModelVarList, RecordChannel inputRecordChannel, 
																	RecordChannel sharedDataChannel, ReadableContainer tsContainer, ContainerParser conParser) {
		PredictorDataSelectMapper mapper = new PredictorDataSelectMapper(settings, inputDataVarList, builtModelVarList, inputRecordChannel, sharedDataChannel, tsContainer, conParser);
		final Map<String, ACSerializable> mapResult = mapper.getResult();
		return new Traversable<RecordChannel>(){
			// Starts true and is cleared by the first next, so callers that check hasNext get
			// exactly one channel.
			boolean hasNext=true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext=false;
				return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", mapResult);
			}
			
		};
	}

	/**
	 * Creates the reducer without running it; the forecast runs only when the returned channel's
	 * records are requested.
	 */
	public static Traversable<? extends RecordChannel> createReduceOutputChannel(SASettings settings, VarList inputDataVarList, VarList builtModelVarList, RecordChannel inputRecordChannel, 
																	ScoreSharedData sharedData,ReadableContainer tsContainer, ContainerParser conParser){
		SAForecast SAReducer = new SAForecast(settings, tsContainer, conParser, builtModelVarList, sharedData, inputRecordChannel, inputDataVarList);
		
		// Uses the same layout as the map path, so reduce output series lengths and metric
		// categories match.
		final VarList outputVarList = createSAOutputVarList(settings, builtModelVarList, inputDataVarList);
		final RecordChannel forecastOutput = createScoredSeriesOutputChannel(settings, outputVarList, SAReducer);

		return AFUtils.toTraversable(new RecordChannel[] { forecastOutput });
	}

	
	/**
	 * The inputVarList parameter is the output var list built by the caller, used here for both
	 * the records and the data model.
	 */
	private static RecordChannel createScoredSeriesOutputChannel(final SASettings settings, final VarList inputVarList, final SAForecast SAReducer) {
		return new RecordChannel() {
		
			@Override
			public String getName() {
				return "redResultsChannel";
			}
			@Override
			public RecordIterator getRecordIterator() {
				// Each getRecordIterator call invokes start on the reducer before iterating its SA
				// results.
				SAReducer.start();
				return new ScoredSeriesRecordIterator(settings.isDataEncoded(), settings.getDimMetricFieldIndex(), settings.getValuesFieldIndex(), inputVarList, SAReducer.getSAResultIterable());
			}

			@Override
			public DataModel getDataModel() {
				OutDataModelHelper outDMHelper = new OutDataModelHelper();
				outDMHelper.buildOutputDataModel(settings.getValueField(), settings.isDataEncoded(), inputVarList);
				return outDMHelper.getOutputDataModel();
			}
		};			
	}



}
