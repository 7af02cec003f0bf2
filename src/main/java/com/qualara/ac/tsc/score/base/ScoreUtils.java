package com.qualara.ac.tsc.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.acpmml.model.timeseries.TransformationType;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is a utility class that provides several useful functionalities
 * like creating the output VarList, creating the field index, 
 * create the encoded value etc. 
 */
public class ScoreUtils {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

	private static Logger log = Logger.getLogger(ScoreUtils.class);

	/**
	 * This method creates the output data VarList based on the user settings
	 * 
	 * @param settings 
	 *          TS Analysis User settings
	 *          
	 * @param inputDataVarList
	 *          The dictionary the output VarList is built from
	 *          
	 * @return this returns the output data VarList
	 */
	public static VarList createOutputVarList( TSScoreSettings settings, VarList inputDataVarList) {
		// Delegates with no relative index, so the value field keeps the model's element count,
		// plus the forecast span only when a forecast is required.
		return  createOutputVarList(settings,inputDataVarList,false);
	}
	
	public static VarList createOutputVarList( TSScoreSettings settings, VarList modelBuiltVarList, boolean hasRelativeIndex) {
		return  createOutputVarList( settings, modelBuiltVarList, null,hasRelativeIndex);
	}
	
	/**
	 * Output variables keep the order of modelBuiltVarList. Only the metric and value fields get
	 * new encoders; every other variable is cloned unchanged.
	 */
	public static VarList createOutputVarList( TSScoreSettings settings, VarList modelBuiltVarList, VarList inputDataVarList, boolean hasRelativeIndex) {
			VarList outputVarList = new VarList();

			for (Variable var : modelBuiltVarList) {
				if (var.getName().equals(settings.getMetricField())) {

					Variable newVar = var.clone();
					// Each category code of the model's metric field is decoded and expanded into
					// the output categories. The order in which they are added fixes their output
					// codes.
					int numOfCates = var.getEncoder().getNumOfCategories();
					List<DataVal> categoricalVals = new ArrayList<DataVal>();
					for (int i = 0; i < numOfCates; i++) {
						// With no metric value list, every model metric is expanded; otherwise
						// only metrics in the list get derived values.
						if(settings.getMetricValueList() == null)
						{
							DataVal metric = var.getEncoder().decode(i);
							
							if(settings.isOutUsedData()|| settings.isOutputInputData()) {
								categoricalVals.add(metric);
							}
							
							// Example: metric "A" with forecast and intervals on gives A,
							// A_predicted, A_LCI, A_UCI, assuming used or input data is also
							// output. getNewMetricEncodedValue looks these strings up, so the
							// suffixes must stay in step with it.
							if(settings.isForecast() || settings.isFit()) {
								StringVal metricPredicted = new StringVal(
										metric.toString() + "_"
												+ "predicted");
								categoricalVals.add(metricPredicted);
							}
							
							if(settings.isFitInterval() || settings.isForecastInterval()){
								categoricalVals.add(new StringVal(
										metric.toString() + "_"
												+ "LCI"));
								categoricalVals.add(new StringVal(
										metric.toString() + "_"
												+ "UCI"));
							}
							
							if(settings.isFitResidual()){
								categoricalVals.add(new StringVal(
										metric.toString() + "_"
												+ "residual"));
							}
							
							if(settings.isOutputOthers()){
								categoricalVals.add(new StringVal(
										metric.toString() + "_"
												+ "noise"));
								
								categoricalVals.add(new StringVal(
										metric.toString() + "_"
												+ "variance"));
								
								categoricalVals.add(new StringVal(
										metric.toString() + "_"
												+ "TF"));
							}
						}
						else {
							DataVal metric = var.getEncoder().decode(i);
							// This adds the original metric whether or not it is in the metric
							// value list.
							if(settings.isOutputInputData() ) {
								categoricalVals.add(metric);
							}
							if(settings.getMetricValueList().contains(metric.toString())) {
								if(settings.isOutUsedData() && !settings.isOutputInputData()) {
									categoricalVals.add(metric);
								}
								
								if(settings.isForecast() || settings.isFit()) {
									StringVal metricPredicted = new StringVal(
											metric.toString() + "_"
													+ "predicted");
									categoricalVals.add(metricPredicted);
								}
								
								if(settings.isFitInterval() || settings.isForecastInterval()){
									categoricalVals.add(new StringVal(
											metric.toString() + "_"
													+ "LCI"));
									categoricalVals.add(new StringVal(
											metric.toString() + "_"
													+ "UCI"));
								}
								
								if(settings.isFitResidual()){
									categoricalVals.add(new StringVal(
											metric.toString() + "_"
													+ "residual"));
								}
								
								if(settings.isOutputOthers()){
									categoricalVals.add(new StringVal(
											metric.toString() + "_"
													+ "noise"));
									
									categoricalVals.add(new StringVal(
											metric.toString() + "_"
													+ "variance"));
									
									categoricalVals.add(new StringVal(
											metric.toString() + "_"
													+ "TF"));
								}
								
								if(settings.isOutputMiningMOdelsResult()){
									Map<String,Integer> metricNum = settings.getMetricNum();
									
									// Only metrics with a positive count in metricNum get numbered
									// outputs.
									if(metricNum!=null && metricNum.size()>0 && metricNum.get(metric.toString())!=null && metricNum.get(metric.toString())>0){
										int num =  metricNum.get(metric.toString());
										// Numbering starts at 1. For example, num 2 with forecast
										// on adds A_1_predicted and A_2_predicted.
										for (int j = 1; j <= num; j++) {
											if(settings.isForecast() || settings.isFit()) {
												StringVal metricPredicted_N = new StringVal(
														metric.toString() + "_" + j + "_"
																+ "predicted");
												categoricalVals.add(metricPredicted_N);
											}
											
											if(settings.isFitInterval() || settings.isForecastInterval()){
												categoricalVals.add(new StringVal(
														metric.toString() + "_" + j + "_"
																+ "LCI"));
												categoricalVals.add(new StringVal(
														metric.toString() + "_" + j + "_"
																+ "UCI"));
											}
											
											if(settings.isFitResidual()){
												categoricalVals.add(new StringVal(
														metric.toString() + "_" + j + "_"
																+ "residual"));
											}
										}
									}
								}
							}
						}
					}
					
					
					//Put the original metric value to the dictionary.
					if(settings.isOutputInputData() && inputDataVarList!= null) {

						Variable metricVar = inputDataVarList.getVar(var.getName());
						numOfCates = metricVar.getEncoder().getNumOfCategories();
						for (int i = 0; i < numOfCates; i++) {
							DataVal metric = metricVar.getEncoder().decode(i);
							if(!categoricalVals.contains(metric)) {
								categoricalVals.add(metric);
							}		
						}
					}

					Encoder newEncoder = new CategoricalEncoder(categoricalVals);
					newVar.setEncoder(newEncoder);
					outputVarList.addVar(newVar);
					

				} else if (var.getName().equals(settings.getValueField())) {//Value field
					Variable newVar = var.clone();
					// The value field must carry a ListEncoder; otherwise this cast throws
					// ClassCastException.
					ListEncoder orgEncoder = (ListEncoder) var.getEncoder();
					int newEleCount = 0;
					
					if(hasRelativeIndex) {
						int inputDataLen = settings.getNumOfTimePoints();
						int forecastSpan = settings.getForecastSpan();
						int firstPredictPosIndex = settings.getTsIndex() + 1;
						// Both branches give max(inputDataLen, firstPredictPosIndex +
						// forecastSpan). Example: 10 points, span 5, tsIndex 7 gives 8 + 5 = 13;
						// tsIndex -3 gives -2 + 5 = 3, so 10.
						if (firstPredictPosIndex < 0) {
							if (forecastSpan + firstPredictPosIndex <= inputDataLen) {
								newEleCount = inputDataLen;
							} else {
								newEleCount = forecastSpan + firstPredictPosIndex;
							}
						} else {
							if (firstPredictPosIndex + forecastSpan <= inputDataLen) {
								newEleCount = inputDataLen;
							} else {
								newEleCount = firstPredictPosIndex + forecastSpan;
							}
						}
					} else {
						newEleCount = orgEncoder.getElementCount();
						if(settings.isForecastRequired()) {
							newEleCount = newEleCount + settings.getForecastSpan();
						}
					}
					
					// Elements of the output list are always continuous, whatever the original
					// element encoder was.
					newVar.setEncoder(new ListEncoder(new ContinuousEncoder(), newEleCount));
					outputVarList.addVar(newVar);

				} else {//All the other variables
					outputVarList.addVar(var.clone());
				}
			}// for
			
			return outputVarList;
		}
		
	
	/**
	 * This method creates the Updated VarList 
	 * 
	 * @param settings 
	 *          TS Analysis User settings
	 *          
	 * @param modelBuiltVarList
	 *          The varaible list built during the model fit
	 *          
	 * @param inputDataVarList
	 *          The input data VarList
	 * @return VarList
	 *          return the updated VarList
	 */
	public static VarList updateDataModel( TSScoreSettings settings, VarList modelBuiltVarList, VarList inputDataVarList){
		  // Model categories keep their codes and input-only categories are appended. Example:
		  // model [A, B] and input [B, C] give [A, B, C].
		  VarList updatedVarList = new VarList();
		  for(Variable var: modelBuiltVarList){
			  if( var.getName().equals(settings.getMetricField())){
				  Variable newVar = var.clone();
				  int numOfCates = var.getEncoder().getNumOfCategories();
				  List<DataVal > categoricalVals = new ArrayList<DataVal >();
				    for( int i=0; i<numOfCates; i++){
				    	DataVal  metric = var.getEncoder().decode(i);
					    categoricalVals.add(metric);
				    }
				    
				    // The input VarList must contain a variable with the metric field's name.
				    Variable metricVar = inputDataVarList.getVar(var.getName());
				    numOfCates = metricVar.getEncoder().getNumOfCategories();
				    for( int i=0; i<numOfCates; i++){
				    	DataVal metric = metricVar.getEncoder().decode(i);
				    	if(!categoricalVals.contains( metric )){
				    		categoricalVals.add(metric);
				    	}	
				    }
				    Encoder newEncoder = new CategoricalEncoder(categoricalVals);
				    newVar.setEncoder(newEncoder);
				    updatedVarList.addVar(newVar);
			  }
			  else{
				  updatedVarList.addVar(var.clone());
			  }
	      }
		  
		  return updatedVarList;
		}
	
	/**
	 * This method creates the input score varList 
	 * 
	 * @param settings 
	 *          TS Analysis User settings
	 *          
	 * @param varList
	 *          The VarList of the Input dataSet which is used to create the model
	 *          
	 * @param inputMetricValueList
	 *          The List of the encoded Metric values of the Metric field
	 * @return VarList
	 *          return the score input VarList
	 */
	public static VarList createScoreInputVarList(TSScoreSettings settings, VarList varList, List<Integer> inputMetricValueList){

		VarList scoreInputVarList = new VarList();//scoreInputVar List
		
		for (Variable var : varList) {
			if (var.getName().equals(settings.getMetricField())) {
				Variable newVar = var.clone();
				List<DataVal> categoricalVals = new ArrayList<DataVal>();

				// New metric code i stands for the i-th entry of inputMetricValueList, not for the
				// model code it came from.
				for (int i = 0; i < inputMetricValueList.size(); i++) {

					DataVal metric = var.getEncoder().decode(inputMetricValueList.get(i));
					categoricalVals.add(metric);	
				}
				
				Encoder newEncoder = new CategoricalEncoder(categoricalVals);
				newVar.setEncoder(newEncoder);
				scoreInputVarList.addVar(newVar);

			} else if (var.getName().equals(settings.getValueField())) {//Value field

				Variable newVar = var.clone();
				ListEncoder orgEncoder = (ListEncoder) var.getEncoder();
				// Unlike createOutputVarList, the forecast span is always added here, without
				// checking whether a forecast is required.
				int newEleCount = orgEncoder.getElementCount() + settings.getForecastSpan();
				newVar.setEncoder(new  ListEncoder(new ContinuousEncoder(),newEleCount));
				scoreInputVarList.addVar(newVar);

			} else {//All the other variables
				scoreInputVarList.addVar(var.clone());
			}
		}//For
		
		return scoreInputVarList;
	}


	/**
	 * This method creates the output field Index based on the output data dictionary 
	 * 
	 * @param builtModelVarList
	 *          The varaible list built during the model fit
	 *          
	 * @param outputDataVarList
	 *          The output data Dictionary
	 *          
	 * @param dimMetricFieldIndex
	 *          Holds the index of metric field(s). Not null.
	 *          
	 * @param dimMetricValue
	 *          an array of the current metric's encoded values. 
	 *          This value is needed to map this value to the output data.
	 *          
	 * @return int[] 
	 *          return the interested field index
	 */
	public static int[] createOutputFieldIndex(VarList builtModelVarList,VarList outputDataVarList,int[] dimMetricFieldIndex, int[] dimMetricValue) {

		// dimMetricValue is read in parallel and must be at least as long as dimMetricFieldIndex.
		int[] outputIndex = new int[dimMetricFieldIndex.length];

		for (int i = 0; i < dimMetricFieldIndex.length; i++) {

			// Each code is translated from the model dictionary to the output dictionary through
			// its decoded value. The field sits at the same index in both lists.
			DataVal dataVal = builtModelVarList.getVar(dimMetricFieldIndex[i]).getEncoder().decode(dimMetricValue[i]);
			outputIndex[i] = (int) outputDataVarList.getVar(dimMetricFieldIndex[i]).getEncoder().encode(dataVal);
		}

		return outputIndex;
	}
	
	/**
	 * This method returns the new metric encoded value based on the passed parameter
	 * 
	 * @param builtModelVarList
	 *          The varaible list built during the model fitting
	 *          
	 * @param outputDataVarList
	 *          VarList of the Output data set
	 *          
	 * @param metricFieldIndex
	 *          The index of the metric field in VarList
	 *          
	 * @param metricValue
	 *          The encoded value of the metric.
	 *          
	 * @param newMetricType
	 *          The suffix appended to the metric value, or null for the original value
	 *          
	 * @return int
	 *          The new metric encoded value
	 */
	public static int getNewMetricEncodedValue(VarList builtModelVarList,VarList outputDataVarList, int metricFieldIndex, int metricValue, String newMetricType) {

		// newMetricType must match a suffix built in createOutputVarList, such as "predicted",
		// "LCI" or "1_residual", for the lookup to find the category.
		DataVal dataVal = builtModelVarList.getVar(metricFieldIndex).getEncoder().decode(metricValue);
		StringVal predictedVal = null;
	    
		//metrictype is Orginal metric value
		if(newMetricType  == null) {
			predictedVal = new StringVal(dataVal.toString());
		}else {
			predictedVal = new StringVal(dataVal.toString()+"_"+newMetricType);
		}
		return (int)outputDataVarList.getVar(metricFieldIndex).getEncoder().encode(predictedVal);
	}
	
	/**
	 * This method gets the number of elements a List variable has 
	 * in the input varList
	 * 
	 * @param varList
	 *          The VarList
	 * @param index
	 *          The index of the List variable in the VarList
	 * @return int
	 *          The total number of elements the List variable has
	 */
	public static int getListVariableElementCount(VarList varList, int index) {

		Encoder e = varList.getVar(index).getEncoder();
		return ((ListEncoder) e).getElementCount();
	}
	
	/**
	 * Method get DataModel instance with the parsed XML.
	 * @param inputStream
	 *            InputStream of DataModel XML.
	 * @return DataModel instance.
	 */
	public static DataModel parseDataModel(InputStream inputStream) {
		DataModel dataModel = null;
		XMLStreamReader xmlReader = null;
		try {
			final XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are not resolved while reading the data model XML.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlReader = factory.createXMLStreamReader(inputStream, "UTF-8");

			dataModel = new DataModel();
			dataModel.read(xmlReader);
		} catch (XMLStreamException e) {
			if(log.isEnabledFor(Level.ERROR)) {
				log.error("Failed to parse datamodel.");
			}

			// The XMLStreamException is not attached as the cause; only the message key is kept.
			throw new ACException(ACMessages.XML_PARSE_ERROR, new Object[0]);			
		} finally {
			if (null != xmlReader) {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					if(log.isEnabledFor(Level.ERROR)) {
						log.error("Failed to close the XML reader.");
					}

					// An exception thrown here replaces any exception already propagating from the
					// try block.
					throw new ACException(ACMessages.XML_PARSE_ERROR, new Object[0]);
				}
			}
		}
		
		return dataModel;
	}
	
	//Get the index of the inputDataset 
	public static int getRelativeIndex(TSDPOutput modelTsdp, TSDPOutput inDataTsdp) {
		int index =Integer.MIN_VALUE;
		double[] inputDatatimeVars  = inDataTsdp.getTimeVariable();
		double[] modelbuiltTimeVars =  modelTsdp.getTimeVariable();
		
		// This is the last time point used to build the model.
		double modelbuiltPoints =  modelbuiltTimeVars[modelbuiltTimeVars.length-1];
		
		//handle original data case 
		index = getRelativeIndex(inputDatatimeVars,modelbuiltPoints );
		
		// A negative result means the model's last time point does not occur exactly in the input
		// times.
		if(index < 0) {
			int constVal =1;
			double predictVal = 0.0d;
			
			//Forecast Data case
			if(inputDatatimeVars[0]>modelbuiltPoints ) {
				predictVal = inputDatatimeVars[0];
				//Unified time point for Date Time Interval 
				if(modelTsdp.getDateTimeStorage().equals(VariableStorage.Date)) {
					constVal=86400;
					predictVal = predictVal*24*3600;
				}
				
				DateTimeConvertor dataConvert = DateTimeConvertorFactory.create(modelbuiltTimeVars[0]*constVal,modelbuiltTimeVars[modelbuiltTimeVars.length-1]*constVal,  modelTsdp.getDateTimeConvertor().getConvertorSettings());
				// The result is negated. Example: a mapped index of 12 on a 10-point model gives
				// -(12 - 9) = -3.
				index = -(dataConvert.mapTime2Index(predictVal)-(modelbuiltTimeVars.length-1));
			}
			else {
				//Fit data before modelbuilt
				predictVal = modelbuiltPoints;
				// This branch checks the input data's storage, while the forecast branch checks
				// the model's.
				if(inDataTsdp.getDateTimeStorage().equals(VariableStorage.Date)) {
					constVal=86400;
					predictVal = predictVal*24*3600;
				}
				
				DateTimeConvertor dataConvert = DateTimeConvertorFactory.create(inputDatatimeVars[0]*constVal,inputDatatimeVars[inputDatatimeVars.length-1]*constVal,  inDataTsdp.getDateTimeConvertor().getConvertorSettings());
				// Example: a mapped index of -3 on a 10-point input gives -3 + 9 = 6.
				index = dataConvert.mapTime2Index(predictVal) + (inputDatatimeVars.length-1);
			}
		}
		return index;
	}
	
	
	/**
	 * Returns the first position equal under Double.compare, or -1 if none. Double.compare treats
	 * NaN as equal to NaN and 0.0 as different from -0.0.
	 */
	private static int getRelativeIndex(double[] inputTimeVars, double tsPoints) {
		int index =-1;
		for(int idx = 0; idx < inputTimeVars.length ; idx++) {
			if(Double.compare(inputTimeVars[idx],tsPoints) ==0) {
				index = idx;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Generate the shared data with InputSteam for specific serializable class.
	 * @param name
	 *            The name of the shared data.
	 * @param data
	 *            Serializable data which will write to a inputStream.            
	 * @return
	 *            Tuple with inputStream.
	 */
	public static Tuple2<String, InputStream> generateSharedData(String name,
			ACSerializable data) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The whole object is serialized into memory before the stream is built, so a write
        // failure produces no partial stream.
        DataOutput dataOutput = new DataOutputStream(outStream);
        try {
            data.writeObject(dataOutput);
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR, new Object[0]);
        }
        // The returned stream reads a copy of the written bytes.
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        return new Tuple2<String, InputStream>(name, inStream);
	}
	
	/**
	 * Map the TransformationType to TSFunctionType
	 * @param type transformation adopted in the TS Model
	 * @return TSFunctionType TS Function enumeration
	 */
	public static BFSharedConst.TSFunctionType createTSFunctionType(TransformationType type) {
		BFSharedConst.TSFunctionType tsFunctionType = null;;
		// A null type throws NullPointerException. Every type other than logarithmic and square
		// root maps to "none".
		if(type.equals(TransformationType.LOGARITHMIC))
		{
			tsFunctionType = BFSharedConst.TSFunctionType.fromString("logarithmic");
		}
		else if(type.equals(TransformationType.SQUARE_ROOT)) {
			tsFunctionType = BFSharedConst.TSFunctionType.fromString("squareroot");
		}
		else {//NONE
			tsFunctionType = BFSharedConst.TSFunctionType.fromString("none");
		}
		return tsFunctionType;
	}
}// class
