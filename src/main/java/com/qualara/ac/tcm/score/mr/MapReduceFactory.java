package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;

/**
 *  The map-reduce factory to generate a final map-reduce result.
 */
public class MapReduceFactory {
	public String copyright(){
		return "Copyright IBM Corp. 2011";
		}
	/**
	 * create output Record channel for the wrapper map node
	 * 
	 * @param settings
	 * @param varList
	 * @param targetPredictGraph
	 * @param inputRecordChannel
	 * @param sharedData
	 * @param instructions
	 * @param tcmxmlCon
	 * @param builtModelVarList
	 * @return Record channel for output
	 */
	public static Traversable<? extends RecordChannel> createMapRecordChannelOutput(TCMScoreSettings settings,
			VarList varList, TargetPredictorGraph targetPredictGraph, RecordChannel inputRecordChannel,
			RecordChannel sharedData, RecordChannel instructions, ReadableContainer tcmxmlCon, VarList builtModelVarList) {
		
		Traversable<? extends RecordChannel> result = null;
		VarList outputVarList = null;
		
		MRJobType jobType = settings.getCurJobType();
		switch(jobType){
			case RE_ESTIMATE:
				result = OutRecordChannelFactory.createFitMapOutChannel();
				break;
			case FORECAST:
				result = OutRecordChannelFactory.createForecastMapOutChannle(settings, varList, targetPredictGraph, 
						inputRecordChannel, sharedData, instructions, tcmxmlCon, builtModelVarList);
				break;
			case FIT:
				outputVarList = TCMScoreUtils.createOutputVarList(settings, varList);
				result =  OutRecordChannelFactory.createFitMapOutChannel(settings, varList, 
						outputVarList, inputRecordChannel, sharedData, instructions, tcmxmlCon, builtModelVarList);
				break;
			case OUTPUT:
				outputVarList = TCMScoreUtils.createOutputVarList(settings, varList);
				result = OutRecordChannelFactory.createOutputChannle(
						settings, varList, builtModelVarList, outputVarList, 
						inputRecordChannel, sharedData, instructions);
				break;
			default:
				result = null;
		}
		
		return result;
	}
	
	/**
	 * create output Container channel for the wrapper map node
	 * 
	 * @param settings
	 * @param context
	 * @param inputDataVarList
	 * @param builtModelVarList
	 * @param inputRecordChannel
	 * @param instructions
	 * @param tcmxmlCon
	 * @param tsdpCon
	 * @return Container channel for output
	 */
	public static ContainerChannel createMapContainerChannelOutput(TCMScoreSettings settings,
			ComponentContext context, VarList inputDataVarList, VarList builtModelVarList, RecordChannel inputRecordChannel, 
			RecordChannel instructions, ReadableContainer tcmxmlCon, ReadableContainer tsdpCon) {
		
		ContainerChannel result = null;
		
		MRJobType jobType = settings.getCurJobType();
		switch(jobType){
		case RE_ESTIMATE:
			result = OutContainerChannelFactory.createReestimateMapContainChannelOutput(settings, context, 
					inputDataVarList, builtModelVarList, inputRecordChannel, instructions, tcmxmlCon, tsdpCon);
			break;
		case FORECAST:
			result = OutContainerChannelFactory.outputEmptyContainer();
			break;
		case FIT:
			result = OutContainerChannelFactory.outputEmptyContainer();
			break;
		case OUTPUT:
			result = OutContainerChannelFactory.outputEmptyContainer();
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * create output record channel for Reduce node
	 * @param settings
	 * @param inputVarList
	 * @param inputRecordChannel
	 * @param sharedData
	 * @param targetPredictGraph
	 * @param tcmxmlCon
	 * @param builtModelVarList
	 * 
	 * @return Reduce out Record channel 
	 */
	@SuppressWarnings("unused")
	public static Traversable<? extends RecordChannel> createReduceOutput(TCMScoreSettings settings, VarList inputVarList, RecordChannel inputRecordChannel,
			TCMScoreSharedData sharedData, TargetPredictorGraph targetPredictGraph, ReadableContainer tcmxmlCon, VarList builtModelVarList){
		
		Traversable<? extends RecordChannel> result = null;
		
		MRJobType jobType = settings.getCurJobType();
		VarList outputVarList = null;
		switch(jobType){
			case FORECAST:
				outputVarList = TCMScoreUtils.createOutputVarList(settings, inputVarList);
				result = OutRecordChannelFactory.createForecastReduceOutChannle(settings, 
						inputVarList, targetPredictGraph, inputRecordChannel,
						sharedData, tcmxmlCon, builtModelVarList);
				break;
			
			case FIT:
				outputVarList = TCMScoreUtils.createOutputVarList(settings, inputVarList);
				result = OutRecordChannelFactory.createFitReduceOutputChannle(settings, 
						inputVarList,outputVarList, inputRecordChannel,
						sharedData, tcmxmlCon, builtModelVarList);
				break;
			case OUTPUT:
				//refer the Map Record channel
				break;
			default:
				result = null;
		}
		
		return result;
	}
}
