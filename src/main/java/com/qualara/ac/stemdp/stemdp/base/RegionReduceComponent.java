/*
 * Groups the keyed records of one input channel by region key and time index, then emits the
 * reduced records, a range result and a geo-key map as three output channels. init must run before
 * setInputData, which does all the work and fills outputs, and getRecordChannels then returns what
 * was produced. The intensity name passed by a subclass picks the mode: null passes the centroid
 * records through, and any other name expands each region over the time points.
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stemdp.stemdp.mapreduce.StemdpReduceComponent;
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
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reducer of the STEMDP jobs that give values per layout region (or regular location), the records
 * keyed by the region's geo keys: the centroids, which go out as they come, and the intensities
 * (count or kernel density), of which each region gets one record per time index from 1 to the
 * number of time points: the intensity of its records on that index combined (counts summed,
 * densities averaged), 0 on an index without one. The records go out under the region's key (and
 * "_" and the time index), with the ranges of the coordinates, the area and the intensity
 * (minXVal/maxXVal, minYVal/maxYVal, minAreaVal/maxAreaVal, minCount/maxCount or
 * minKDEVal/maxKDEVal) and the table from the regions' geo keys to their coordinates
 * ("findCentroidGeoMapRecordChannel").
 */
public class RegionReduceComponent implements AnalyticComponent, RecordProducer {

	private final String id;
	private final String outputChannel;
	private final String rangeChannel;
	private final String intensity;
	private Parameters parameters;
	/**
	 * Filled only by setInputData; getRecordChannels returns it empty until then.
	 */
	private final List<RecordChannel> outputs = new ArrayList<RecordChannel>();

	/**
	 * @param intensity
	 *            "Count" or "KDEVal", the name of the intensity's range; null for the centroids
	 */
	protected RegionReduceComponent(String id, String outputChannel, String rangeChannel, String intensity) {
		this.id = id;
		this.outputChannel = outputChannel;
		this.rangeChannel = rangeChannel;
		this.intensity = intensity;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", id, "reducer component of stemdp engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Kept for setInputData, which parses its settings from these parameters.
		this.parameters = parameters;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the last input channel is used; any earlier ones are stepped past without being
		// read.
		Traversable<RecordChannel> channels = inputData.build();
		RecordChannel data = null;
		while (channels.hasNext()) {
			data = channels.next();
		}
		// With no input channel no outputs are produced at all.
		if (data == null) {
			return;
		}
		DataModel model = data.getDataModel();
		StemdpParamParser parser = new StemdpParamParser(parameters);
		// An empty layout stream name means regular points: the coordinates are then also the geo
		// keys, so keys equals their count.
		boolean regularPoints = parser.getLayoutDataStreamName().equals("");
		List<String> coordinates = regularPoints ? parser.getRegularCoordinatesNameList() : parser.getNewCoordinateNames();
		int keys = regularPoints ? coordinates.size() : parser.getLayoutGeoKeyList().size();
		Integer x = model.getFields().getFieldPos(coordinates.get(0));
		Integer y = model.getFields().getFieldPos(coordinates.get(1));
		Integer area = null;
		// Tries the names in order, skipping empty ones, and keeps the first that yields a
		// non-null position; with none found, no area range is written.
		for (String name : Arrays.asList(parser.getNewAreaFieldName(), parser.getLayoutAreaFieldName(),
				parser.getRegularAreaFieldName(), "Area")) {
			if (area == null && !name.equals("")) {
				area = model.getFields().getFieldPos(name);
			}
		}
		Integer time = model.getFields().getFieldPos(parser.getNewTimeIndexFieldName());
		Integer value = model.getFields().getFieldPos(parser.getNewTargetFieldName());

		// the records of each region, by time index
		Map<String, TreeMap<Long, List<Record>>> regions = new LinkedHashMap<String, TreeMap<Long, List<Record>>>();
		RecordIterator it = data.getRecordIterator();
		while (it.hasNext()) {
			Record r = it.next();
			// Records sharing the keyed record's key form one region.
			String key = String.valueOf(((KeyedRecord) r).getKey());
			// In centroid mode every record of a region sits under index 0; in intensity mode the
			// time field is truncated to a long, so 3.0 and 3.7 both give index 3.
			long index = intensity == null ? 0 : (long) ACUtils.doubleValue(r.getField(time));
			regions.computeIfAbsent(key, k -> new TreeMap<Long, List<Record>>())
					.computeIfAbsent(index, i -> new ArrayList<Record>()).add(r);
		}
		long points = 0;
		if (intensity != null) {
			StemdpSettings settings = new SettingParser(VarListHelper.createVarList(model, parameters), parameters, model)
					.parse(SettingParser.DataSetType.OTHER);
			settings.createDateTimeConvertors(parser.getActualStartTime(), parser.getActualEndTime());
			// The number of time points comes from the input date-time convertor built over the
			// actual start and end times, and bounds the index loop below.
			points = settings.getInputConvertor().getNumOfPoints();
		}

		List<Record> out = new ArrayList<Record>();
		Map<String, double[]> ranges = new LinkedHashMap<String, double[]>();
		GeoCoorMapTableResult geoMap = new GeoCoorMapTableResult();
		for (Map.Entry<String, TreeMap<Long, List<Record>>> region : regions.entrySet()) {
			// The record under the region's smallest time index supplies the geo keys,
			// coordinates, area and every field not replaced below; each region holds at least one
			// record, so firstEntry is never null.
			Record first = region.getValue().firstEntry().getValue().get(0);
			ArrayList<DataVal> geoKeys = new ArrayList<DataVal>();
			// The geo keys are the record's first keys fields, in order.
			for (int i = 0; i < keys; i++) {
				geoKeys.add(first.getField(i));
			}
			double cx = ACUtils.doubleValue(first.getField(x));
			double cy = ACUtils.doubleValue(first.getField(y));
			geoMap.addGeoMap(geoKeys, new ArrayList<Double>(Arrays.asList(cx, cy)));
			range(ranges, "XVal", cx);
			range(ranges, "YVal", cy);
			if (area != null) {
				range(ranges, "AreaVal", ACUtils.doubleValue(first.getField(area)));
			}
			if (intensity == null) {
				// In centroid mode the lowest index is 0, so this passes on every record of the
				// region.
				for (Record r : region.getValue().firstEntry().getValue()) {
					out.add(r);
				}
				continue;
			}
			// Only indexes 1 to points are emitted, so records under other indexes are dropped;
			// with points at 0 the region gives no records, though its coordinates still enter the
			// ranges.
			for (long index = 1; index <= points; index++) {
				List<Record> records = region.getValue().get(index);
				double sum = 0;
				for (Record r : records == null ? new ArrayList<Record>() : records) {
					sum += ACUtils.doubleValue(r.getField(value));
				}
				// Count sums and truncates to a long, any other intensity averages: values 2, 4
				// and 9 give 15 as a Count and 5.0 as a KDEVal, and an index without records gives
				// 0 either way.
				DataVal combined = intensity.equals("Count") ? new IntVal((long) sum)
						: new RealVal(records == null ? 0 : sum / records.size());
				// The intensity range also takes in the zeros of indexes without records.
				range(ranges, intensity, ACUtils.doubleValue(combined));
				// The values go into a final array so the anonymous record can return them; the
				// time and value positions are replaced, and every other field is copied from the
				// first record.
				final DataVal[] values = new DataVal[first.getNumFields()];
				for (int i = 0; i < values.length; i++) {
					values[i] = i == time ? new IntVal(index) : i == value ? combined : first.getField(i);
				}
				out.add(new KeyedRecord(region.getKey() + "_" + index, new Record() {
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
		// Each range name becomes a min and a max entry, so XVal gives minXVal and maxXVal.
		StemdpRangeResult range = new StemdpRangeResult();
		for (Map.Entry<String, double[]> r : ranges.entrySet()) {
			range.addRange("min" + r.getKey(), r.getValue()[0]);
			range.addRange("max" + r.getKey(), r.getValue()[1]);
		}
		// The outputs are added as the data records, then the ranges, then the geo map.
		outputs.add(StemdpReduceComponent.channel(outputChannel, model, out));
		outputs.add(RecordChannelHelper.generateCustomRecordChannel(rangeChannel, "0", range));
		outputs.add(RecordChannelHelper.generateCustomRecordChannel("findCentroidGeoMapRecordChannel", "0", geoMap));
	}

	/**
	 * Widens the range of the name to the value.
	 */
	private static void range(Map<String, double[]> ranges, String name, double value) {
		// The first value of a name seeds both bounds, so no infinite placeholders reach the
		// output.
		double[] r = ranges.computeIfAbsent(name, n -> new double[] { value, value });
		r[0] = Math.min(r[0], value);
		r[1] = Math.max(r[1], value);
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Returns the channels built by setInputData, empty if it never ran or had no input.
		return AFUtils.toTraversable(outputs.toArray(new RecordChannel[0]));
	}

	@Override
	public void release() {
	}

	@Override
	public void cancel() {
	}
}
