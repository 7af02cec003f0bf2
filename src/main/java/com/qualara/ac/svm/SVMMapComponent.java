/*
 * Runs the mapper side of one SVM map-reduce pass. init takes the parameters, unwrapping them from
 * a "clientParameter" struct when one is present, along with the task id and the job type named by
 * the parameters. setInputData then sorts the input record channels by name into ADMM results, a
 * cached-records object, serialized shared data and the main data stream, and parses settings from
 * the main stream's data model. getRecordChannels passes all of this to SVMMapReduceFactory, which
 * builds the output for the current job type, so it must follow setInputData.
 */
package com.qualara.ac.svm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.svm.admmhelper.ADMMHelper;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMUtility;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.ac.svm.mr.SVMMapReduceFactory;
import com.qualara.ac.svm.settings.SVMSettingParser;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.ac.svm.settings.SVMSupportedParameters;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SVMMapComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	private static final Logger log = Logger.getLogger(SVMMapComponent.class);
	/**
	 * Holds either the members of the clientParameter struct or a copy of the parameters given to
	 * init; stays null if init received null.
	 */
	private Parameters parameters;
	private DataModel dataModel = null;
	private ACConstants.State state = ACConstants.State.Loaded;
	private DataInput sharedData = null;
	private float progress = 0;
	private VarList varList = null;
	/**
	 * Read from the parameters in init. Only the ESTIMATION pass loads the cache channel.
	 */
	MapReduceJob jobType = MapReduceJob.COMPUTE_INITIAL_VALUE;
	SVMSettings settings = null;
	RecordIterator dataIter = null;
	/**
	 * Keeps 0 when the context has no task.id property.
	 */
	int taskId = 0;
	/**
	 * Holds the result taken from ToClientRecordChannel. The previous value is passed back into
	 * the extractor each time such a channel arrives.
	 */
	SVMAccumStats fromADMMMapper = null;
	/**
	 * Loaded from cacheChannel on the ESTIMATION pass; otherwise replaced by a new empty object at
	 * the end of setInputData.
	 */
	private CachedRecords cachedRecords;

	@Override
	public void cancel() {
		// Unimplemented for now
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("getRecordChannels");
		}

		// settings.isLargeP() relies on settings having been parsed from the main data channel in
		// setInputData.
		return SVMMapReduceFactory.createOutputRecordChannel(dataIter, sharedData,
				parameters, varList, jobType, fromADMMMapper, cachedRecords, settings.isLargeP());
	}

	@Override
	public float getProgress() {
		return this.progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter getDescriptor");
		}
		return new ACComponentDescriptor("svm", "svm_mapper",
				"mapper component of linear support vector machine engine",
				SVMSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter init");
		}

		this.state = ACConstants.State.Initialized;
		
		if (parameters != null) {
			// When clientParameter is present, its struct members become the whole parameter set
			// and the outer parameters are not kept.
			if (parameters.getParameter("clientParameter") != null) {
				Iterator<Parameter> it = ((StructParamValue) parameters
						.getParameter("clientParameter").getValue()).iterator();
				List<Parameter> params = new ArrayList<Parameter>();
				while (it.hasNext()) {
					params.add(it.next());
				}
				this.parameters = new Parameters(params);
			} else {
				this.parameters = new Parameters(parameters);
			}
		}

		// Acquire task id information
		ContextProperties properties = context.getProperties();
		// getInt yields an Integer, so a missing property is null and leaves taskId at its
		// default.
		Integer idValue = properties.getInt("task.id");
		if (idValue != null) {
			this.taskId = idValue;
		}

		// Read from the parameter set just built, so when a clientParameter struct was given, the
		// job type comes from its contents.
		jobType = SVMUtility.getJobType(this.parameters);
		
		this.state = ACConstants.State.Initialized;
	}

	@Override
	public void release() {
		// Unimplemented for now
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> paramTraversable) {
		// Unimplemented for now
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputChannels) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter setInputData");
		}

		if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
			log.debug("jobName:" + jobType.toString());
		}
		
		try {
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputChannels);
			
			boolean isCached = false;
			while (iter.hasNext()) {
				RecordChannel recordChannel = iter.next();
				String name = recordChannel.getName();
				RecordIterator recordIter = recordChannel.getRecordIterator();
				if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
					log.debug("Current channel name: " + name);
				}

				// Channels are told apart by name. Any name not matched below is treated as the
				// main data channel.
				if (name.equals("ToClientRecordChannel")) {
					fromADMMMapper = ADMMHelper.extractResultFromADMMMapper(
							recordIter, settings, fromADMMMapper);
				} else if(name.equals("cacheChannel")){
					// The cache is loaded once per component, and only on the ESTIMATION pass.
					// Field 0 of the first record holds the CachedRecords object; an empty channel
					// loads nothing.
					if(jobType == MapReduceJob.ESTIMATION 
							&& this.cachedRecords == null){
						Record record = null;
						if(recordIter.hasNext()){
							record = recordIter.next();
							cachedRecords = (CachedRecords)record.getField(0).getUnderlyingValue();
							isCached = true;
						}
						
					}
				}else if (name.equals("mapSharedDataChannel")) {
					// Only the first record is read and turned into the shared DataInput.
					Record record = recordIter.next();
					sharedData = SVMUtility.createDataInput(record);
				} else {
					dataModel = recordChannel.getDataModel();
					this.dataIter = recordIter;

					// The variable list and settings are rebuilt from this channel's data model
					// each time a data channel arrives.
					varList = VarListHelper.createVarList(this.dataModel,
							this.parameters);
					
					SVMSettingParser parser = new SVMSettingParser(varList, this.parameters);
					this.settings = parser.parse();
					
					state = ACConstants.State.Initialized;
				}

			}
			
			// isCached is true only when this call loaded the cache. In every other case,
			// including a repeat ESTIMATION call, cachedRecords becomes a new empty object.
			if(!isCached){
				this.cachedRecords = new CachedRecords();
			}
		}
		
		 catch (ACException e) {
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Error occurred:" + e);
				}
				throw e;
			} catch (Exception e) {
				throw new ACException(e, ACMessages.UNKNOWN_ERROR,
						new Object[0]);
			}
	}
}
