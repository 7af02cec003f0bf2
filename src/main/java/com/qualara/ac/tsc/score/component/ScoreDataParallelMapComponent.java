/*
 * Data-parallel mapper for time series scoring that gathers three inputs and passes them to
 * OutRecordChannelFactory to build its output channels. setInputContainers separates the model
 * container from the single-entry TSDPOutput container. setInputData separates the shared-data
 * channel from the record channel. getRecordChannels then derives the scoring settings, so init
 * and both setters must run before it.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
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
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScoreDataParallelMapComponent implements AnalyticComponent,
		Progressable, RecordProducer {
	private static Logger log = Logger.getLogger(ScoreDataParallelMapComponent.class);
	private ComponentContext context = null;
	private Parameters parameters = null;
	private TSScoreSettings settings = null;
	private ReadableContainer tsContainer = null;
	private ContainerParser conParser = null;
	/**
	 * Parsed from the container that holds only TSDPOutput.json; its encode flag and its position
	 * in the model's output shape the settings.
	 */
	private TSDPOutput inputTsdpOutput = null;

	/**
	 * Whichever non-shared channel setInputData sees last; its data model supplies
	 * inputDataVarList.
	 */
	private RecordChannel recordChannel = null;
	private RecordChannel sharedDataChannel = null;

	private VarList inputDataVarList = null;
	private VarList builtModelVarList = null;

	@Override
	public void cancel() {
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Starts from fresh settings so that the series index can be set before the parameter
		// parser fills in the rest.
		settings = new TSScoreSettings();
		// The index is the position of the input TSDPOutput relative to the model's own
		// TSDPOutput.
		int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(),
				inputTsdpOutput);
		settings.setTsIndex(index);
		settings = TSScoreParameterParser.createSetting(parameters,
				context.getMessageService(), builtModelVarList, conParser,
				settings);

		// When an input record channel is present, the values field must use a ListEncoder, and
		// its element count becomes the number of time points; otherwise the count stays whatever
		// the parser set.
		if (inputDataVarList != null) {
			ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(
					settings.getValuesFieldIndex()).getEncoder();
			settings.setNumOfTimePoints(encoder.getElementCount());
		}

		// The encoded flag comes from the input TSDPOutput and not from the parameters.
		settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());

		// set if need to prepare the futures or not
		if (index < settings.getNumOfTimePoints() - 1) {
			settings.setHasfutures(true);
		}

		// Everything gathered by the setters and the settings just built is handed to the factory,
		// which builds the output channels.
		return OutRecordChannelFactory.createDataParallelMapOutChannel(settings,
				inputDataVarList, builtModelVarList, recordChannel,
				sharedDataChannel, tsContainer, conParser);
	}

	@Override
	public float getProgress() {
		return 0;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "score_data_parallel_mapper",
				"score data parallel mapper component of of time series engine",
				TSScoreSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> ctContainers = inputContainers.build();
		while (ctContainers.hasNext()) {
			ContainerChannel containerChannel = ctContainers.next();
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Container channel name: "
						+ containerChannel.getName());
			}
			ContainerIterator it = containerChannel.getContainerIterator();
			// Unlike the prescore component, every container in each channel is examined.
			while (it.hasNext()) {
				ReadableContainer readCont = it.next();
				readCont.open();
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("Readable container name: " + readCont.getName());
				}
				// A container with one entry or none is taken to be the TSDPOutput container; any
				// container with more entries is taken to be the model container.
				if (readCont.getEntriesSet().size() <= 1) {
					try {
						InputStream is = readCont.getEntry("TSDPOutput.json")
								.getData();
						// A missing stream is reported as an invalid input container, and the
						// finally block closes the container either way.
						if (is != null) {
							inputTsdpOutput = new TSDPOutput(is, true, true);
						} else {
							throw new ACException(Messages.INVALID_INPUT_CONTAINER);
						}
					} finally {
						IOUtils.close(readCont);
					}
				} else {
					IOUtils.close(readCont);
					// The closed container is kept in tsContainer and also given to the parser,
					// and both are passed on to the output factory.
					conParser = new ContainerParser(readCont);
					builtModelVarList = VarListHelper.createVarList(
							conParser.getDataModel(), parameters);
					tsContainer = readCont;
				}
			}
		}
		// Both the model container with its TSDPOutput and a separate TSDPOutput container must
		// have been found; otherwise the whole input is rejected.
		if (conParser == null || conParser.getTsdpOutput() == null
				|| inputTsdpOutput == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom channels are filtered out by the framework utility before the remaining channels
		// are sorted.
		Traversable<RecordChannel> inputChannels = AFUtils
				.filterOutCustomRecordChannels(inputData);
		while (inputChannels.hasNext()) {
			RecordChannel channel = inputChannels.next();
			if (log.isEnabledFor(Level.INFO)) {
				log.info("Channel name " + channel.getName());
			}
			// Matched by exact name; every other channel is treated as the data record channel, so
			// with several of them the last one wins.
			if (channel.getName().equals("DataParallelMapSharedData")) {
				sharedDataChannel = channel;
			} else {
				recordChannel = channel;
				inputDataVarList = VarListHelper.createVarList(channel
						.getDataModel(), parameters);
			}
		}
	}

	@Override
	public void release() {
	}

}
