/*
 * Loads a temporal causal model from a container and scores record batches with it through
 * framework component streams. The constructor takes the header from the first container entry not
 * named StatXML.xml, TCMGraph.json or TSDPOutput.json, wraps the container in a one-container
 * channel, and runs a "tcm" pre-score stream whose named record channels are passed through an
 * "rtsdp" stream to get the input and output data models. preScore(VarList) must run before score,
 * which builds its flat input model from that list. score runs "tsdp" to turn the buffered records
 * into series, then "tcm" on those series, and flattens the scored series into output records.
 */
package com.qualara.ac.acpmml.model.tcm;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.JsonParamConvertor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.TimestampVal;
import com.qualara.math.MissingValue;
import com.ibm.json.java.JSONObject;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	/**
	 * Set only by preScore(VarList); score builds the data model of its flat input channel from
	 * it, so score relies on that call having come first.
	 */
	VarList scoreInputVarList = null;
	/**
	 * Created in the constructor over the model container; it feeds the pre-score tcm stream, the
	 * score-time tcm run and tsdpParameters.
	 */
	ContainerChannel inputContainerChannel = null;
	/**
	 * Stays null when the container holds no entry besides the three names the constructor skips.
	 */
	Header header = null;
	
	/**
	 * Instantiates a new TCM model.
	 *
	 * @param context the context
	 * @param parameters the parameters 
	 * @param container the container 
	 */
	public TCMModel(ComponentContext context, Parameters parameters, ReadableContainer container) {
		this.context = context;
		this.parameters = parameters;
		container.open();
		// Entries are visited in the order of the entry set, and only the first entry with a name
		// other than the three skipped ones is parsed as the TCMXML header.
		Iterator<String> iter = container.getEntriesSet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			ContainerReadEntry entry = container.getEntry(key);
			if (entry.getName().equals("StatXML.xml") || entry.getName().equals("TCMGraph.json") || entry.getName().equals("TSDPOutput.json")) {
				continue;
			} else {
				InputStream inputStream = entry.getData();
				header = TCMModelUtils.createTCMModelHeader(inputStream);
				break;
			}
		}
		// The channel created next hands out this same container object, and readJSON and
		// readTSDPOutput call open() on it again before reading entries.
		IOUtils.close(new Closeable[]{container});
		inputContainerChannel = createContainerChannel(container);
		
		// Runs last because it needs context and inputContainerChannel, both set above.
		preScore();
	}

	/**
	 * Runs the tcm_score_prescore component over the model container with no record input, finds
	 * its output channels by name, and derives both data models from them through getFMDDataModel.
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
				// Channels are matched only by name; a name that never appears leaves its variable
				// null, and that null is passed on to getFMDDataModel.
				if ("preScoreInputRecordChannel".equals(conn.getName())) {
					inputRecordChannel = conn;
				} else if ("preScoreOutputRecordChannel".equals(conn.getName())) {
					outputRecordChannel = conn;
				}
			}
			ContainerChannel conn1 = comOut.getContainerChannel();
			if (conn1.getName().equals("tsdpInputConatainerChannel")) {
				containerChannel = conn1;
			}
			// Scanning stops at the first output after which all three channels are known;
			// otherwise every output is scanned.
			if (inputRecordChannel != null && outputRecordChannel != null && containerChannel != null) {
				break;
			}
		}
		// The same container channel is paired once with the input record channel and once with
		// the output record channel.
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
	 * Ignores its argument and returns the model computed during construction.
	 */
	@Override
	public DataModel getOutputDataModel(DataModel inputDataModel) {
		return outputDataModel;
	}

	/**
	 * Keeps the variables of the score input; the input needs no model field of its own.
	 */
	@Override
	public boolean preScore(VarList inputVarList) {
		this.scoreInputVarList = inputVarList;
		return true;
	}

	/**
	 * Scores all input records at once: the time-series data preparation of the model (the
	 * settings of its TSDPOutput.json) turns them into series, the TCM score component forecasts
	 * them, and the scored series are turned back into records of the output data model, one per
	 * series and time point that has a score: the date/time of the point (forecasts follow the
	 * last input time point), the dimension fields and the score fields.
	 */
	@Override
	public RecordIterator score(RecordIterator inputIterator, boolean isEncoded) {
		// the input is read more than once by the data preparation
		final List<Record> records = new ArrayList<Record>();
		// Each record's fields are copied into a new array, so the list holds its own Record
		// objects, independent of the Record instances the input iterator returns.
		while (inputIterator.hasNext()) {
			Record record = inputIterator.next();
			final DataVal[] values = new DataVal[record.getNumFields()];
			for (int i = 0; i < values.length; i++) {
				values[i] = record.getField(i);
			}
			records.add(new Record() {
				@Override
				public DataVal getField(int index) {
					return values[index];
				}

				@Override
				public int getNumFields() {
					return values.length;
				}
			});
		}
		// The records are wrapped in a channel whose data model comes from the variable list
		// stored by preScore(VarList).
		RecordChannel flat = recordChannel("scoreInput", VarListHelper.createDataModel(scoreInputVarList), records);

		// series
		ComponentOutput tsdp = runComponent("tsdp_", "tsdp", tsdpParameters(), null, flat);
		// Only the first record channel of the tsdp output is used as the series; its container
		// channel carries the TSDPOutput.json that names the dimension, value and metric fields
		// and the time conversion.
		RecordChannel series = tsdp.getRecordChannels().next();
		TSDPOutput tsdpOutput = readTSDPOutput(tsdp.getContainerChannel());

		// scores
		ComponentOutput scored = runComponent("score_", "tcm", parameters, inputContainerChannel, series);
		// The first record channel of the tcm output holds one record per series and metric, with
		// the scores as a list.
		RecordChannel scoredSeries = scored.getRecordChannels().next();
		// All output records are built before the iterator is returned.
		return recordIterator(flatten(scoredSeries, tsdpOutput));
	}

	/**
	 * The records of the output data model from the scored series.
	 */
	private List<Record> flatten(RecordChannel scoredSeries, TSDPOutput tsdpOutput) {
		VarList seriesVars = VarListHelper.createVarList(scoredSeries.getDataModel());
		VarList outputVars = VarListHelper.createVarList(outputDataModel);
		List<String> dimFields = tsdpOutput.getDimFields();
		int valuesIndex = seriesVars.indexOf(tsdpOutput.getValueField());
		int metricIndex = seriesVars.indexOf(tsdpOutput.getMetricField());
		int numOfFields = outputVars.size();
		int timeIndex = -1;
		// timeIndex ends as the last output field that is neither a dimension field nor Real
		// storage. For example, with output fields [region (String, dimension), date (Date), sales
		// (Real)], only date qualifies, so timeIndex is 1. If no field qualifies, it stays -1 and
		// no time is written.
		for (int i = 0; i < numOfFields; i++) {
			if (!dimFields.contains(outputVars.getVar(i).getName())
					&& outputVars.getVar(i).getStorage() != VariableStorage.Real) {
				timeIndex = i;
			}
		}
		DateTimeConvertor convertor = tsdpOutput.getDateTimeConvertor();
		// A normalizer is built only when a time field exists; it converts times from the
		// convertor's settings to the storage of that field.
		DateTimeNormalizer normalizer = timeIndex < 0 ? null
				: new DateTimeNormalizer(convertor.getConvertorSettings(), outputVars.getVar(timeIndex).getStorage());

		// one row per series key (the dimension values) and time point
		Map<String, DataVal[]> rows = new LinkedHashMap<String, DataVal[]>();
		RecordIterator it = scoredSeries.getRecordIterator();
		while (it.hasNext()) {
			Record record = it.next();
			DataVal[] key = new DataVal[dimFields.size()];
			StringBuilder keyText = new StringBuilder();
			for (int d = 0; d < dimFields.size(); d++) {
				int index = seriesVars.indexOf(dimFields.get(d));
				Variable outVar = outputVars.getVar(dimFields.get(d));
				// Dimension values are decoded to categories first, so keyText uses category
				// values even when the series stores codes.
				DataVal value = decode(seriesVars.getVar(index), record.getField(index));
				// An Integer-storage output dimension gets the category re-encoded with the output
				// variable's encoder; other storages keep the decoded value.
				key[d] = outVar.getStorage() == VariableStorage.Integer
						? new IntVal((long) outVar.getEncoder().encodeConst(value)) : value;
				// Each dimension value is followed by a tab, e.g. "East\tWidget\t". Appending t
				// below gives "East\tWidget\t3", so all metrics for the same series and time point
				// fill one shared row.
				keyText.append(value).append('\t');
			}
			String metric = decode(seriesVars.getVar(metricIndex), record.getField(metricIndex)).toString();
			// Series whose metric name is not an output field are dropped entirely.
			int scoreIndex = outputVars.indexOf(metric);
			if (scoreIndex < 0) {
				continue;
			}
			// The list is indexed by time point, so element t belongs to time index t.
			ListVal values = (ListVal) record.getField(valuesIndex);
			for (int t = 0; t < values.size(); t++) {
				DataVal v = values.getElement(t);
				// Null or missing scores are skipped, so a row appears only if at least one metric
				// has a value at t. Non-null elements are cast to RealVal.
				if (v == null || v.isNull() || MissingValue.isMissing(((RealVal) v).getVal())) {
					continue;
				}
				String rowKey = keyText.toString() + t;
				DataVal[] row = rows.get(rowKey);
				// A new row starts with every field set to a null real, then gets the dimension
				// values and, if present, the time of index t.
				if (row == null) {
					row = new DataVal[numOfFields];
					for (int i = 0; i < numOfFields; i++) {
						row[i] = RealVal.makeNull();
					}
					for (int d = 0; d < dimFields.size(); d++) {
						row[outputVars.indexOf(dimFields.get(d))] = key[d];
					}
					if (timeIndex >= 0) {
						// The convertor maps index t to its time value, and the normalizer maps
						// that back to the standard date/time. The value is stored as a DateVal
						// for Date storage and as a TimestampVal otherwise.
						double time = normalizer.back2StdDateTime(convertor.mapIndex2Time(t));
						row[timeIndex] = outputVars.getVar(timeIndex).getStorage() == VariableStorage.Date
								? new DateVal(time) : new TimestampVal(time);
					}
					rows.put(rowKey, row);
				}
				// Each metric writes its own column; a repeated metric for the same key and t
				// overwrites the earlier score.
				row[scoreIndex] = v;
			}
		}
		// The LinkedHashMap keeps rows in first-seen order: scored series record order, then time
		// index.
		List<Record> result = new ArrayList<Record>(rows.size());
		for (final DataVal[] row : rows.values()) {
			result.add(new Record() {
				@Override
				public DataVal getField(int index) {
					return row[index];
				}

				@Override
				public int getNumFields() {
					return row.length;
				}
			});
		}
		return result;
	}

	/**
	 * The value of an encoded field: its category (the code of an IntVal is the category index).
	 */
	private static DataVal decode(Variable var, DataVal value) {
		// An IntVal is read as a category code; its long value is cast to int and decoded by the
		// variable's encoder. Any other value is returned unchanged.
		if (value instanceof IntVal) {
			return var.getEncoder().decode((int) ((IntVal) value).getVal());
		}
		return value;
	}

	/**
	 * The settings of the model's data preparation, from its TSDPOutput.json.
	 */
	private Parameters tsdpParameters() {
		// Reads the "settings" object of TSDPOutput.json in the model container and converts it to
		// Parameters for the tsdp run.
		JSONObject json = readJSON(inputContainerChannel, "TSDPOutput.json");
		return JsonParamConvertor.json2Params((JSONObject) json.get("settings"));
	}

	private TSDPOutput readTSDPOutput(ContainerChannel channel) {
		// Returns the TSDPOutput from the first container that has a TSDPOutput.json. Each
		// container is closed after it is checked, and JSON_NOT_EXISTING is thrown when none has
		// the entry.
		ContainerIterator it = channel.getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer container = it.next();
			container.open();
			ContainerReadEntry entry = container.getEntry("TSDPOutput.json");
			if (entry != null) {
				InputStream is = entry.getData();
				TSDPOutput result = new TSDPOutput(is, true);
				IOUtils.close(new Closeable[] { is, container });
				return result;
			}
			IOUtils.close(new Closeable[] { container });
		}
		throw new ACException(ACMessages.JSON_NOT_EXISTING);
	}

	private static JSONObject readJSON(ContainerChannel channel, String name) {
		ContainerIterator it = channel.getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer container = it.next();
			container.open();
			ContainerReadEntry entry = container.getEntry(name);
			if (entry != null) {
				InputStream is = entry.getData();
				try {
					// The finally block closes the stream and the container after both a
					// successful parse and a failure; an IOException becomes an ACException.
					return JSONObject.parse(is);
				} catch (IOException e) {
					throw new ACException(e, ACMessages.JSON_NOT_EXISTING);
				} finally {
					IOUtils.close(new Closeable[] { is, container });
				}
			}
			IOUtils.close(new Closeable[] { container });
		}
		throw new ACException(ACMessages.JSON_NOT_EXISTING);
	}

	/**
	 * Runs one component on the given data (and containers) and gives its output.
	 */
	private ComponentOutput runComponent(String componentId, String moduleId, Parameters params,
			final ContainerChannel containers, RecordChannel data) {
		// Builds a stream of one component with id "0" connected to "application". Containers are
		// mapped only when given, the data channel is always mapped under "0", and the first
		// output is returned.
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		List<StreamComponent> components = new ArrayList<StreamComponent>(1);
		components.add(ComponentUtils.createStreamComponent("0", componentId, moduleId, params));
		builder.setComponents(new Components(components));
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		if (containers != null) {
			builder.setApplicationInputContainers(new IdMapping<ContainerChannel>() {
				{
					mapId("0", containers);
				}
			});
		}
		final TraversableBuilder<RecordChannel> input = AFUtils.toTraversableBuilder(new RecordChannel[] { data });
		builder.setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>() {
			{
				mapId("0", input);
			}
		});
		StreamExecutor executor = context.getStreamExecutorService().build(builder.build());
		return executor.getOutputs().getItems().iterator().next();
	}

	/**
	 * Each call makes a new iterator from the start of the list; progress is always reported as 0.
	 */
	private static RecordIterator recordIterator(List<Record> records) {
		final Iterator<Record> it = records.iterator();
		return new RecordIterator() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Record next() {
				return it.next();
			}

			@Override
			public float getProgress() {
				return 0;
			}
		};
	}

	private static RecordChannel recordChannel(final String name, final DataModel dataModel, final List<Record> records) {
		return new RecordChannel() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public RecordIterator getRecordIterator() {
				// Every call starts again at the first record, so the tsdp component can read the
				// buffered input more than once.
				return recordIterator(records);
			}

			@Override
			public DataModel getDataModel() {
				return dataModel;
			}
		};
	}

	@Override
	public boolean isOutputInputData(boolean flagOfSetttings) {
		return true;
	}

	/**
	 * Runs rtsdp_prescore on one container channel and one record channel and returns the data
	 * model of the channel named rtsdpPreScoreRecordChannel.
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
				// Falls back to the last channel seen in that output when no channel has this
				// name.
				if ("rtsdpPreScoreRecordChannel".equals(conn.getName())) {
					break;
				}
			}
			// Stops after the first output that has any record channel; later outputs are not
			// looked at.
			if (outputRecordChannel != null) {
				break;
			}
		}

		DataModel dataModel = outputRecordChannel.getDataModel();
		return dataModel;
	}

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
		// The tcm pre-score stream gets containers only, with no record input.
		builder.setApplicationInputData(null);
		
		return builder.build();
	}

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
		// Both pre-score components get the model's parameters unchanged.
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "rtsdp_prescore", "rtsdp", parameters));
		Components components = new Components(streamComponentList);
		return components;
	}
	
	/**
	 * Each getContainerIterator call returns a new iterator over the single container, so the
	 * container can be handed out on every read.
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
