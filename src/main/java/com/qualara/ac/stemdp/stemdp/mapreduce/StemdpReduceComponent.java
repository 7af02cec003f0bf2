/*
 * Runs as the stemdp_reducer component. init reads the job name, and setInputData builds the one
 * output channel from the last input channel it sees. For range jobs, each incoming record is
 * deserialized as the job's result type and merged into the first one read. For the regular data
 * job, the records are grouped by key and split by time index, and emit builds one record per
 * index from averaged or copied fields. channel then exposes these records as an in-memory list.
 */
package com.qualara.ac.stemdp.stemdp.mapreduce;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.StemdpMapReduceFactory;
import com.qualara.ac.stemdp.stemdp.settings.DataBundleType;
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
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reducer component of the STEMDP jobs over the regular data. The range jobs merge the mappers'
 * results into one ("redResultsChannel"). The regular data job turns the records of each location
 * into one record per time index from 1 to the number of time points: the target and input fields
 * are the mean of the location's valid values at that index, the other fields those of its first
 * record; a time index without records gets the location fields and missing values when missing
 * records are handled (isHandleMissRecs), else none. The records go out under their location's
 * key, for point occurrences with "_" and the time index: the keys on which they join the layout
 * centroids, or the counts or densities of each time index.
 */
public class StemdpReduceComponent implements AnalyticComponent, RecordProducer {

	private Parameters parameters;
	private MapReduceJob job;
	/**
	 * Null when there was no input or no range result to merge; getRecordChannels then returns
	 * nothing.
	 */
	private RecordChannel output;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "stemdp_reducer", "reducer component of stemdp engine",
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
		Traversable<RecordChannel> channels = inputData.build();
		RecordChannel data = null;
		while (channels.hasNext()) {
			// Only the last channel is kept; earlier ones are passed over.
			data = channels.next();
		}
		if (data == null) {
			return;
		}
		if (job == MapReduceJob.PARSE_REGULAR) {
			output = regular(data);
			return;
		}
		// A result instance is created only to learn its class, which readObject needs to rebuild
		// each mapper's serialized result.
		Class<? extends ACSerializable> type = new StemdpMapReduceFactory().createMRResult(job.name()).getClass();
		MapReduceResult merged = null;
		RecordIterator it = data.getRecordIterator();
		while (it.hasNext()) {
			MapReduceResult part = (MapReduceResult) ACSerializationUtils.readObject(type, it.next());
			if (merged == null) {
				merged = part;
			} else {
				// Merging goes into the first part read, so the merged result is that deserialized
				// instance.
				merged.merge(part);
			}
		}
		if (merged != null) {
			Map<String, ACSerializable> results = new HashMap<String, ACSerializable>();
			results.put("0", merged);
			output = RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", results);
		}
	}

	private RecordChannel regular(RecordChannel data) {
		DataModel mapModel = data.getDataModel();
		VarList varList = VarListHelper.createVarList(mapModel, parameters);
		StemdpParamParser parser = new StemdpParamParser(parameters);
		StemdpSettings settings = new SettingParser(varList, parameters, mapModel)
				.parse(SettingParser.DataSetType.REGULAR_DATA);
		// Uses the same settings and time bounds as the mapper, so nPoints matches the index range
		// the mapper accepted.
		settings.createDateTimeConvertors(parser.getActualStartTime(), parser.getActualEndTime());
		int nPoints = settings.getInputConvertor().getNumOfPoints();
		// The time index is read from the last field of the map output model, so that model must
		// put the index last.
		int indexField = mapModel.getFields().getNumberOfFields() - 1;

		// Target and input fields are averaged over the records that share an index. A negative
		// target index means there is no target to average.
		Set<Integer> averaged = new HashSet<Integer>();
		if (settings.getRegularTargetField() >= 0) {
			averaged.add(settings.getRegularTargetField());
		}
		if (settings.getRegularInputFieldIdxList() != null) {
			averaged.addAll(settings.getRegularInputFieldIdxList());
		}
		// Location fields are the ones copied into filled-in records for missing indices: geo
		// keys, coordinates and the region size field when it is set.
		Set<Integer> location = new HashSet<Integer>();
		for (List<Integer> l : java.util.Arrays.asList(settings.getRegularGeoKeyIdxList(),
				settings.getRegularCoorFieldIdxList())) {
			if (l != null) {
				location.addAll(l);
			}
		}
		if (settings.getRegularRegionSizeField() >= 0) {
			location.add(settings.getRegularRegionSizeField());
		}
		boolean fill = settings.isHandleMissRecs();
		// Point occurrence data gets per-index keys: for example, key "A" yields "A_1", "A_2" and
		// so on.
		boolean perIndex = DataBundleType.POINT_OCCURRENCE.name().equals(parser.getDataBundleType());

		final List<Record> out = new ArrayList<Record>();
		String key = null;
		TreeMap<Long, List<Record>> byIndex = new TreeMap<Long, List<Record>>();
		RecordIterator it = data.getRecordIterator();
		// Records of one key must arrive next to each other. A group is emitted when the key
		// changes or the input ends (r is null), so a key that reappears later forms a second
		// group.
		while (true) {
			Record r = it.hasNext() ? it.next() : null;
			String k = r == null ? null : String.valueOf(((KeyedRecord) r).getKey());
			if (key != null && (r == null || !k.equals(key))) {
				emit(perIndex ? key + "_" : key, perIndex, byIndex, nPoints, indexField, averaged, location, fill, out);
				byIndex.clear();
			}
			if (r == null) {
				break;
			}
			key = k;
			long index = (long) ACUtils.doubleValue(r.getField(indexField));
			// Records are grouped by index in a TreeMap, so the first entry always holds the
			// lowest index.
			byIndex.computeIfAbsent(index, i -> new ArrayList<Record>()).add(r);
		}

		List<Field> fields = new ArrayList<Field>();
		for (int i = 0; i < mapModel.getFields().getNumberOfFields(); i++) {
			Field f = mapModel.getFields().getField(i);
			// Averaged fields switch to REAL storage because a mean can be fractional: integer
			// values 1 and 2 give 1.5.
			fields.add(averaged.contains(i) ? new Field(f.getName(), f.getMeasure(), Storage.REAL, f.getRole()) : f);
		}
		return channel(" regularOutputRecordChannel", new DataModel(new Fields(fields.toArray(new Field[0]))), out);
	}

	/**
	 * A channel of the records.
	 */
	public static RecordChannel channel(final String name, final DataModel model, final List<Record> records) {
		return new RecordChannel() {
			@Override
			public DataModel getDataModel() {
				return model;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public RecordIterator getRecordIterator() {
				final java.util.Iterator<Record> it = records.iterator();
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
						// The whole list is already in memory, so progress is reported as
						// complete.
						return 1;
					}
				};
			}
		};
	}

	/**
	 * The records of one location, one per time index.
	 */
	private static void emit(String key, boolean perIndex, TreeMap<Long, List<Record>> byIndex, int nPoints,
			int indexField, Set<Integer> averaged, Set<Integer> location, boolean fill, List<Record> out) {
		// The first record of the lowest index supplies the field count and the location values
		// used for missing indices.
		Record first = byIndex.firstEntry().getValue().get(0);
		int n = first.getNumFields();
		// Example: with nPoints 3 and records at indices 1 and 3, fill gives three records, where
		// index 2 holds the location fields and missing values; without fill, index 2 is skipped.
		// Indices in byIndex above nPoints are never output.
		for (long index = 1; index <= nPoints; index++) {
			List<Record> records = byIndex.get(index);
			if (records == null && !fill) {
				continue;
			}
			final DataVal[] values = new DataVal[n];
			for (int i = 0; i < n; i++) {
				if (i == indexField) {
					values[i] = new IntVal(index);
				} else if (records == null) {
					values[i] = location.contains(i) ? first.getField(i) : RealVal.makeNull();
				} else if (averaged.contains(i)) {
					double sum = 0;
					int count = 0;
					for (Record r : records) {
						double v = ACUtils.doubleValue(r.getField(i));
						// Missing values are left out of both the sum and the count, so 2, missing
						// and 4 give 3. If every value is missing, the field is missing.
						if (!MissingValue.isMissing(v)) {
							sum += v;
							count++;
						}
					}
					values[i] = count == 0 ? RealVal.makeNull() : new RealVal(sum / count);
				} else {
					// Fields that are neither averaged nor the index take the value from the first
					// record at that index.
					values[i] = records.get(0).getField(i);
				}
			}
			// The index is appended to the key only for point occurrences, whose key already ends
			// in "_" at this point.
			out.add(new KeyedRecord(perIndex ? key + index : key, new Record() {
				@Override
				public DataVal getField(int pos) {
					return values[pos];
				}

				@Override
				public int getNumFields() {
					return values.length;
				}
			}));
		}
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
