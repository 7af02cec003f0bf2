/*
 * Runs the map side of scenario analysis: init keeps the parameters, setInputData reads the
 * instruction and data channels and builds the variable list, and setInputContainers parses the
 * model containers and then runs the analysis straight away. Because runSA reads the variable
 * list, the instruction and the data channel, setInputData must be called before
 * setInputContainers. Each target series named in the instruction is analysed on its own, and the
 * results are merged into one SAResults. export stores the results and marks the component
 * Finished, after which getRecordChannels hands out a single results channel.
 */
package com.qualara.ac.tcm.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.AnalysisInstruction;
import com.qualara.ac.tcm.analysis.mapreduce.SAResults;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SAMapComponent implements AnalyticComponent, RecordProducer, Progressable {
	private final static Logger log = Logger.getLogger(SAMapComponent.class);

	/**
	 * Goes from Loaded to Initialized in init, to Running in runSA, and then to Finished or
	 * Failed; cancel sets Canceled. setInputData acts only while Initialized, and
	 * getRecordChannels returns a channel only once Finished.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	/**
	 * Set to 0.10 once the input channels are read and to 1.0 by export.
	 */
	private float progress = 0.0f;

	private Parameters parameters;

	private DataModel dataModel;
	private VarList varList;
	private AnalysisInstruction instruction;
	private Map<String, ACSerializable> mapResults;

	private ReadableContainer pmmlContainer;
	private StatXMLParser statXML;
	/**
	 * Created up front so that setInputContainers can store T before runSA fills in the remaining
	 * settings from the parameters.
	 */
	private SASettings settings = new SASettings();
	private RecordChannel recordChannel;
	private TargetPredictorGraph graph;
	private TSDPOutput tsdpOutput;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tcm", "sa_mapper",
				"mapper component of sa component of TCM engine",
				SupportedParameter.getSASupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		state = ACConstants.State.Initialized;
		this.parameters = parameters;
	}

	@Override
	public void release() {

	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containerBuilder) {
		TCMXMLParser tcmParser = new TCMXMLParser();
		Traversable<ContainerChannel> iter = containerBuilder.build();
		if(iter.hasNext()) {
			ContainerIterator containerIter = iter.next().getContainerIterator();
			ReadableContainer inputContainer = null;
			// Takes the containers in order and stops at the first one the parser accepts; the
			// getters below read whatever that parse stored.
			while(containerIter.hasNext()) {
				inputContainer = containerIter.next();
				if(tcmParser.parse(inputContainer))
					break;
			}
		}
		
		pmmlContainer = tcmParser.getPmmlContainer();
		statXML = tcmParser.getStatXML();
		graph = tcmParser.getGraph();
		tsdpOutput = tcmParser.getTsdpOutput();
		
		// T comes from the parsed stat XML and must be set before runSA starts, because runSA
		// parses the rest of the settings on top of it.
		settings.setT(statXML.getT());
		runSA();
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> recordBuilder) {
		if(state == ACConstants.State.Initialized) {
			try {
				Traversable<RecordChannel> iter = AFUtils
						.filterOutCustomRecordChannels(recordBuilder);
				while (iter.hasNext()) {
					RecordChannel recChannel = iter.next();
					String name = recChannel.getName();
					// Matching the shared channel by name keeps it out of the last branch, which
					// would otherwise take it as the data channel.
					if ("mapSharedDataChannel".equals(name)) {
						// shared data is not used by this component
					} else if ("mapInstructions".equals(name)) {
						instruction = ComponentUtils.readObject(
								AnalysisInstruction.class, recChannel);
					} else {
						recordChannel = recChannel;
						dataModel = recChannel.getDataModel();
						varList = VarListHelper.createVarList(dataModel, parameters);
					}
				}

				progress = 0.10f;
			} catch (ACException e) {
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR))
					log.error("Error occurred:" + e + "Error message:"
							+ e.getMessage(), e);
				// An ACException is rethrown unchanged, while any other exception is wrapped as
				// UNKNOWN_ERROR below; the state is Failed in both cases.
				throw e;
			} catch (Exception e) {
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Set input data error: " + e);
				}
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
		}
	}

	@Override
	public void cancel() {
		state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (ACConstants.State.Finished == state) {
			// Yields exactly one channel, because next clears the flag and hasNext is false after
			// the first call.
			return new Traversable<RecordChannel>() {
				boolean hasNext = true;
				@Override
				public boolean hasNext() {
					return hasNext;
				}

				@Override
				public RecordChannel next() {
					hasNext = false;
					return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
							"mapResultsChannel",
							mapResults);
				}

			};
		}
		// Before Finished, including after Failed or Canceled, no channels are offered.
		return null;
	}

	@Override
	public float getProgress() {
		return progress;
	}

	private void runSA() {
		SAResults saResults = new SAResults();
		try {
			state = ACConstants.State.Running;
			ParameterParser.parseSASettings(settings, parameters, tsdpOutput);

			// The field indexes are worked out once and reused for every target.
			int[] dimMetricFieldIndex = Utility.getDimMetricFieldIndex(varList, statXML.getDimFields(),
					statXML.getMetricField());
			int valuesFieldIndex = varList.indexOf(statXML.getValueField());
			// The number of time points is the element count of the list variable found at the
			// values field.
			settings.setNumOfTimePoints(Utility.getListVariableElementCount(varList, valuesFieldIndex));
			ScenarioAnalysis sa = new ScenarioAnalysis(settings, statXML,
					pmmlContainer, graph, varList);

			FieldID rootSeries = instruction.getTarget();
			List<FieldID> targets = instruction.getSeries();
			if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
				log.debug("All targets: " + targets);

			for (FieldID target : targets) {
				if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
					log.debug("The target series: " + target);

				// A new FieldRecordIterator is built for each target around a record iterator
				// taken again from the channel, so each target's pass gets its own iterator.
				FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(
						varList, statXML.getVarList(),
						recordChannel.getRecordIterator(), dimMetricFieldIndex,
						valuesFieldIndex, settings.isDataEncoded());

				// Each target's result is merged into the same SAResults, so the export holds all
				// targets together.
				saResults.merge(sa.run(seriesRecordIterator, rootSeries,
						target));
			}

			// Substituted values are attached only when the settings ask for them to be taken from
			// the data.
			if (settings.isGetSubstitutedValuesFromData()) {
				saResults.setSubstitutedValues(settings
						.getSubstitutedValues());
			}
			export(saResults);
		} catch (ACException e) {
			// This one code is reported rather than failed: the results so far get code 1 and the
			// message parameters, and are exported so the component still finishes. Any other
			// ACException sets Failed and is rethrown.
			if (e.getLocMsg().getCode()
					.equals("AEQTC0308E")) {
				saResults.setCode(1);
				saResults.setObjArguments(e.getLocMsg().getParams());
				export(saResults);
			} else {
				state = ACConstants.State.Failed;
				throw e;
			}
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Failed to run OD : " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * Export the map results.
	 * 
	 * @param saResult
	 *            the map result
	 */
	private void export(SAResults saResult) {
		// The results are stored under the key "0". export is the only place that sets the state
		// to Finished, which is what allows getRecordChannels to return a channel.
		mapResults = ACMapReduceUtils.createResults(
				"0", saResult);
		progress = 1.0f;
		state = ACConstants.State.Finished;
	}
}
