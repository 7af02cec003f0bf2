package com.qualara.ac.acpmml.model.tcm;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Class TCMModel.
 */
public class TCMModel extends BaseModel implements ScoreModel {

	@Override
	public String copyright() {return "Copyright Sample Vendor 2011";}
	
	Parameters parameters = null;
	ComponentContext context = null;
	DataModel inputDataModel = null;
	DataModel outputDataModel = null;
	ContainerChannel inputContainerChannel = null;
	Header header = null;
	
	/**
	 * Instantiates a new TCM model.
	 *
	 * @param context the context
	 * @param parameters the parameters 
	 * @param container the container 
	 */
	public TCMModel(ComponentContext context, Parameters parameters, ReadableContainer container) {
		// Reads the header from the first container entry not named StatXML.xml, TCMGraph.json or
		// TSDPOutput.json. If there is no other entry, header stays null. It then builds the
		// container channel and runs preScore, so both data models exist before any getter is
		// called.
		this.context = context;
		this.parameters = parameters;
		container.open();
		Iterator<String> iter = container.getEntriesSet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			ContainerReadEntry entry = container.getEntry(key);
			// Only the first entry outside these three names is parsed. Any later entries are
			// never read.
			if (entry.getName().equals("StatXML.xml") || entry.getName().equals("TCMGraph.json") || entry.getName().equals("TSDPOutput.json")) {
				continue;
			} else {
				InputStream inputStream = entry.getData();
				header = TCMModelUtils.createTCMModelHeader(inputStream);
				break;
			}
		}
		IOUtils.close(new Closeable[]{container});
		// The channel wraps this same container object and hands it to every stream that pulls
		// from the channel.
		inputContainerChannel = createContainerChannel(container);
		
		// Must run last, because preScore reads context, parameters and inputContainerChannel,
		// which are set above.
		preScore();
	}

	/**
	 * Runs the TCM prescore stream and picks its output channels by name. It stops scanning
	 * outputs once all three channels are found. Any channel not found stays null and is passed on
	 * as null to getFMDDataModel.
	 */
	private void preScore() {
		ExecutionStream execution = createTCMExecutionStream();
		StreamExecutor streamExecutor = context.getStreamExecutorService().build(execution);
		IdMapping<ComponentOutput> outputs = streamExecutor.getOutputs();
		
		Iterable<ComponentOutput> comOuts = outputs.getItems();
		RecordChannel conn;
		RecordChannel inputRecordChannel = null;
		RecordChannel outputRecordChannel = null;
		ContainerChannel containerChannel = null;
		for (ComponentOutput comOut : comOuts) {
			Traversable<RecordChannel> it = comOut.getRecordChannels();
			while (it.hasNext()) {
				conn = it.next();
				if (conn.getName() == "preScoreInputRecordChannel") {
					inputRecordChannel = conn;
				} else if (conn.getName() == "preScoreOutputRecordChannel") {
					outputRecordChannel = conn;
				}
			}
			// A later output whose container channel also matches replaces the earlier match,
			// unless all three channels were already found.
			ContainerChannel conn1 = comOut.getContainerChannel();
			if (conn1.getName().equals("tsdpInputConatainerChannel")) {
				containerChannel = conn1;
			}
			if (inputRecordChannel != null && outputRecordChannel != null && containerChannel != null) {
				break;
			}
		}
		// Both models come from the same container channel and differ only in the record channel
		// fed to the RTSDP stream.
		inputDataModel = getFMDDataModel(containerChannel, inputRecordChannel);
		outputDataModel = getFMDDataModel(containerChannel, outputRecordChannel);
	}

	@Override
	public ModelType getType() {
		return ModelType.TemporalCausalModeling;
	}

	@Override
	public String getSubType() {
		return "EXTENDED:TemporalCausalModeling";
	}

	@Override
	public String getAlgorithmName() {
		return "TCM";
	}

	@Override
	public Header getHeader() {
		return header;
	}

	@Override
	public DataModel getInputDataModel() {
		return inputDataModel;
	}

	@Override
	public DataModel getOutputDataModel() {
		return outputDataModel;
	}

	/**
	 * The argument is ignored. The output model is fixed at construction.
	 */
	@Override
	public DataModel getOutputDataModel(DataModel inputDataModel) {
		return outputDataModel;
	}

	@Override
	public RecordIterator score(RecordIterator inputIterator, boolean isEncoded) {
		return null;
	}

	/**
	 * Always true, whatever the flag.
	 */
	@Override
	public boolean isOutputInputData(boolean flagOfSetttings) {
		return true;
	}

	/**
	 * Builds a one-component RTSDP stream fed by the given container and record channel, and
	 * returns the data model of the channel it selects. At least one output must expose a record
	 * channel, because the result is dereferenced unchecked.
	 */
	private DataModel getFMDDataModel(ContainerChannel containerChannnel, RecordChannel recordChannel) {
		ExecutionStream rtsdpExecution = createRTSDPExecutionStream(containerChannnel, recordChannel);
		StreamExecutor rtsdpStreamExecutor = context.getStreamExecutorService().build(rtsdpExecution);
		IdMapping<ComponentOutput> outputs = rtsdpStreamExecutor.getOutputs();
		
		Iterable<ComponentOutput> comOuts = outputs.getItems();
		RecordChannel conn;
		RecordChannel outputRecordChannel = null;
		for (ComponentOutput comOut : comOuts) {
			Traversable<RecordChannel> it = comOut.getRecordChannels();
			while (it.hasNext()) {
				conn = it.next();
				// falls back to the last channel seen when no channel has the expected name
				outputRecordChannel = conn;
				if (conn.getName() == "rtsdpPreScoreRecordChannel") {
					break;
				}
			}
			// Stops after the first output that yields any channel, so later outputs are never
			// examined.
			if (outputRecordChannel != null) {
				break;
			}
		}

		DataModel dataModel = outputRecordChannel.getDataModel();
		return dataModel;
	}

	/**
	 * A single component with id "0" reads the container under the same id. The component id, the
	 * connection and the mapId key must all stay "0".
	 */
	private ExecutionStream createTCMExecutionStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		
		builder.setComponents(createTCMComponents());
		
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", TCMModel.this.inputContainerChannel);
			}
		};
		
		builder.setApplicationInputContainers(contMap);
		// The TCM stream takes container input only; it gets no record input.
		builder.setApplicationInputData(null);
		
		return builder.build();
	}

	/**
	 * Same wiring as the TCM stream, plus the record channel supplied as application input data
	 * under id "0".
	 */
	private ExecutionStream createRTSDPExecutionStream(final ContainerChannel containerChannnel, final RecordChannel recordChannel) {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		
		builder.setComponents(createRTSDPComponents());
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannnel);
			}
		};
		
		builder.setApplicationInputContainers(contMap);
		
		TraversableBuilder<RecordChannel> inputRecordChannels;
		inputRecordChannels = AFUtils.toTraversableBuilder(new RecordChannel[] {recordChannel});
		final TraversableBuilder<RecordChannel> finalInputRecordChannels = inputRecordChannels;
		IdMapping<TraversableBuilder<RecordChannel>> dataMap = new IdMapping<TraversableBuilder<RecordChannel>>() {
			{
				mapId("0", finalInputRecordChannels);
			}
		};
		
		builder.setApplicationInputData(dataMap);
		
		return builder.build();
	}
	
	private Components createTCMComponents() {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(1);
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "tcm_score_prescore", "tcm", parameters));
		Components components = new Components(streamComponentList);
		return components;
	}

	private Components createRTSDPComponents() {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(1);
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "rtsdp_prescore", "rtsdp", parameters));
		Components components = new Components(streamComponentList);
		return components;
	}
	
	/**
	 * Each call to getContainerIterator makes a new iterator over a one-element list. Every
	 * consumer therefore sees the container exactly once. Progress always reports 0.
	 */
	private ContainerChannel createContainerChannel(final ReadableContainer container) { 
		return new ContainerChannel() {

			@Override
			public String getName() {
				return "preScoreInputConatainerChannel";
			}

			@Override
			public ContainerIterator getContainerIterator() {
				List<ReadableContainer> contanerList = new ArrayList<ReadableContainer>(1);
				contanerList.add(container);
				final Iterator<ReadableContainer> iter = contanerList.iterator();
				return new ContainerIterator() {

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						return iter.next();
					}

					@Override
					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}
}
