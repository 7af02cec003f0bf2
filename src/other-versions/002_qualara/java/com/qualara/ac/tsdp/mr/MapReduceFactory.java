/*
 * Builds the map and reduce stages for two job types: COMPUTING, which detects metadata, and
 * TRANSPOSE, which reshapes records into series. createExecutionPlan stores the job type as the
 * "mrJobType" parameter and picks the plan class. On the map side the job type comes from parsed
 * settings, on the reduce side straight from that parameter. In COMPUTING each mapper emits one
 * serialized MetadataDetection and the reducer merges them. In TRANSPOSE both stages read
 * TransposeSharedData from the shared channel for the input data model and time range, rebuild the
 * var list and settings, and create date-time convertors before building output channels. Any
 * other job type yields null from all three methods.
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
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import org.apache.log4j.Logger;

public class MapReduceFactory {

	private static final Logger log = Logger.getLogger(MapReduceFactory.class);

	public static ExecutionPlan createExecutionPlan(MRJobType jobType, MutableParameters parameters,
			TSDPSettings settings, VarList varList, ContainerChannel inputContainer, ACSerializable mapSharedData,
			ACSerializable redShardData) {
		// Must be set before the plan is built, because createReduceOutput reads the type back
		// from this parameter with MRJobType.valueOf.
		parameters.setParameter(Parameter.makeStringParam("mrJobType", jobType.toString()));
		ExecutionPlan plan = null;

		// Only COMPUTING and TRANSPOSE build a plan; any other type returns null.
		switch (jobType) {
		case COMPUTING:
			plan = new ComputingMRPlan(parameters, settings, varList, inputContainer, mapSharedData, redShardData);
			break;
		case TRANSPOSE:
			plan = new TransposeMRPlan(parameters, settings, varList, inputContainer, mapSharedData, redShardData);
			break;
		default:
			// other types of map-reduce plan
			break;
		}
		return plan;
	}

	public static Traversable<? extends RecordChannel> createMapOutput(RecordChannel inputRecordChannel,
			RecordChannel sharedRecordChannel, Parameters parameters, ContainerChannel inputContainer) {
		DataModel inputDataModel = TSDPUtils.createNewDataModel(inputRecordChannel.getDataModel());
		VarList varList = VarListHelper.createVarList(inputDataModel, parameters);

		// The job type is taken from these parsed settings, not read straight from the "mrJobType"
		// parameter as on the reduce side.
		TSDPSettings settings = new TSDPSettings();
		settings.parseAndValidateParams(parameters, varList, inputContainer);

		Traversable<? extends RecordChannel> result = null;

		MRJobType jobType = settings.getMrJobType();
		switch (jobType) {
		case COMPUTING:
			MetadataDetection metaData = new MetadataDetection(settings, varList);
			// All input records are consumed before output is built, so the map emits one summary
			// per task.
			metaData.processRecords(inputRecordChannel.getRecordIterator());

			log.debug("Time range:" + metaData.getTimeRange());

			// The whole MetadataDetection becomes one custom channel named "mapResultsChannel"
			// under key "key", which the COMPUTING reducer reads back in mergeMapperResults.
			result = AFUtils.toTraversable(new CustomRecordChannel[] {
					RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel",
							"key", metaData) });
			break;
		case TRANSPOSE:
			// Without shared data the mapper returns null-record channels, while the reducer
			// throws in the same case.
			if (sharedRecordChannel == null) {
				return TSDPUtils.createNullRecordChannels();
			}

			TransposeSharedData sharedData = ComponentUtils.readObject(TransposeSharedData.class,
					sharedRecordChannel);

			DataModel inDataModel = sharedData.getInDataModel();
			// The var list is rebuilt from the shared input data model, replacing the one built
			// from the input channel.
			varList = VarListHelper.createVarList(inDataModel, parameters);

			// Settings are re-parsed against the new var list only when flagged; the reducer
			// always re-parses.
			if (settings.isNeedRecheck()) {
				settings = new TSDPSettings();
				settings.parseAndValidateParams(parameters, varList, inputContainer);
			}

			// The convertors are built from the shared time range's min and max before any record
			// is transposed.
			settings.createDateTimeConvertors(sharedData.getTimeRange().getMin(),
					sharedData.getTimeRange().getMax());

			result = OutRecordChannelFactory.createTransposeMapOuput(inputRecordChannel, settings, varList);

			break;
		default:
			// other types of map-reduce plan
			break;
		}

		return result;
	}

	public static Traversable<? extends RecordChannel> createReduceOutput(RecordChannel inputRecordChannel,
			RecordChannel sharedRecordChannel, Parameters parameters, ContainerChannel inputContainer,
			WritableContainer outputContainer) {
		ParamParser parser = ParamParser.getParser(parameters);
		// MRJobType.valueOf throws IllegalArgumentException if the stored string is not a constant
		// name.
		MRJobType jobType = MRJobType.valueOf(parser.getString("mrJobType"));

		Traversable<? extends RecordChannel> result = null;
		switch (jobType) {
		case COMPUTING:
			// The reducer needs the shared channel and fails rather than returning empty output.
			if (sharedRecordChannel == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}

			// read varlist
			VarList varList = ComponentUtils.readObject(VarList.class, sharedRecordChannel);
			TSDPSettings settings = new TSDPSettings();
			settings.parseAndValidateParams(parameters, varList, inputContainer);

			MetadataDetection metaData = new MetadataDetection(settings, varList);
			// The input records are the mappers' serialized MetadataDetection instances, merged
			// into this fresh one.
			metaData.mergeMapperResults(inputRecordChannel.getRecordIterator());

			log.debug("Time range" + metaData.getTimeRange());

			result = AFUtils.toTraversable(new CustomRecordChannel[] {
					RecordChannelHelper.generateCustomRecordChannel("redCustomResultsChannel",
							"key", metaData) });
			break;
		case TRANSPOSE:
			if (sharedRecordChannel == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}

			TransposeSharedData sharedData = ComponentUtils.readObject(TransposeSharedData.class,
					sharedRecordChannel);

			DataModel inDataModel = sharedData.getInDataModel();
			varList = VarListHelper.createVarList(inDataModel, parameters);

			settings = new TSDPSettings();
			settings.parseAndValidateParams(parameters, varList, inputContainer);

			settings.createDateTimeConvertors(sharedData.getTimeRange().getMin(),
					sharedData.getTimeRange().getMax());

			// The container is opened before output channels are built, since the reduce iterators
			// are given it to write into.
			outputContainer.open();
			result = OutRecordChannelFactory.createTransposeRedOuput(inputRecordChannel, settings, varList, inDataModel,
					outputContainer);
			break;
		default:
			// other types of map-reduce plan
			break;
		}

		return result;
	}
}
