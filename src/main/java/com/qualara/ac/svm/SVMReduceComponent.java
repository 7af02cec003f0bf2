/*
 * Runs the reducer side of one SVM map-reduce pass. init copies the parameters and reads the job
 * type from them. setInputData, which is accepted once, takes the reducer's data iterator from the
 * input channels. getRecordChannels then hands that iterator, the parameters and the job type to
 * SVMMapReduceFactory to build the output records. The state moves from Loaded to Initialized to
 * Running, becomes Failed on an input error and Canceled after cancel.
 */
package com.qualara.ac.svm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMUtility;
import com.qualara.ac.svm.mr.SVMMapReduceFactory;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.ac.svm.settings.SVMSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.listeners.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * SVMReduce Component class. This class instantiates appropriate reduce job
 * type.
 * 
 */
public class SVMReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	private static final Logger log = Logger
			.getLogger(SVMReduceComponent.class);
	private Parameters parameters = null;
	SVMSettings settings = null;
	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * Set by cancel, which also moves the state to Canceled.
	 */
	private CancelInfo cancelInfo = new CancelInfo();
	ProgressListener progressListener = null;
	private float progress = 0;
	MapReduceJob jobType = MapReduceJob.COMPUTE_INITIAL_VALUE;
	/**
	 * Set to the last input channel not named redSharedDataChannel, and null until setInputData
	 * succeeds. This is the iterator getRecordChannels passes to the factory.
	 */
	RecordIterator dataIter = null;

	public void cancel() {
		cancelInfo.setCancel();
		state = ACConstants.State.Canceled;
	}

	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter getRecordChannels");
		}
		return SVMMapReduceFactory.createOutputRecordChannel(dataIter,
				this.parameters, jobType);

	}

	public float getProgress() {
		return progress;
	}

	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("svm", "svm_reducer",
				"reducer component of linear support vector machine engine",
				SVMSupportedParameters.getSupportedParameters());

	}

	public void init(ComponentContext context, Parameters parameters) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("init");
		}

		this.parameters = new Parameters(parameters);
		// Read from the caller's parameters, which hold the same entries as the copy stored above.
		jobType = SVMUtility.getJobType(parameters);
		state = ACConstants.State.Initialized;
	}

	public void release() {
		// Unimplemented for now

	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> container) {
		// Unimplemented for now

	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("setInputData");
		}

		// Only the first call after init does any work. A repeat call, or one made after cancel or
		// failure, returns without touching dataIter.
		if (state != ACConstants.State.Initialized) {
			return;
		}
		state = ACConstants.State.Running;

		try {
			DataInput sharedData = null;
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				RecordChannel recordChannel = iter.next();
				String name = recordChannel.getName();
				RecordIterator recordIter = recordChannel.getRecordIterator();

				// Only the first record of the shared data channel is deserialized. Every other
				// channel overwrites dataIter, so with several data channels the last one wins.
				if ("redSharedDataChannel".equals(name)) {
					Record record = recordIter.next();
					sharedData = ACSerializationUtils.createDataInput(record);
				} else {
					this.dataIter = recordIter;
				}
			}
			// Progress is 0.1 once the channels are scanned and 1 on normal return; a thrown error
			// leaves it at 0.
			progress = (float) 0.1;

		} catch (ACException e) {
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occurred:" + e + "Error message:"
						+ e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Set input data error: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR, new Object[0]);
		}
		progress = 1;
	}
}
