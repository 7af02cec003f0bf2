/*
 * Runs the mapper side of outlier detection in the analytic framework. setInputData collects the
 * instruction listing the target series and the record channel that holds the data.
 * setInputContainers then finds a container the TCM parser accepts and runs detection at once.
 * runOD builds an OutlierDetection from the parsed stat XML, the model container and the variable
 * list, and export stores the results and marks the component Finished. runOD reads the fields
 * that setInputData fills, so setInputData must be called before setInputContainers.
 */
package com.qualara.ac.tcm.analysis.od;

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
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.AnalysisInstruction;
import com.qualara.ac.tcm.analysis.mapreduce.ODResults;
import com.qualara.ac.tcm.analysis.parameter.ODSettings;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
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

/**
 * 
 * Mapper component of outlier detection module.
 * 
 */
public class ODMapComponent implements AnalyticComponent, RecordProducer, Progressable
{
	private static final Logger log = Logger
		.getLogger(ODMapComponent.class);
	/**
	 * init sets this to Initialized, runOD to Running, export to Finished, errors to Failed and
	 * cancel to Canceled; setInputData and getRecordChannels each act in only one state.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private float progress = 0.0f;
	private Parameters parameters;
	private DataModel dataModel;
	private VarList varList;
	private AnalysisInstruction instruction;
	private Map<String, ACSerializable> mapResults;
	private ReadableContainer pmmlContainer;
	private StatXMLParser statXML;
	/**
	 * It is created here so that setInputContainers can set T from the stat XML before
	 * ParameterParser fills in the rest during runOD.
	 */
	private ODSettings settings = new ODSettings();
	private RecordChannel recordChannel;
	private TSDPOutput tsdpOutput;

	public ComponentDescriptor getDescriptor()
	{
		return new ACComponentDescriptor("tcm", "od_mapper",
			"mapper component of od component of TCM engine", SupportedParameter
				.getODSupportedParameters());
	}

	public void init(ComponentContext arg0, Parameters arg1)
	{
		state = ACConstants.State.Initialized;
		parameters = arg1;

	}

	public void release()
	{

	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> arg0)
	{
		TCMXMLParser tcmParser = new TCMXMLParser();
		Traversable<ContainerChannel> iter = arg0.build();
		if (iter.hasNext())
		{
			ContainerIterator containerIter = iter.next().getContainerIterator();
			ReadableContainer inputContainer;
			// Containers of the first channel are tried in order until the parser accepts one; if
			// none is accepted, the loop just ends and the getters below are still read.
			do
			{
				if (!containerIter.hasNext())
				{
					break;
				}
				inputContainer = containerIter.next();
			} while (!tcmParser.parse(inputContainer));
		}
		pmmlContainer = tcmParser.getPmmlContainer();
		statXML = tcmParser.getStatXML();
		tsdpOutput = tcmParser.getTsdpOutput();
		settings.setT(statXML.getT());
		// Detection runs here, so instruction, recordChannel and varList must already be set.
		runOD();
	}

	public void setInputData(TraversableBuilder<RecordChannel> arg0)
	{
		// Inputs are taken only after init; in any other state, Canceled included, the call does
		// nothing.
		if (state == ACConstants.State.Initialized)
		{
			try
			{
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(arg0);
				while (iter.hasNext())
				{
					RecordChannel recChannel = iter.next();
					String name = recChannel.getName();
					// The shared data channel is skipped and "mapInstructions" becomes the target
					// list; any other channel is taken as the data channel, so if several arrive
					// the last one wins.
					if ("mapSharedDataChannel".equals(name))
						continue;
					if ("mapInstructions".equals(name))
					{
						instruction = ComponentUtils.readObject(
							AnalysisInstruction.class, recChannel);
					}
					else
					{
						this.recordChannel = recChannel;
						this.dataModel = recChannel.getDataModel();
						this.varList = VarListHelper.createVarList(dataModel, parameters);
						// input channel
					}
				}
				progress = 0.1f;
			}
			catch (ACException e)
			{
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR))
					log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				throw e;
			}
			catch (Exception e)
			{
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR))
					log.error("Set input data error: " + e);
				throw new ACException(e, ACMessages.UNKNOWN_ERROR, new Object[0]);
			}
		}
	}

	public void cancel()
	{
		state = ACConstants.State.Canceled;
	}

	/**
	 * Returns null until export has run; after that it returns a one-shot traversable that yields
	 * one channel wrapping mapResults.
	 */
	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		if (ACConstants.State.Finished == (state))
		{

			return new Traversable<RecordChannel>()
			{
				boolean hasNext = true;

				public boolean hasNext()
				{
					return hasNext;
				}

				public RecordChannel next()
				{
					hasNext = false;
					return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
						"mapResultsChannel", mapResults);
				}
			};
		}
		return null;
	}

	public float getProgress()
	{
		return progress;
	}

	private void runOD()
	{
		try
		{
			state = ACConstants.State.Running;
			ParameterParser.parseODSettings(settings, parameters, tsdpOutput);

			// checkTimeRange runs on the time range that the settings parse produced, before any
			// record is read.
			settings.checkTimeRange();
			int[] dimMetricFieldIndex = Utility.getDimMetricFieldIndex(this.varList,
				statXML.getDimFields(), statXML.getMetricField());
			int valuesFieldIndex = this.varList.indexOf(statXML.getValueField());
			List<FieldID> targets = this.instruction.getSeries();
			OutlierDetection od = new OutlierDetection(settings, statXML, pmmlContainer, varList);
			FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList, // original
																						// varlist
				statXML.getVarList(), // final varList
				recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex,
				settings.isDataEncoded());
			ODResults odResults = od.run(seriesRecordIterator, targets);
			export(odResults);

		}
		catch (ACException e)
		{
			// Only error code AEQTC0308E becomes a result, with code 1 and the error's parameters,
			// so the component still finishes and passes the problem downstream; any other
			// ACException fails the component and is rethrown.
			if (!e.getLocMsg().getCode().equals("AEQTC0308E"))
			{
				state = ACConstants.State.Failed;
				throw e;
			}
			else
			{
				// record this error in the results instead of failing
				ODResults odResults = new ODResults();
				// set the error information
				odResults.setCode(1);
				odResults.setObjArguments(e.getLocMsg().getParams());
				export(odResults);
			}
		}
		catch (Exception e)
		{
			state = ACConstants.State.Failed;
			if (log.isEnabledFor(Level.ERROR))
			{
				log.error("Failed to run OD : " + e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR, new Object[0]);
		}

	}

	private void export(ODResults odResults)
	{

		// Results sit under key "0", and setting Finished is what lets getRecordChannels return
		// them.
		mapResults = ACMapReduceUtils.createResults("0", odResults);

		progress = 1.0f;
		state = ACConstants.State.Finished;
	}
}
