package com.qualara.ac.stc.utils;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stc.geoparser.STCGeoParser;
import com.qualara.ac.stc.nonstandardtime.STCCyclicTimeConverter;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Record iterator that generates STC records and filters out the invalid
 * records.
 */
public class STCFilterRecordIterator implements RecordIterator {

	private static final Logger log = Logger
			.getLogger(STCFilterRecordIterator.class);

	public String copyright() {
		return "Copyright Example Company 2011";
	}

	/**
	 * The source iterator
	 */
	private RecordIterator recordIterator;

	/**
	 * Datamodel of the source input
	 */
	private DataModel dataModel;

	/**
	 * Index of time field. Can be multiple(non-standard time mode)
	 */
	private List<Integer> timeVarIndex;

	/**
	 * Location index in the datamodel(Can be lat/lon)
	 */
	private List<Integer> locationIndex;

	/**
	 * Index of the target
	 */
	private int targetIndex = -1;

	/**
	 * Index of the location label
	 */
	private int locationLabelIndex = -1;

	/**
	 * Out going record
	 */
	private DataVal[] dataVals = null;

	/**
	 * Track whether this record has been obtained by the driver
	 */
	private boolean recordContentReady = false;

	/**
	 * The timestamp of the record
	 */
	private double[] timesVal = null;

	/**
	 * Total number of record the driver has processed
	 */
	private long totalRecord = 0;

	/**
	 * Total number of missing record the driver has processed
	 */
	private long missingRecord = 0;

	/**
	 * A converter for the cyclic time
	 */
	private STCCyclicTimeConverter timeConverter;

	/**
	 * Whether the time contains more than a single field
	 */
	private boolean newTime = false;

	/**
	 * Whether location needs to be converted
	 */
	private boolean newLocation = false;

	/**
	 * Output field
	 */
	private List<Field> outFields;

	/**
	 * Generates coordinates from the record
	 */
	private STCGeoParser geoParser;

	/**
	 * Settings
	 */
	private STCSettings setting;

	/**
	 * Two location indices are taken as the x and y fields themselves; any other count makes the
	 * geo parser derive the coordinates, published as new REAL fields.
	 */
	public STCFilterRecordIterator(RecordIterator recordIterator,
			DataModel dataModel, STCSettings setting) {
		this.setting = setting;
		this.recordIterator = recordIterator;
		this.dataModel = dataModel;
		locationLabelIndex = setting.getLocationLabelIndex();
		this.locationIndex = setting.getLocationFieldList();
		outFields = new ArrayList<Field>();
		if (locationIndex.size() == 2) {
			outFields.add(this.dataModel.getFields().getField(
					locationIndex.get(0)));
			outFields.add(this.dataModel.getFields().getField(
					locationIndex.get(1)));
		} else
			// generator
		{
			this.geoParser = new STCGeoParser(setting, dataModel);
			newLocation = true;
			// xy field
			String coor_x = "coor_x";
			// The name gets a suffix if the input already has a field called this.
			coor_x = genFieldName(coor_x);
			Field field_x = new Field(coor_x, Measure.CONTINUOUS, Storage.REAL,
					Role.INPUT);
			outFields.add(field_x);
			String coor_y = "coor_y";
			coor_y = genFieldName(coor_y);
			Field field_y = new Field(coor_y, Measure.CONTINUOUS, Storage.REAL,
					Role.INPUT);
			outFields.add(field_y);
		}

		targetIndex = setting.getTargetFieldIndex();
		if (targetIndex < 0) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("STC Target variable not found in the data model!");
			}
			// A target is required. Without one, construction fails before any record is read.
			throw new ACException(ACMessages.METADATA_NO_TARGET);
		}
		outFields.add(this.dataModel.getFields().getField(targetIndex));

		timeVarIndex = setting.getTimeIndexField();
		// Reused for every record in fillTimeRec, one slot per time field.
		timesVal = new double[timeVarIndex.size()];
		// for cyclic time field
		timeConverter = new STCCyclicTimeConverter(timeVarIndex.size() == 1,
				setting.getCycPeriodList(), setting.getCycOffsetList(),
				setting.getIncrease());
		// Several time fields are merged into one REAL field. A single time field is passed
		// through as it is.
		newTime = timeVarIndex.size() != 1;
		if (newTime) {
			String timeVarName = "$_time";
			timeVarName = genFieldName(timeVarName);
			Field timeField = new Field(timeVarName, Measure.CONTINUOUS,
					Storage.REAL, Role.INPUT);
			outFields.add(timeField);
		} else {
			outFields.add(this.dataModel.getFields()
					.getField(timeVarIndex.get(0)));
		}

		// this field is optional
		// this label has the possibility to be string type!
		if (locationLabelIndex == -1) {
			// Slots are x, y, time, target and, when a label is configured, the label in slot 4.
			dataVals = new DataVal[4];
		} else {
			Field locationLabel = this.dataModel.getFields().getField(
					locationLabelIndex);
			dataVals = new DataVal[5];
			outFields.add(locationLabel);
		}
	}

	/**
	 * This function has to be applied before next, since next will fill the
	 * dataVal field
	 * 
	 * Only check the user missing/missing of x, y, target Locationlabel can be
	 * any string Time has to be date time type or double type!
	 */
	public boolean hasNext() {
		// Reading ahead fills dataVals. recordContentReady stops repeated calls from skipping a
		// valid record.
		boolean hasNext = false;
		if (!recordContentReady) {
			while (recordIterator.hasNext()) {
				Record rec = recordIterator.next();
				boolean isValid = accept(rec);
				if (isValid) {
					hasNext = true;
					// a valid record is obtained
					recordContentReady = true;
					break;
				}
			}
		} else
			hasNext = true;
		return hasNext;
	}

	/**
	 * Without a prior hasNext, this reads ahead itself and returns null once the source is
	 * exhausted.
	 */
	public Record next() {
		// was filled in by a previous call to hasNext()
		if (recordContentReady) {
			recordContentReady = false;
			// The copy keeps the returned record intact when the next accept overwrites dataVals.
			STCRecord strec = new STCRecord(dataVals);
			return strec;
		} else {
			boolean hasNext = false;
			while (recordIterator.hasNext()) {
				Record rec = recordIterator.next();
				boolean isValid = accept(rec);
				// a valid record is obtained
				if (isValid) {
					recordContentReady = true;
					hasNext = true;
					break;
				}
			}
			// no more record
			if (!hasNext) {
				return null;
			}
			recordContentReady = false;
			STCRecord strec = new STCRecord(dataVals);
			return strec;
		}
	}

	public float getProgress() {
		return recordIterator.getProgress();
	}

	/**
	 * We provide an STC version of the record iterator. Only fields processd by
	 * stc will be exposed
	 * 
	 */
	public class STCRecord implements Record {

		public String copyright() {
			return "Copyright Example Company 2011";
		}

		/**
		 * DataValues
		 */
		private DataVal[] dataValues = null;

		/**
		 * Constructor
		 * 
		 * @param dataVals values copied into this record
		 */
		public STCRecord(DataVal[] dataVals) {
			dataValues = new DataVal[dataVals.length];
			System.arraycopy(dataVals, 0, dataValues, 0, dataValues.length);
		}

		/**
		 * {@inheritDoc}
		 */
		public DataVal getField(int pos) {
			if (pos >= 0 && pos < dataValues.length) {
				return dataValues[pos];
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getNumFields() {
			return dataValues.length;
		}

	}

	public long getTotalRecord() {
		return totalRecord;
	}

	public long getMissingRecord() {
		return missingRecord;
	}

	/**
	 * Read a record. Only certain fields are processed.
	 * 
	 * @param rec
	 * @return whether the record is valid
	 */
	private boolean accept(Record rec) {
		// Every record read counts toward totalRecord. A rejected one, including one outside the
		// time range, also counts toward missingRecord.
		boolean valid = true;
		totalRecord++;

		// x and y
		if (newLocation) {
			DataVal[] centerID = geoParser.genCoordinate(rec);
			dataVals[0] = centerID[0];
			// If x is missing, y is not read. Slots left from an earlier record are harmless,
			// because an invalid record is never returned.
			if (MissingValue.isMissing(ACUtils.doubleValue(dataVals[0]))) {
				valid = false;
			} else {
				dataVals[1] = centerID[1];
				if (MissingValue.isMissing(ACUtils.doubleValue(dataVals[1]))) {
					valid = false;
				}
			}
		} else {
			dataVals[0] = rec.getField(locationIndex.get(0));
			if (isUserMissing(dataVals[0], locationIndex.get(0))
					|| MissingValue
							.isMissing(ACUtils.doubleValue(dataVals[0]))) {
				valid = false;
			} else {
				dataVals[1] = rec.getField(locationIndex.get(1));
				if (isUserMissing(dataVals[1], locationIndex.get(1))
						|| MissingValue.isMissing(ACUtils
								.doubleValue(dataVals[1]))) {
					valid = false;
				}
			}
		}

		// target
		dataVals[3] = rec.getField(targetIndex);
		// Time is only read and range-checked when the target is present.
		if (isUserMissing(dataVals[3], targetIndex)
				|| MissingValue.isMissing(ACUtils.doubleValue(dataVals[3]))) {
			valid = false;
		} else {
			// time
			// converted time or original time according to the mode
			if (!newTime) {
				dataVals[2] = rec.getField(timeVarIndex.get(0));
				if (isUserMissing(dataVals[2], timeVarIndex.get(0))
						|| MissingValue.isMissing(ACUtils.doubleValue(dataVals[2]))) {
					valid = false;
				}
			} else {
				// User-missing time parts go into the converter as NaN. The converted result is
				// checked for missing below.
				fillTimeRec(rec);
				dataVals[2] = new RealVal(timeConverter.getTime(timesVal));
				if (MissingValue.isMissing(ACUtils.doubleValue(dataVals[2]))) {
					valid = false;
				}
			}

			// check time range if valid
			if (valid) {
				valid = checkTime(ACUtils.doubleValue(dataVals[2]));
			}
		}

		// label if needed
		if (locationLabelIndex != -1) {
			// The label is not validated and may be a string.
			dataVals[4] = rec.getField(locationLabelIndex);
		}

		if (!valid) {
			missingRecord++;
		} else {
			// done with the record, fill in x, y, z with double val
			for (int i = 0; i < dataVals.length; i++) {
				// locationlabel does not matter
				// but we have to convert all other int field
				// to RealVal
				if (locationLabelIndex == -1 || i != (dataVals.length - 1)) {
					if (dataVals[i].getDataType() == DataVal.DataType.INT) {
						dataVals[i] = new RealVal(((IntVal) dataVals[i])
								.getVal());
					}
				}
			}
		}
		return valid;
	}

	/**
	 * timesVal keeps the same order as timeVarIndex.
	 */
	private void fillTimeRec(Record rec) {
		for (int i = 0; i < timeVarIndex.size(); i++) {
			if (!isUserMissing(rec.getField(timeVarIndex.get(i)),
					timeVarIndex.get(i))) {
				timesVal[i] = ACUtils.doubleValue(rec.getField(timeVarIndex
						.get(i)));
			} else {
				timesVal[i] = Double.NaN;
			}
		}
	}

	/**
	 * A new model is built on each call from the output fields, in the order they were added.
	 */
	public DataModel getOutputDataModel() {
		return new DataModel() {
			{
				this.fields = new Fields() {
					{
						for (Field f : outFields) {
							addField(f);
						}
					}
				};
			}
		};
	}

	// Appends a suffix until the name is not used in the data model
	private String genFieldName(String ref) {
		String ret = ref;
		// "coor_x" becomes "coor_x_$", then "coor_x_$_$", until the name is free.
		while (dataModel.getFields().getField(ret) != null) {
			ret = ret + "_$";
		}
		return ret;
	}

	private boolean isUserMissing(DataVal val, int index) {
		// A null value is not user-missing. The caller's MissingValue check handles it.
		if (val.isNull()) {
			return false;
		}
		DataVal.DataType type = val.getDataType();
		if (type == DataVal.DataType.INT) {
			return dataModel.getFields().getField(index)
					.isUserMissing(((IntVal) val).getVal());
		} else if (type == DataVal.DataType.DATE || type == DataVal.DataType.TIME
				|| type == DataVal.DataType.TIMESTAMP || type == DataVal.DataType.REAL) {
			return dataModel.getFields().getField(index)
					.isUserMissing(((RealVal) val).getVal());
		} else {
			// hack here. should not be called
			return dataModel.getFields().getField(index)
					.isUserMissing(((StringVal) val).getVal());
		}
	}

	/**
	 * Both bounds are inclusive: with start 10 and end 20, times 10 and 20 pass and 20.5 fails.
	 */
	private boolean checkTime(double time) {
		boolean ret = true;
		if (setting.hasStartTime()) {
			// start time is included
			ret = time >= setting.getStartTime();
		}
		if (ret && setting.hasEndTime()) {
			// end time is included
			ret = time <= setting.getEndTime();
		}
		return ret;
	}

}
