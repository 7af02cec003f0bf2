/*
 * Routes a map-reduce job to the code for its stage, chosen by MRJobType. createExecutionPlan
 * records the job type as the string parameter "mrJobType" and builds the plan. On the worker
 * side, createMapOutput and createReduceOutput rebuild the settings and a VarList from the
 * parameters, then build the output record channels. The COMPUTING stage runs MetadataDetection on
 * each map's records and merges the map results in the reduce. The TRANSPOSE stage first reads
 * TransposeSharedData from the shared channel to restore the input data model and time range, then
 * hands off to OutRecordChannelFactory.
 */
package com.qualara.ac.tsdp.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.computation.MetadataDetection;
import com.qualara.ac.tsdp.settings.MRJobType;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Map-Reduces jobs factory
 *
 */
public class MapReduceFactory {

	public String copyright() {

		return "Copyright Example Vendor 2011";
	}

	private static final Logger log = Logger.getLogger(MapReduceFactory.class);

	/**
	 * Only COMPUTING and TRANSPOSE are handled; any other job type leaves plan null, so null is
	 * returned. The job type is stored in parameters before the plan is built so that
	 * createReduceOutput can recover it by name.
	 */
	public static ExecutionPlan createExecutionPlan(MRJobType jobType,
			MutableParameters parameters, TSDPSettings settings, VarList varList,
			ContainerChannel inputContainer, ACSerializable mapSharedData,
			ACSerializable redShardData) {

		 // Adds job type information to parameters
		parameters.setParameter(Parameter.makeStringParam("mrJobType", jobType.toString()));
		TSDPPlan plan = null;
		switch(jobType){
			case COMPUTING:
				plan = new ComputingMRPlan(parameters, settings, varList,
						inputContainer, mapSharedData, redShardData);
				break;
			case TRANSPOSE:
				plan = new TransposeMRPlan(parameters, settings, varList,
						inputContainer, mapSharedData, redShardData);
				break;
		}
		return (ExecutionPlan) plan;

	}

    /**
     * Create output record channels of map method
     *
     * @param inputRecordChannel
     * @param sharedRecordChannel
     * @param parameters
     * @param inputContainer
     * @return Traversable output recordChannels
     */
    public static Traversable<? extends RecordChannel> createMapOutput(RecordChannel inputRecordChannel,
    			RecordChannel sharedRecordChannel,  com.qualara.analyticframework.api.parameters.Parameters parameters,
    			ContainerChannel inputContainer){

        // The map side builds its VarList from the incoming records' data model, and it reads the
        // job type from the parsed settings.
        VarList varList = VarListHelper.createVarList(inputRecordChannel.getDataModel(), parameters);
    	TSDPSettings settings = new TSDPSettings();
    	settings.parseAndValidateParams(parameters, varList, inputContainer);

    	Traversable<? extends RecordChannel> result = null;
    	MRJobType jobType = settings.getMrJobType();

		switch(jobType){
			case COMPUTING:
				MetadataDetection metaData = new MetadataDetection(settings, varList);
				// Each mapper scans its own records. The detected metadata, including the time
				// range, is emitted as one custom record channel keyed "key" for the reducer to
				// merge.
				metaData.processRecords(inputRecordChannel.getRecordIterator());

				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Time range:" + metaData.getTimeRange());

				result = AFUtils.toTraversable(RecordChannelHelper
				            .generateCustomRecordChannel("mapResultsChannel", "key", metaData));

				break;
			case TRANSPOSE:
				// Without shared data there is no data model or time range, so the map emits the
				// null channels from TSDPUtils instead of transposing.
				if(sharedRecordChannel == null)
					return TSDPUtils.createNullRecordChannels();

				TransposeSharedData sharedData = ComponentUtils.readObject(
							TransposeSharedData.class, sharedRecordChannel);
				DataModel inDataModel = sharedData.getInDataModel();

				// The VarList is rebuilt from the data model stored in the shared data, replacing
				// the one built from this mapper's input channel.
				varList = VarListHelper.createVarList(inDataModel, parameters);
				// Output DataModel maybe changed if any variable's measurement changed
				if(settings.isNeedRecheck()){
					settings = new TSDPSettings();
					settings.parseAndValidateParams(parameters, varList, inputContainer);
				}

				// The date-time converters span the min and max of the time range carried in the
				// shared data.
				settings.createDateTimeConvertors(sharedData.getTimeRange().getMin(),
						sharedData.getTimeRange().getMax());

				result = OutRecordChannelFactory.createTransposeMapOuput(inputRecordChannel,
											settings, varList);
				break;
		}

		return result;
	}


    /**
     * Create output record channels of reduce method
     *
     * @param inputRecordChannel
     * @param sharedRecordChannel
     * @param parameters
     * @param inputContainer
     * @param outputContainer
     * @return Traversable output recordChannels
     */
    public static Traversable<? extends RecordChannel> createReduceOutput(RecordChannel inputRecordChannel,
    			RecordChannel sharedRecordChannel, com.qualara.analyticframework.api.parameters.Parameters parameters,
    			ContainerChannel inputContainer, WritableContainer outputContainer){

    	ParamParser parser = ParamParser.getParser(parameters);
    	// The job type comes from the "mrJobType" string written by createExecutionPlan;
    	// Enum.valueOf throws if that string names no MRJobType constant.
    	MRJobType jobType = MRJobType.valueOf(parser.getString("mrJobType"));
    	Traversable<? extends RecordChannel> result = null;

    	switch(jobType){
 			case COMPUTING:
 				// Both reduce stages need the shared channel and fail with INTERNAL_ERROR without
 				// it. In COMPUTING the channel carries a serialized VarList.
 				if(sharedRecordChannel == null)
 					throw new ACException(ACMessages.INTERNAL_ERROR);
 				VarList varList = ComponentUtils.readObject(VarList.class, sharedRecordChannel);

 				TSDPSettings settings = new TSDPSettings();
 				settings.parseAndValidateParams(parameters, varList, inputContainer);

 				MetadataDetection metaData = new MetadataDetection(settings, varList);
 				// Combines the per-mapper metadata records into one result, which is emitted as
 				// the custom channel "redCustomResultsChannel".
 				metaData.mergeMapperResults(inputRecordChannel.getRecordIterator());

 				if(log.isEnabledFor(Level.DEBUG))
 					log.debug("Time range" + metaData.getTimeRange());

 				result = AFUtils.toTraversable(RecordChannelHelper
 				            .generateCustomRecordChannel("redCustomResultsChannel", "key", metaData));
 				break;
 			case TRANSPOSE:
 				if(sharedRecordChannel == null)
 					throw new ACException(ACMessages.INTERNAL_ERROR);

 				TransposeSharedData sharedData = ComponentUtils.readObject(
 												TransposeSharedData.class, sharedRecordChannel);
 				DataModel inDataModel = sharedData.getInDataModel();
 				varList =  VarListHelper.createVarList(inDataModel, parameters);

 				settings = new TSDPSettings();
 				settings.parseAndValidateParams(parameters, varList, inputContainer);

 				settings.createDateTimeConvertors(sharedData.getTimeRange().getMin(),
 									sharedData.getTimeRange().getMax());

 				// The output container is opened here, before the reduce output channels that
 				// receive it are created.
 				outputContainer.open();
 				result = OutRecordChannelFactory.createTransposeRedOuput(inputRecordChannel,
 										settings, varList, inDataModel, outputContainer);
 				break;
 		}

    	return result;
	}

}
