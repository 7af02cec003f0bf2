/*
 * Drives CHAID tree growth as the controller of an iterative mapper and reducer run, keeping the
 * tree between rounds and writing PMML and StatXML when growth ends. The framework must call
 * setDataModel before init, since init builds the variable list, the settings and the root node
 * from that data model. In each round, getExecutionPlan packs the algorithm's current mapper input
 * and key count into a Plan, and postAnalyze feeds the first reducer result to growTreeByOneLevel.
 * finished reports the stop flag set there. Once export succeeds, state becomes Finished and
 * getContainerChannel hands out the two containers.
 */
package com.qualara.ac.tree.chaid;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tree.chaid.base.Plan;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.ParametersParser;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The iterative execute mode direction of CHAID tree algorithm.
 * In analytical framework, this component acts as a controller of mappers and reducers.
 */
public class ChaidIterativeExecutionDirector implements IterativeExecutionDirector,
		DataModelConsumer, ContainerProducerDirector {

	private static final Logger log = Logger
			.getLogger(ChaidIterativeExecutionDirector.class);

	private Parameters parameters = null;
	
	/**
	 * Supplied by setDataModel; init reads it for the variable list and the root node, and export
	 * reads it for StatXML.
	 */
	private DataModel dataModel = null;
	
	private VarList varList = null;

	private DirectorContext context = null;

	/**
	 * Only Initialized lets postAnalyze grow the tree, and only Finished lets getContainerChannel
	 * return a channel.
	 */
	private State state = State.Loaded;

	private Settings setting = new Settings();
	
	private CancelInfo cancelInfo = new CancelInfo();
	
	/**
	 * Set from growTreeByOneLevel after each round and returned by finished.
	 */
	private boolean stop = false;
	
	/**
	 * Built in init and kept across every round, so it carries the tree from one mapper and
	 * reducer run to the next.
	 */
	private ChaidTreeAlgorithm algorithm = null;

	/**
	 * Filled by export, with the PMML container first and the StatXML container second.
	 */
	private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();

	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tree", "chaid",
				"iterative director component of CHAID tree engine",
				SupportedParameters.getSupportedParameters());
	}

	public ExecutionPlan getExecutionPlan() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getExecutionPlan()");
		}
		// Requires init to have built algorithm; the mapper input reflects the tree after the last
		// level it grew.
		return new Plan(parameters, algorithm.getMapperInput(), varList, algorithm.getKeyCount());
	}

	public void init(Parameters parameters, DirectorContext context) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("init()");
		}
		this.parameters = parameters;
		this.context = context;
		try {

			// dataModel comes from setDataModel, so that call must come before init.
			varList = VarListHelper.createVarList(dataModel, parameters);

			ParametersParser.parse(setting, parameters, varList);
			algorithm = new ChaidTreeAlgorithm(setting, varList,
					cancelInfo, context.getApplicationInfo());
			// let metadata summary info (dataModel) create the root node
			algorithm.createRootNode(dataModel.getDataSummaries());
			
			Utility.checkCancel(cancelInfo);
			
			// Reached only when every step above succeeded; on failure, state is Failed and
			// postAnalyze does nothing.
			state = State.Initialized;

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("CHAID Tree engine is initialized");
			}
		} catch (ACException e) {
			state = State.Failed;
			Utility.reportErrorToAF(e, "init", log);
		} catch (Exception e) {
			state = State.Failed;
			Utility.reportErrorToAF(new ACException(e,
					ACMessages.UNKNOWN_ERROR), "init", log);
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("init() end");
		}
	}

	/**
	 * To deal with the analysis results coming from previous MR process, and drive
	 * the next round of iteration until it stops and final model XML is generated.
	 */
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("postAnalyze()");
		}
		try {
			if (state == State.Initialized) {

				RecordIterator reducerResultIterator = null;
				
				// Only the first result is read; any further results are ignored.
				Iterator<DirectorExecutionResults.Result> it = results.iterator();
				if (it.hasNext()) {
					DirectorExecutionResults.Result result = it.next();

					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("file path of redresult: " + result);
					}
					
					reducerResultIterator = result.asRecordChannel().getRecordIterator();
					
					// digest the analytic results
					digestAnalyzeResult(reducerResultIterator);
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("postAnalyze() end");
					}
					// On success the results are returned unchanged; a failure or any other state
					// returns null.
					return results;
				}
				// An empty result set is treated as a failure.
				state = State.Failed;
				throw new ACException("no reducer result in postAnalyze()", ACMessages.RECORD_CHANNEL_ERROR);
			} else {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("state != Initialized");
				}
			}
		} catch (ACException e) {
			state = State.Failed;
			Utility.reportErrorToAF(e, "postAnalyze", log);
		} catch (Exception e) {
			// something is wrong here...
			state = State.Failed;
			Utility.reportErrorToAF(new ACException(e,
					ACMessages.UNKNOWN_ERROR), "postAnalyze", log);
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("postAnalyze() end");
		}
		return null;
	}

	public ContainerChannel getContainerChannel() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getContainerChannel()");
		}

		ContainerChannel channel = null;

		if (State.Finished == state) {
			// The iterator is made once per channel, so every ContainerIterator from this channel
			// shares it and each container is handed out only once.
			final Iterator<ReadableContainer> itr = outputContainer.iterator();
			channel = new ContainerChannel() {
				public ContainerIterator getContainerIterator() {

					return new ContainerIterator() {

						public float getProgress() {
							return 1.0f;
						}

						public ReadableContainer next() {
							return itr.next();
						}

						public boolean hasNext() {
							return itr.hasNext();
						}

					};
				}

				public String getName() {
					return "TE_OutputContainerChannel";
				}
			};

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("getContainerChannel() end");
			}
		} else {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("getContainerChannel() end empty");
			}
		}

		return channel;
	}

	public void setDataModel(DataModel model) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("setDataModel()");
		}
		dataModel = model;

		if ((dataModel == null) && log.isEnabledFor(Level.DEBUG)) {
			log.debug("Input datamodel object is null");
		}

	}

	public boolean finished() {
		// Stays false until a round's growTreeByOneLevel returns true; a round that throws leaves
		// it unchanged.
		return stop;
	}

	public int getNumIterationsHint() {
		// Each round grows one level, so the hint is the configured maximum tree depth.
		return setting.getMaxTreeDepth();
	}
	
	/**
	 * Based on the result coming from the reducer,
	 * let the model grow by one level until it meets the stop criteria.
	 * When growing stops, generate the output as PMML and StatXML.
	 * @param reducerResultIterator
	 */
	private void digestAnalyzeResult(RecordIterator reducerResultIterator) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("digestAnalyzeResult()");
		}
		// Any exception from growth or export propagates to postAnalyze, which reports it and sets
		// Failed.
		stop = algorithm.growTreeByOneLevel(reducerResultIterator);
		if (stop) {
			algorithm.postModelBuild();
			// export PMML to output container
			export(algorithm);
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("digestAnalyzeResult() end");
		}
	}

	/**
	 * Export the model XML
	 */
	private void export(ChaidTreeAlgorithm algorithm) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("export()");
		}
		// Both containers exist before writing starts, so the failure path closes both.
		Tuple2<WritableContainer, OutputStream> pmmlOutput = Utility
				.createOutputContainer(context.getContainerService(),
						"PMML", MimeType.APPLICATION_VND_SPSS_PMML_XML);
		Tuple2<WritableContainer, OutputStream> statXMLOutput = Utility
				.createOutputContainer(context.getContainerService(),
						"StatXML", MimeType.APPLICATION_VND_SPSS_STAT_XML);
		try {
			algorithm.exportPMML(pmmlOutput._2());
			pmmlOutput._2().close();
			pmmlOutput._1().close();
			
			algorithm.exportStatXML(statXMLOutput._2(), dataModel, parameters);
			statXMLOutput._2().close();
			statXMLOutput._1().close();
			// Finished is set only after both outputs are written and closed, which is what lets
			// getContainerChannel return them.
			state = State.Finished;
		} catch (Exception e) {
			IOUtils.close(pmmlOutput._2(), pmmlOutput._1());
			IOUtils.close(statXMLOutput._2(), statXMLOutput._1());
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
		// Containers are added only after a successful export, PMML first.
		outputContainer.add(pmmlOutput._1().asReadableContainer());
		outputContainer.add(statXMLOutput._1().asReadableContainer());
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("export() end");
		}
	}
	
}
