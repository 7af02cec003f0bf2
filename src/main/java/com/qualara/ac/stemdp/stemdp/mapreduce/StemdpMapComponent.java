/*
 * Runs as the stemdp_mapper component. init reads the job name; setInputData then picks out the
 * data channel and the optional shared channel and builds the single output channel that
 * getRecordChannels returns. For the regular data job, the output is a lazy channel that
 * normalizes each record's time, converts it to a time index and keys the record by its location.
 * For any other job, a mapper from the factory consumes the whole input at once, and its results
 * are serialized onto one channel. init must come before setInputData, because the job decides
 * which path runs.
 */
package com.qualara.ac.stemdp.stemdp.mapreduce;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.stemdp.stemdp.base.DateTimeNormalizerEx;
import com.qualara.ac.stemdp.stemdp.base.GeoKeys;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.StemdpMapReduceFactory;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularOutPutModel;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularRecord;
import com.qualara.ac.stemdp.stemdp.settings.SettingParser;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.StemdpSettings;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.List;
import java.util.Map;

/**
 * Mapper component of the STEMDP jobs over the regular data, the job named by the parameter
 * jobName. The range jobs send their partial results ("mapResultsChannel"); the regular data job
 * gives each record whose time falls in the data's time range its time index and keys it by its
 * location (geo key values, else coordinates).
 */
public class StemdpMapComponent implements AnalyticComponent, RecordProducer {

	private Parameters parameters;
	private MapReduceJob job;
	/**
	 * Stays null when no data channel arrived, and getRecordChannels then returns an empty
	 * traversable.
	 */
	private RecordChannel output;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "stemdp_mapper", "mapper component of stemdp engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		this.job = MapReduceJob.fromString(new StemdpParamParser(parameters).getJobName());
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		RecordChannel data = null;
		DataInput shared = null;
		Traversable<RecordChannel> channels = inputData.build();
		while (channels.hasNext()) {
			RecordChannel channel = channels.next();
			if ("mapSharedDataChannel".equals(channel.getName())) {
				// Only the first record of the shared channel is read. shared stays null when no
				// such channel exists, and it is passed on to the mapper as null.
				shared = ACSerializationUtils.createDataInput(channel.getRecordIterator().next());
			} else {
				// Every other channel counts as data; when there are several, the last one seen
				// wins.
				data = channel;
			}
		}
		if (data == null) {
			return;
		}
		DataModel dataModel = data.getDataModel();
		VarList varList = VarListHelper.createVarList(dataModel, parameters);
		if (job == MapReduceJob.PARSE_REGULAR) {
			output = parseRegular(data, dataModel, varList);
		} else {
			StemdpMapReduceFactory factory = new StemdpMapReduceFactory();
			factory.setDataModel(dataModel);
			Mapper mapper = factory.createMapper(job.name());
			// The mapper consumes the entire input here, before getRecordChannels is called, so
			// its results are complete when the channel is built.
			mapper.initMapper(parameters, varList, shared);
			mapper.processRecords(data.getRecordIterator());
			Map<String, ACSerializable> results = mapper.getMapperResults();
			output = RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", results);
		}
	}

	/**
	 * The records with a time index from 1 to the number of time points, keyed by location.
	 */
	private RecordChannel parseRegular(final RecordChannel data, DataModel dataModel, VarList varList) {
		StemdpParamParser parser = new StemdpParamParser(parameters);
		final StemdpSettings settings = new SettingParser(varList, parameters, dataModel)
				.parse(SettingParser.DataSetType.REGULAR_DATA);
		// The start and end time parameters bound the convertor. Its number of points fixes the
		// valid index range checked below.
		settings.createDateTimeConvertors(parser.getActualStartTime(), parser.getActualEndTime());
		final DateTimeConvertor convertor = settings.getInputConvertor();
		final DateTimeNormalizerEx normalizer = new DateTimeNormalizerEx(settings, varList);
		// Records are keyed by the geo key fields when the regular geo key list is non-empty, and
		// by the coordinate fields otherwise.
		final List<Integer> location = settings.getRegularGeoKeyList() != null && !settings.getRegularGeoKeyList().isEmpty()
				? settings.getRegularGeoKeyIdxList() : settings.getRegularCoorFieldIdxList();
		final DataModel outModel = new ParseRegularOutPutModel(dataModel, parser.getNewTimeIndexFieldName())
				.getOutputDataModel();
		return new RecordChannel() {
			@Override
			public DataModel getDataModel() {
				return outModel;
			}

			@Override
			public String getName() {
				return " regularOutputRecordChannel";
			}

			@Override
			public RecordIterator getRecordIterator() {
				// A fresh input iterator and GeoKeys helper are made on each call, so every
				// getRecordIterator call rereads the data from the start.
				final RecordIterator in = data.getRecordIterator();
				final GeoKeys keys = new GeoKeys();
				return new RecordIterator() {
					private Record next = null;

					@Override
					public boolean hasNext() {
						// Loops past rejected records, so hasNext returns true only once an
						// accepted record is buffered. A record whose time the convertor finds
						// invalid gets index 0 and is dropped.
						while (next == null && in.hasNext()) {
							Record r = in.next();
							double time = normalizer.getNormDateTime(r);
							// The +1 makes indices one-based: a time the convertor maps to index 0
							// becomes 1, which leaves 0 to mean an invalid time.
							long index = convertor.isValid(time) ? convertor.mapTime2Index(time) + 1 : 0;
							GeoKeys key = keys.getGeoKeys(r, location);
							// Example: with 12 points, only indices 1 to 12 pass. A record with no
							// location key (null) is dropped as well.
							if (index >= 1 && index <= convertor.getNumOfPoints() && key != null) {
								next = new KeyedRecord(StemdpUtils.genRecordKey(key), new ParseRegularRecord(copy(r), index));
							}
						}
						return next != null;
					}

					@Override
					public Record next() {
						// Calling hasNext first lets next work without a prior hasNext call; past
						// the end, next returns null.
						hasNext();
						Record r = next;
						next = null;
						return r;
					}

					@Override
					public float getProgress() {
						return in.getProgress();
					}
				};
			}
		};
	}

	/**
	 * Reads every field once into an array, so the keyed record holds these values rather than the
	 * input record object.
	 */
	private static Record copy(final Record r) {
		final DataVal[] values = new DataVal[r.getNumFields()];
		for (int i = 0; i < values.length; i++) {
			values[i] = r.getField(i);
		}
		return new Record() {
			@Override
			public DataVal getField(int pos) {
				return values[pos];
			}

			@Override
			public int getNumFields() {
				return values.length;
			}
		};
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return output == null ? AFUtils.<RecordChannel>toTraversable() : AFUtils.toTraversable(output);
	}

	@Override
	public void release() {
	}

	@Override
	public void cancel() {
	}
}
