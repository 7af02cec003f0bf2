/*
 * Accumulates the data points of one series, either by caching raw time-to-values lists or by
 * folding values into one GroupFun per time bin, where the bin is the convertor's time index.
 * Values go to the cache until the cached count passes mapperGroupRatio times the number of
 * points. The cache is then flushed into the bins, and the record switches to binning each value
 * directly. merge folds another record's cache and bins into this one, and getValueArray and
 * getTPPerBin read one result per bin. writeObject and readObject carry only the bins, their group
 * type and the cache; the series ID, convertor and tuning values are transient, so a read record
 * needs setSeriesID.
 */
package com.qualara.ac.tsdp.transposition;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.group.GroupFun;
import com.qualara.ac.tsdp.group.GroupFunFactory;
import com.qualara.ac.tsdp.group.GroupFunType;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DataVal.DataType;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.io.SizeAware;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CompactRowSeriesRecord implements ACSerializable, SizeAware {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final static long serialVersionUID = 1L;

	protected transient SeriesID seriesID;

	protected transient DateTimeConvertor convertor;

	protected GroupFunType groupType;

	/**
	 * One slot per time bin, sized to the convertor's number of points. A slot stays null until a
	 * value lands in that bin, and the array stays null until the first value is grouped.
	 */
	protected GroupFun[] groupFuns;

	/**
	 * Raw values keyed by time before grouping, with several values allowed per time; null when
	 * nothing is cached.
	 */
	protected Map<Double, List<Double>> timeValuesMap;

	// Mark whether this object has processed mapper cached data yet.
	protected transient boolean groupOnly = false;

	// The number of values cached in the map.
	protected transient int numOfCachedValues = 0;

	///////////////////////////////////////////////////////////////////////
	// Internal parameters taken from TSDPSettings
	///////////////////////////////////////////////////////////////////////
    private transient double mapperGroupRatio = 1.0;

    /**
     * Initial capacity of the cache map.
     */
    private transient int mapperCacheSize = 1000;

    /**
     * Initial capacity of each per-time value list.
     */
    private transient int numOfvaluesPerTime = 1; 
    ///////////////////////////////////////////////////////////////////////

	public CompactRowSeriesRecord() {

	}

	/**
	 * Takes the group function type for the series' metric and the cache tuning from the settings.
	 * Passing groupOnly as true skips the cache and bins each value at once.
	 */
	public CompactRowSeriesRecord(SeriesID id, TSDPSettings settings,
			boolean groupOnly) {
		this.seriesID = id;
		this.convertor = settings.getInputConvertor();
		this.groupType = settings.getGroupFunType(id.getMetricValue());
		this.mapperCacheSize = settings.getMapperCacheSize();
		this.mapperGroupRatio = settings.getMapperGroupRatio();
		this.numOfvaluesPerTime = settings.getNumOfValuesPerTimeInOneBlock();
		this.groupOnly = groupOnly;
	}

	public void setSeriesID(SeriesID seriesID) {
		this.seriesID = seriesID;
	}

	/**
	 * Values whose time the convertor rejects, or whose value is missing, are dropped without
	 * notice.
	 */
	public void addTimeValue(double time, double value) {
		if (convertor.isValid(time) && !MissingValue.isMissing(value)) {
			if (groupOnly) {
				groupData(convertor.mapTime2Index(time), value);
			} else {
				cacheData(time, value);
			}
		}
	}

	/**
	 * Cached values of the other record are binned through this record's convertor, so this record
	 * needs one, and that grouping also sets groupOnly here. When this record has no bins yet, it
	 * takes the other's array itself, so both records then share it. Otherwise the arrays must
	 * have equal length or an ACException is thrown. Each bin is then merged slot by slot,
	 * creating an empty function of this record's group type where only the other side has data.
	 */
	public void merge(CompactRowSeriesRecord other) {
		if (other.timeValuesMap != null) {
			groupData(other.timeValuesMap);
		}
		if (other.groupFuns != null) {
			if (groupFuns == null) {
				groupFuns = other.groupFuns;
			} else {
				if (groupFuns.length != other.groupFuns.length) {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				int i = 0;
				for (GroupFun fun : groupFuns) {
					GroupFun otherFun = other.groupFuns[i];
					if (fun != null) {
						if (otherFun != null) {
							fun.merge(otherFun);
						}
					} else {
						if (otherFun != null) {
							// Reassigning the loop variable alone would not reach the array, hence
							// the store on the next line.
							fun = GroupFunFactory.createGroupFun(groupType);
							groupFuns[i] = fun;
							fun.merge(otherFun);
						}
					}
					i++;
				}
			}
		}
	}

	public SeriesID getSeriesID() {
		return seriesID;
	}

	/**
	 * One grouped value per bin, with the missing value for bins that never got data. Returns null
	 * when nothing has been grouped, so values still in the cache are not reflected.
	 */
	public double[] getValueArray() {
		if (groupFuns == null) {
			return null;
		}
		double[] result = new double[groupFuns.length];
		for (int i = 0; i < groupFuns.length; i++) {
			if (groupFuns[i] == null) {
				result[i] = MissingValue.getMissing();
			} else {
				result[i] = groupFuns[i].getGroupedValue();
			}
		}
		return result;
	}

	/**
	 * Same layout as getValueArray, but each slot holds the bin's frequency as reported by its
	 * group function.
	 */
	public double[] getTPPerBin() {
		if (groupFuns == null) {
			return null;
		}
		double[] result = new double[groupFuns.length];
		for (int i = 0; i < groupFuns.length; i++) {
			if (groupFuns[i] == null) {
				result[i] = MissingValue.getMissing();
			} else {
				result[i] = groupFuns[i].getFrequency();
			}
		}
		return result;
	}

	/**
	 * Covers the bins, group type and cache but not the series ID, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(groupFuns);
		result = prime * result + ((groupType == null) ? 0 : groupType.hashCode());
		result = prime * result + ((timeValuesMap == null) ? 0 : timeValuesMap.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompactRowSeriesRecord other = (CompactRowSeriesRecord) obj;
		if (!Arrays.equals(groupFuns, other.groupFuns))
			return false;
		if (groupType != other.groupType)
			return false;
		if (timeValuesMap == null) {
			if (other.timeValuesMap != null)
				return false;
		} else if (!timeValuesMap.equals(other.timeValuesMap))
			return false;
		return true;
	}

	/**
	 * An index outside 0 to numOfPoints minus one is ignored, so the value is lost rather than
	 * raising an error.
	 */
	private void groupData(int timeIndex, double value) {
		if (groupFuns == null) {
			groupFuns = new GroupFun[convertor.getNumOfPoints()];
		}
		if (timeIndex >= 0 && timeIndex < groupFuns.length) {
			GroupFun fun = groupFuns[timeIndex];
			if (fun == null) {
				fun = GroupFunFactory.createGroupFun(groupType);
				groupFuns[timeIndex] = fun;
			}
			fun.add(value);
		}
	}
	
	private void groupData(Map<Double, List<Double>> cachedMap) {
		// From here on, addTimeValue bins values directly instead of caching them.
		groupOnly = true;
		for (Entry<Double, List<Double>> entry : cachedMap.entrySet()) {
			int timeIndex = convertor.mapTime2Index(entry.getKey());
			for (Double d : entry.getValue()) {
				groupData(timeIndex, d);
			}
		}
	}

	private void cacheData(double time, double value) {
		if (timeValuesMap == null) {
			timeValuesMap = new HashMap<Double, List<Double>>(mapperCacheSize);
			numOfCachedValues = 0;
		}
		numOfCachedValues++;
		List<Double> dValList = timeValuesMap.get(time);
		if (dValList == null) {
			dValList = new ArrayList<Double>(numOfvaluesPerTime);
			timeValuesMap.put(time, dValList);
		}
		dValList.add(value);
		// Example: with a ratio of 1.0 and 100 points, the 101st cached value makes the count 101,
		// which exceeds 100, so the whole cache is binned and dropped. Because grouping sets
		// groupOnly, later values are then binned directly.
		if (numOfCachedValues > mapperGroupRatio * convertor.getNumOfPoints()) {
			// Group data and clear
			groupData(timeValuesMap);
			timeValuesMap.clear();
			timeValuesMap = null;
			numOfCachedValues = 0;
		}
	}

	@Override
	public long getSize() {
		long size = 0L;
		// For seriesID
		for (DataVal val : seriesID.asList()) {
			DataType type = val.getDataType();
			if (type == DataType.STRING) {
				String str = ((StringVal) val).getVal();
				size += 2 * str.length();
			} else {
				size += 12;
			}
		}
		// For groupFun
		if (groupFuns != null) {
			size += 4 * groupFuns.length;
			for (GroupFun fun : groupFuns) {
				if (fun != null) {
					size += fun.getSize();
				}
			}
		}
		// For mapper cached data
		if (timeValuesMap != null) {
			size += 16 * timeValuesMap.size();
			for (Entry<Double, List<Double>> entry : timeValuesMap.entrySet()) {
				size += 12 * entry.getValue().size();
			}
		}
		return size;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObjectExistFlag("A", (groupFuns != null),
				dataOutput);
		if (groupFuns != null) {
			dataOutput.writeUTF(groupType.toString());
			dataOutput.writeInt(groupFuns.length);
			for (int i = 0; i < groupFuns.length; i++) {
				if (groupFuns[i] == null) {
					dataOutput.writeBoolean(false);
				} else {
					dataOutput.writeBoolean(true);
					groupFuns[i].writeObject(dataOutput);
				}
			}
		}
		ACSerializationUtils.writeObjectExistFlag("B",
				(timeValuesMap != null), dataOutput);
		if (timeValuesMap != null) {
			dataOutput.writeInt(timeValuesMap.size());
			for (Entry<Double, List<Double>> entry : timeValuesMap.entrySet()) {
				dataOutput.writeDouble(entry.getKey());
				dataOutput.writeInt(entry.getValue().size());
				for (Double d : entry.getValue()) {
					dataOutput.writeDouble(d);
				}
			}
		}
	}

	@Override
	public CompactRowSeriesRecord readObject(DataInput dataInput)
			throws IOException {
		// Both fields are reset before reading so that an absent section leaves null instead of
		// earlier contents. groupType keeps its old value when section A is absent.
		groupFuns = null;
		boolean exist = ACSerializationUtils
				.readObjectExistFlag("A", dataInput);
		if (exist) {
			String str = dataInput.readUTF();
			groupType = GroupFunType.valueOf(str);
			int len = dataInput.readInt();
			groupFuns = new GroupFun[len];
			for (int i = 0; i < len; i++) {
				exist = dataInput.readBoolean();
				if (exist) {
					// Each function is created from the group type read just above, so the type
					// must precede the slots in the stream.
					GroupFun fun = GroupFunFactory.createGroupFun(groupType);
					fun.readObject(dataInput);
					groupFuns[i] = fun;
				} else {
					groupFuns[i] = null;
				}
			}
		}
		timeValuesMap = null;
		exist = ACSerializationUtils.readObjectExistFlag("B", dataInput);
		if (exist) {
			int size = dataInput.readInt();
			timeValuesMap = new HashMap<Double, List<Double>>(size);
			for (int i = 0; i < size; i++) {
				double key = dataInput.readDouble();
				int vSize = dataInput.readInt();
				List<Double> vList = new ArrayList<Double>(vSize);
				for (int j = 0; j < vSize; j++) {
					vList.add(dataInput.readDouble());
				}
				timeValuesMap.put(key, vList);
			}
		}
		return this;
	}

}
