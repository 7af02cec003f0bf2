/*
 * Runs the map task of scoring. setInputContainers picks up a TSDPOutput and the model container,
 * setInputData picks up the map instruction and the data channel, and getRecordChannels builds
 * TSScoreSettings from all of them. getRecordChannels then returns the mapper output from
 * OutRecordChannelFactory, so both setters and init must run before it. Settings are derived as in
 * the director, except that the time-point count is updated only when a data channel arrived.
 * cancel and release do nothing, and getProgress returns 0.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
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
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScoreMapComponent implements AnalyticComponent, RecordProducer, Progressable {
	private static Logger log = Logger.getLogger(ScoreMapComponent.class);

	private ComponentContext context = null;
	private Parameters parameters = null;
	private TSScoreSettings settings = null;

	/**
	 * The container with more than one entry; it is kept as received and parsed in
	 * getRecordChannels.
	 */
	private ReadableContainer tsContainer = null;
	private ContainerParser conParser = null;
	private TSDPOutput inputTsdpOutput = null;

	private RecordChannel recordChannel = null;
	private MapInstruction instruction = null;
	private DataModel dataModel = null;
	/**
	 * Var list of the data channel; if no data channel arrives it stays null, and the time-point
	 * count is then not updated from the data.
	 */
	private VarList varList = null;
	private VarList builtModelVarList = null;

	public void cancel() {
	}

	public float getProgress() {
		return 0;
	}

	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "score_mapper", "score mapper component of of time series engine", TSScoreSupportedParameters.getSupportedParameters());
	}

	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> containers = inputContainers.build();
		// Walks every container of every channel; a container with at most one entry must hold
		// TSDPOutput.json, and the later of several containers of one kind wins.
		while (containers.hasNext()) {
			ContainerChannel containerChannel = containers.next();
			if (log.isEnabledFor(Level.DEBUG)) log.debug("Container channel name: " + containerChannel.getName());

			ContainerIterator it = containerChannel.getContainerIterator();
			while (it.hasNext()) {
				ReadableContainer readCont = it.next();
				readCont.open();
				if (log.isEnabledFor(Level.DEBUG)) log.debug("Readable container name: " + readCont.getName());

				// this should be the smaller container	
				if (readCont.getEntriesSet().size() <= 1) {
					InputStream is = readCont.getEntry("TSDPOutput.json").getData();
					if (is != null) {
						inputTsdpOutput = new TSDPOutput(is, true, true);
						IOUtils.close(readCont);
					} else {
						IOUtils.close(readCont);
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
				} else { // this is the bigger one which contains time series data
					IOUtils.close(readCont);
					tsContainer = readCont;
				} //end of if-else
			}
		}
	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom channels are filtered out first; the shared-data channel is skipped,
		// mapInstructions is deserialized into the instruction, and any other channel is taken as
		// the data, the last one winning.
		Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
		RecordChannel recChannel = null;
		while (iter.hasNext()) {
			recChannel = iter.next();
			String name = recChannel.getName();

			if ("mapSharedDataChannel".equals(name)) {
				continue;
			}

			if (name.equals("mapInstructions")) {
				instruction = ComponentUtils.readObject(MapInstruction.class, recChannel);
			} else {// should be the actual data
				recordChannel = recChannel;

				dataModel = recChannel.getDataModel();
				// Uses the parameters from init, so init must precede this call.
				varList = VarListHelper.createVarList(dataModel, parameters);
			}

		}
	}

	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Requires setInputData to have read a mapInstructions channel, since instruction is
		// dereferenced here.
		if (instruction.getEntryList().size() != 0) {
			conParser = new ContainerParser(tsContainer);
		} else {
			conParser = new ContainerParser(tsContainer);
		}
		builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);

		// Both TSDPOutputs are needed for the relative index; without either, the input is
		// rejected with INVALID_INPUT_CONTAINER.
		if (conParser.getTsdpOutput() != null && inputTsdpOutput != null) {
			int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
			settings = new TSScoreSettings();
			settings.setTsIndex(index);

			settings = TSScoreParameterParser.createSetting(parameters, context.getMessageService(), builtModelVarList, conParser, settings);

			// update number of time points with the actual run time data and other info
			if (varList != null) {
				ListEncoder encoder = (ListEncoder) varList.getVar(settings.getValuesFieldIndex()).getEncoder();
				settings.setNumOfTimePoints(encoder.getElementCount());
			}
			settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());

			// e.g. with 24 time points the last index is 23, so index 20 sets the future flag.
			if (index < settings.getNumOfTimePoints() - 1) {
				settings.setHasfutures(true);
			}

			// The map output channel receives the settings together with the raw inputs, the
			// container and its parser.
			return OutRecordChannelFactory.createTaskMapOutChannle(settings, varList, instruction, recordChannel, tsContainer, builtModelVarList, conParser);
		} else {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
	}

	public void release() {
	}

}
