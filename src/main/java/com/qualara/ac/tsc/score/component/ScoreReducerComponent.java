/*
 * Runs the reduce task of scoring. setInputContainers reads a TSDPOutput and parses the model
 * container, and setInputData takes the shared data, which carries the input var list, plus the
 * channel of mapped records. getRecordChannels then derives TSScoreSettings and returns the
 * reducer output from OutRecordChannelFactory. Unlike the mapper, setInputContainers validates
 * eagerly, throwing unless both containers and the model's TSDPOutput were found. init must
 * precede setInputContainers, which builds the model var list from the parameters; cancel and
 * release do nothing.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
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
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScoreReducerComponent implements AnalyticComponent, RecordProducer {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static final Logger log = Logger.getLogger(ScoreReducerComponent.class);

	private MutableParameters parameters = null;
	private TSScoreSettings settings = null;

	private ComponentContext context = null;

	private RecordChannel inputRecordChannel = null;

	private ReadableContainer tsContainer = null;
	private ContainerParser conParser = null;
	private TSDPOutput tsdpOutput = null;

	private VarList inputDataVarList = null;
	private VarList builtModelVarList = null;

	/**
	 * Deserialized from the first record of the DataParallelReduceSharedData channel; supplies
	 * inputDataVarList.
	 */
	private ScoreSharedData sharedData = null;

	public void cancel() {
	}

	/**
	 * Needs setInputContainers and setInputData first, since conParser, tsdpOutput, sharedData and
	 * the record channel are all read here.
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Same derivation as in the director and mapper: relative index first, then createSetting,
		// whose return value replaces settings.
		int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), tsdpOutput);
		settings = new TSScoreSettings();
		settings.setTsIndex(index);

		settings = TSScoreParameterParser.createSetting(parameters, context.getMessageService(), builtModelVarList, conParser, settings);

		// update number of time points with the actual run time data and other info
		if (inputDataVarList != null) {
			ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder();
			settings.setNumOfTimePoints(encoder.getElementCount());
		}
		settings.setDataEncoded(tsdpOutput.getEncodeFlag());

		// e.g. with 6 time points, index 5 is the last point and sets no flag, while index 3 does.
		if (index < settings.getNumOfTimePoints() - 1) {
			settings.setHasfutures(true);
		}

		// The model container is passed both raw and parsed, together with the shared data.
		return OutRecordChannelFactory.createReduceOutputChannel(settings, inputDataVarList, builtModelVarList, inputRecordChannel, sharedData, tsContainer, conParser);
	}

	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "score_reducer", "score reducer component of of time series engine", TSScoreSupportedParameters.getSupportedParameters());
	}

	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = new MutableParameters(parameters);
	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> containers = inputContainers.build();
		while (containers.hasNext()) {
			ContainerChannel containerChannel = containers.next();
			if (log.isEnabledFor(Level.DEBUG)) log.debug("Container channel name: " + containerChannel.getName());

			ContainerIterator it = containerChannel.getContainerIterator();
			// Each container is split by entry count; the model container is parsed and also kept
			// as tsContainer for the output channel.
			while (it.hasNext()) {
				ReadableContainer readCont = it.next();
				readCont.open();
				if (log.isEnabledFor(Level.DEBUG)) log.debug("Readable container name: " + readCont.getName());

				// this should be the smaller container	
				if (readCont.getEntriesSet().size() <= 1) {
					InputStream is = readCont.getEntry("TSDPOutput.json").getData();
					if (is != null) {
						tsdpOutput = new TSDPOutput(is, true, true);
						IOUtils.close(readCont);
					} else {
						IOUtils.close(readCont);
						throw new ACException(Messages.INVALID_INPUT_CONTAINER);
					}
				} else { // this is the bigger one which contains time series data
					IOUtils.close(readCont);
					conParser = new ContainerParser(readCont);

					// parameters comes from init, so init must run first.
					builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);

					tsContainer = readCont;
				} //end of if-else
			}
		}

		// Validating here lets getRecordChannels rely on conParser, its TSDPOutput and tsdpOutput
		// being present.
		if (conParser != null && conParser.getTsdpOutput() != null && tsdpOutput != null) {
			return;
		} else {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		Traversable<RecordChannel> inputChannels = AFUtils.filterOutCustomRecordChannels(inputData);
		while (inputChannels.hasNext()) {
			RecordChannel channel = inputChannels.next();
			RecordIterator iter;
			// Only the first record of the shared-data channel is read; every other non-custom
			// channel becomes the input records, the last one winning.
			if (channel.getName().equals("DataParallelReduceSharedData")) {
				iter = channel.getRecordIterator();
				sharedData = ACSerializationUtils.readObject(ScoreSharedData.class, iter.next());

				inputDataVarList = sharedData.getInputVarList();
			} else {
				inputRecordChannel = channel;
			}
		}
	}

	public void release() {
	}
}
