/*
 * Drives the SVM fit as a sequence of map-reduce passes. init builds the variable list from the
 * data model given to setDataModel, parses the settings and creates an SVMController. The
 * framework then asks getExecutionPlan for the current jobType, runs it, and passes the results to
 * postAnalyze. postAnalyze lets the controller consume them and moves jobType through
 * COMPUTE_INITIAL_VALUE, ESTIMATION, POST_ESTIMATION_FIRST and, for a continuous target,
 * POST_ESTIMATION_SECOND. Once state is Finished, finished reports true and getContainerChannel
 * serves the exported output containers.
 */
package com.qualara.ac.svm;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.base.SVMDataModelHelper;
import com.qualara.ac.svm.base.SVMMessageService;
import com.qualara.ac.svm.mr.SVMController;
import com.qualara.ac.svm.settings.SVMSettingParser;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.ac.svm.settings.SVMSupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SVMIterativeExecutionDirector implements
		IterativeExecutionDirector, ContainerProducerDirector,
		DataModelConsumer {

	/**
	 * Times each pass: a job is started in getExecutionPlan, closed in postAnalyze, and dumped
	 * when finished() sees Finished.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();
	SVMSettings settings = null;
	VarList varList = null;
	/**
	 * Becomes Initialized after a successful init, Finished after the last pass exports, and
	 * Failed when postAnalyze throws. postAnalyze acts only while the state is Initialized.
	 */
	ACConstants.State state = ACConstants.State.Loaded;
	private static final Logger log = Logger
			.getLogger(SVMIterativeExecutionDirector.class);
	private DataModel dataModel = null;
	private MutableParameters parameters = null;
	/**
	 * Handed to the controller in init, and iterated by getContainerChannel after export.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

	/**
	 * Changed only by postAnalyze, after the controller has consumed the results of the pass just
	 * run.
	 */
	private MapReduceJob jobType = MapReduceJob.COMPUTE_INITIAL_VALUE;
    private SVMController controller = null;
    /**
     * True when the dependent variable is continuous; it enables the second post-estimation pass
     * and raises the iteration hint.
     */
    private boolean isContTarget = false;

	public SVMIterativeExecutionDirector() {
	}

	public DirectorDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter getDescriptor");
		}
		return new ACDirectorDescriptor("svm", "svm",
				"iterative director component of linear support vector machine engine",
				SVMSupportedParameters.getSupportedParameters());
	}

	public ExecutionPlan getExecutionPlan() {
		this.acLog.startMRJob(jobType.toString());//log
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter ExecutionPlan");
		}
		// Needs the controller built by a successful init, so it must not be called before init.
		ExecutionPlan e=controller.getExecutionPlan(this.jobType);
		return e;
	}

	public void init(Parameters parameters, DirectorContext context) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter init");
		}
		// The mutable copy is shared by the variable list builder, the settings parser and the
		// controller.
		this.parameters = new MutableParameters(parameters);
		// Registers the framework's message service with the shared SVMMessageService instance for
		// later messages.
		SVMMessageService.getIntance().setMessageService(
				context.getMessageService());
		try {
			varList = VarListHelper.createVarList(dataModel, this.parameters);
			SVMSettingParser parser = new SVMSettingParser(varList, this.parameters);
			this.settings = parser.parse();

			// check target variable type
			Variable targVar = varList.getVar(settings
					.getRegSettings().getDependent());
			isContTarget = targVar.isContinuous();

			// Apply transformation to varlist
			SVMDataModelHelper dataModelHelper = new SVMDataModelHelper(settings);
			// Encoders are adjusted before the controller is created, so the controller receives
			// the adjusted variable list.
			dataModelHelper.adjustEncodersForVarList(varList);

			controller = new SVMController(context.getContainerService(),
					outputContainers, context.getApplicationInfo(), dataModel,
					settings, varList, this.parameters);
			state = ACConstants.State.Initialized;
		} catch (ACException e) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occurred:" + e);
			}
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR, new Object[0]);
		}
	}

	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults previousResults) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("LSVM Director: Enter postAnalyze");
		}
		try {
			// Returns null without advancing when init did not complete, or when the run has
			// already finished or failed.
			if (state != ACConstants.State.Initialized) {
				return null;
			}
			this.acLog.endOfMRComputation();
			// Must run before the switch below, because the controller interprets the results by
			// the job type that produced them.
			controller.consumeReducerResults(jobType, previousResults);
			this.acLog.endOfContoller(); //log

			switch (jobType) {
			case COMPUTE_INITIAL_VALUE:
				jobType = MapReduceJob.ESTIMATION;
				break;
			case ESTIMATION:
				jobType = MapReduceJob.POST_ESTIMATION_FIRST;
				break;
			case POST_ESTIMATION_FIRST:
				// A continuous target that the controller does not yet report as finished gets a
				// fourth pass. Every other case exports now, so a categorical target ends after
				// three passes.
				if (isContTarget && !controller.isFinished()) {
					jobType = MapReduceJob.POST_ESTIMATION_SECOND;
				} else {
					controller.export();
					state = ACConstants.State.Finished;
				}
				break;
			case POST_ESTIMATION_SECOND:
				controller.export();
				state = ACConstants.State.Finished;
				break;
			}
			// The incoming results are returned unchanged.
			return previousResults;
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Error occured while post analyzing: " + e);
			}
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Unknown error occured while post analyzing: " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR, new Object[0]);
		}
	}

	public void setDataModel(DataModel model) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter setDataModel");
		}
		this.dataModel = model;
		if ((this.dataModel == null) && log.isEnabledFor(Level.ERROR)) {
			log.error("Input datamodel object is null");
		}

	}
	
	/**
	 * Notes: PMML model related container.
	 */
	public ContainerChannel getContainerChannel() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Enter getContainerChannel");
		}
		// Only a finished run yields a channel; every other state returns null below.
		if (state == ACConstants.State.Finished) {
			try {
				// Export runs again before the containers are read. An IOException is reported as
				// an ACException with PMML_EXPORT_ERROR.
				controller.export();
			} catch (IOException e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("SVM execution director: I/O error in export");
				}
				throw new ACException(ACMessages.PMML_EXPORT_ERROR);
			}
			// Created once per channel, so every iterator obtained from the returned channel
			// shares it, and containers taken by one are not seen by another.
			final Iterator<ReadableContainer> itc = outputContainers.iterator();

			return new com.qualara.analyticframework.api.pull.ContainerChannel() {
				public com.qualara.analyticframework.api.pull.ContainerIterator getContainerIterator() {
					return new com.qualara.analyticframework.api.pull.ContainerIterator() {
						public ReadableContainer next() {
							return itc.next();
						}

						public boolean hasNext() {
							return itc.hasNext();
						}

						// Fixed at 1 because all containers already exist when the channel is
						// handed out.
						public float getProgress() {
							return 1;
						}

					};
				}

				public String getName() {
					return "SVM_OutputContainerChannel";
				}
			};
		}
		return null;
	}

	public boolean finished() {
		boolean ret = false;
		if (state == ACConstants.State.Finished) {
			ret = true;
			// The job log is dumped on each call that finds the run finished, not just the first.
			this.acLog.dumpLogInfo();//log
		}
		return ret;
	}

	public int getNumIterationsHint() {
		// The hint is 22, or 23 when the target is continuous, which allows for the extra
		// POST_ESTIMATION_SECOND pass only a continuous target can take.
		int result =22;
		if(isContTarget){
			result++;
		}
		return result;
	}

}
