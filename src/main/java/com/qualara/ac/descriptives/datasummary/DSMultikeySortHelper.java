/*
 * Flattens a DataSummaries into seven-value records and reads them back by position. Position 0
 * holds a field index (-1 for time samples), 1 a StatType ordinal, 2 an opaque serialized payload,
 * and 3 to 6 a bin's lower, upper, mean and weight. Each field's statistics become one
 * FIELD_STAT_WITHOUT_BIN record followed by one ORDER_BIN record per bin. asRecordChannel wraps
 * these records with the data model returned by getDataModelForDataSumMap. The two sort-spec
 * methods give an order that places time samples first, then each field's statistics record before
 * its bins, which is the order DSMapResultParser expects.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStatEx;
import com.qualara.ac.descriptives.statistics.univariate.MRFieldStatistics;
import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper utilities for serializing {@link DataSummaries} to a {@link RecordChannel}
 * and reading the records back.
 */
public abstract class DSMultikeySortHelper {
	public String copyright() { return "Copyright Example Vendor 2011"; }
	
	/**
	 * Despite its name, this column stores the field's int index in the variable list rather than
	 * its name.
	 */
	public static final String VAR_NAME = "varName";
	
	public static final String STAT_TYPE = "statType";
	
	public static final String APPR_ORDER_LOWER = "apprOrdLower";
	
	public static final String APPR_ORDER_UPPER = "apprOrdUpper";
	
	public static final String APPR_ORDER_MEAN = "apprOrdMean";
	
	public static final String APPR_ORDER_WEIGHT = "apprOrdWeight";
	
	public static final String OPAQUE_VAR = "opaque";
	
	/**
	 * This key is below every index that indexOf returns for a field it finds, so the time-sample
	 * record sorts first.
	 */
	public static final int TIME_SAMPLE_KEY = -1;
	
	/**
	 * StatType to describe the type of current data summary map result
	 */
	public static enum StatType {
		/** default, equivalent to null */
		NONE,
		
		/** time samples detection result */
		TIME_SAMPLE,
		
		/** field statistics without approximate order statistics bins */
		FIELD_STAT_WITHOUT_BIN,
		
		/** field statistics with approximate order statistics bins */
		ORDER_BIN;
		
		/**
		 * Records carry the ordinal, so NONE=0, TIME_SAMPLE=1, FIELD_STAT_WITHOUT_BIN=2 and
		 * ORDER_BIN=3; reordering the constants changes both the stored values and the sort order.
		 */
		public int intVal() {
			return ordinal();
		}
		
		/**
		 * Returns null when no constant has this ordinal, for example 7.
		 */
		public static StatType fromInt(final long val) {
			StatType result = null;
			for (final StatType type : StatType.values()) {
				if (type.ordinal() == val) {
					result = type;
					break;
				}
			}
			return result;
		}
	}
	
	/**
	 * Get the sorting spec for all fields except bin fields
	 * @return
	 */
	public static Set<Tuple2<String, SortSpec.Direction>> getSortingFieldsForDataSumMap() {
		// A LinkedHashSet keeps insertion order, so the order in which the tuples are added is
		// their sort priority.
		final Set<Tuple2<String, SortSpec.Direction>> sortFields = 
			new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();      
		sortFields.add(new Tuple2<String, SortSpec.Direction>(VAR_NAME,
				SortSpec.Direction.ASC));
		return sortFields;
	}
	
	/**
	 * Get the sorting spec for bin fields
	 * @return
	 */
	public static Set<Tuple2<String, SortSpec.Direction>> getSecSortingFieldsForDataSumMap() {
		final Set<Tuple2<String, SortSpec.Direction>> sortFields = 
			new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();      
        // Sorting stat type ascending puts a field's statistics record (2) ahead of its bins (3);
        // the bins are then ordered by lower bound, upper bound and weight.
        sortFields.add(new Tuple2<String, SortSpec.Direction>(STAT_TYPE,
                SortSpec.Direction.ASC));
		sortFields.add(new Tuple2<String, SortSpec.Direction>(APPR_ORDER_LOWER,
				SortSpec.Direction.ASC));
		sortFields.add(new Tuple2<String, SortSpec.Direction>(APPR_ORDER_UPPER,
				SortSpec.Direction.ASC));
		sortFields.add(new Tuple2<String, SortSpec.Direction>(APPR_ORDER_WEIGHT,
				SortSpec.Direction.ASC));
		return sortFields;
	}
	
	/**
	 * Get the DataModel for data summaries map result record channel
	 * @return
	 */
	public static DataModel getDataModelForDataSumMap() {
		// The order in which the fields are added must match the positions that the readers and
		// createDefaultValues use (0 to 6).
		final DataModel model = new DataModel() {
	        {
	            fields = new Fields() {
	                {
	                	addField(new Field(VAR_NAME, Measure.CONTINUOUS, Storage.INT, Role.NONE));
	                	addField(new Field(STAT_TYPE, Measure.CONTINUOUS, Storage.INT, Role.NONE));
	                	addField(new Field(OPAQUE_VAR, Measure.TYPELESS, Storage.UNKNOWN, Role.NONE));
	                	addField(new Field(APPR_ORDER_LOWER, Measure.CONTINUOUS, Storage.REAL, Role.NONE));
	                	addField(new Field(APPR_ORDER_UPPER, Measure.CONTINUOUS, Storage.REAL, Role.NONE));
	                	addField(new Field(APPR_ORDER_MEAN, Measure.CONTINUOUS, Storage.REAL, Role.NONE));
	                	addField(new Field(APPR_ORDER_WEIGHT, Measure.CONTINUOUS, Storage.REAL, Role.NONE));
	                }
	            };
	        }
	    };
	    return model;
	}
	
	/**
	 * Get the statType of current data record
	 * @param record
	 * @return
	 */
	public static StatType getStatType(final Record record) {
		StatType result = null;
		// Field 1 is the stat type; any storage other than INT is reported as an internal error.
		final DataVal val = record.getField(1);
		if (val.getDataType() == DataVal.DataType.INT) {
			result = StatType.fromInt(((IntVal)val).getVal());
		} else {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		return result;
	}
	
	/**
	 * Get the list of samples from DataRecord
	 * @param record
	 * @return
	 */
	public static List<MinNSamples> getSampleValueList(final Record record) {
		List<MinNSamples> result = null;
		// Field 2 must be opaque; it is read back as the MinNSamples list written by asOpaqueVal,
		// and an IOException is wrapped in an ACException.
		final DataVal val = record.getField(2);
		if (val.getDataType() == DataVal.DataType.OPAQUE) {
			final OpaqueVal opVal = ((OpaqueVal)val);
			InputStream inStream = opVal.asInputStream();
			DataInput dataInput = new DataInputStream(inStream);
			try {
				result = DESerializationUtils.readObjectArrayList(MinNSamples.class, dataInput);
			} catch (final IOException e) {
				throw new ACException(e, ACMessages.INTERNAL_ERROR);
			}
		} else {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		return result;
	}
	
	/**
	 * Get the MRFieldStatistics from DataRecord
	 * @param record
	 * @return
	 */
	public static MRFieldStatistics getMRFieldStatistics(final Record record) {
		MRFieldStatistics result = null;
		final DataVal val = record.getField(2);
		if (val.getDataType() == DataVal.DataType.OPAQUE) {
			result = ComponentUtils.readOjbect(MRFieldStatistics.class, ((OpaqueVal)val));
		} else {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}		
		return result;
	}
	
	/**
	 * Get ScaBin from DataRecord
	 * @param record
	 * @return
	 */
	public static ScaBin getScaBin(final Record record) {
		// Fields 3 to 6 are converted with ACUtils.doubleValue; for non-bin records these are the
		// zero placeholders.
		final double lower = ACUtils.doubleValue(record.getField(3));
		final double upper = ACUtils.doubleValue(record.getField(4));
		final double mean = ACUtils.doubleValue(record.getField(5));
		final double weight = ACUtils.doubleValue(record.getField(6));
		return new ScaBin(lower, upper, mean, weight);
	}
	
	
    /**
     * Create a RecordChannel from data summaries
     * @param dataSummaries
     * @return
     */
	public static RecordChannel asRecordChannel(final DataSummaries dataSummaries) {
        // The records are built once, here, so every iterator handed out later walks the same list
        // and the channel can be read more than once.
        final List<Record> recordList = toRecordList(dataSummaries);
        
        return new CustomRecordChannel() {
            @Override
            public String getName() {
                return "mapResultsChannel";
            }
            
            @Override
            public RecordIterator getRecordIterator() {
                return new RecordIterator() {
                    // Each getRecordIterator call starts a fresh iterator at the beginning of the
                    // list.
                    private Iterator<Record> recordIt = recordList.iterator();
                    
                    public boolean hasNext() {
                        return recordIt.hasNext();
                    }
                    
                    public Record next() {
                        return recordIt.next();
                    }
                    
                    // Progress is always reported as 0.
                    public float getProgress() {
                        return 0;
                    }
                    
                };
            }
            
            @Override
            public DataModel getDataModel() {
                return getDataModelForDataSumMap();
            }
            
        };
    }
    
    /**
     * Serialize map result to list
     * @param dataSummaries
     * @return
     */
    private static List<Record> toRecordList(final DataSummaries dataSummaries) {
        // The time-sample record, when present, comes first; field records follow in the iteration
        // order of the statistics map.
        final List<Record> result = new ArrayList<Record>();
        if (dataSummaries.getTimeMinNSamplesList() != null) {
            result.add(toRecord(dataSummaries.getTimeMinNSamplesList()));
        }
        if (dataSummaries.getFieldStatisticsMap() != null) {
            // The map key is not used; the index is looked up again from each statistic's variable
            // name.
            for (final Map.Entry<Integer, MRFieldStatistics> entry : dataSummaries.getFieldStatisticsMap().entrySet()) {
                result.addAll(toRecordList(entry.getValue(), dataSummaries.getVarList()));
            }
        }
        return result;
    }
    /**
     * Convert MRFieldStatistics to list
     * @param fieldStats
     * @param varList
     * @return
     */
    private static List<Record> toRecordList(final MRFieldStatistics fieldStats, 
    				final DEVarList varList) {
    	final List<Record> result = new ArrayList<Record>();
    	// indexOf is looked up by name, so the index matches what DSMapResultParser looks up when
    	// it reads the records back.
    	final int index = varList.indexOf(fieldStats.getVar().getName());
    	ScaBinList binList = null;
    	final MRApprOrdStatEx ordStat = fieldStats.getScaApprOrdStat();
    	if (ordStat != null) {
    		binList = ordStat.getBinList();
    		// The bin list is removed from the caller's statistics object, so the bins are not
    		// serialized into the opaque payload and are written only as ORDER_BIN records; the
    		// object is left without its bins.
    		ordStat.setBinList(null);
    	}
    	// The placeholders at positions 0 to 2 are overwritten below, and positions 3 to 6 stay at
    	// 0.
    	final List<DataVal> valList = createDefaultValues();
		valList.set(0, new IntVal(index));
		valList.set(1, new IntVal(StatType.FIELD_STAT_WITHOUT_BIN.intVal()));
		final OpaqueVal opVal = ComponentUtils.asOpaqueVal(fieldStats);
		valList.set(2, opVal);
		result.add(new MultikeyRecord(valList));
    	if (binList != null) {
    		for (int i = 0; i<binList.size(); i++) {
    			final ScaBin bin = binList.get(i);
    			result.add(createBinRecord(index, bin));
    		}
    	}
    	return result;
    }
    
    /**
     * Get Data Record for time minNSamples detection
     * @param sampleValueList
     * @return
     */
    private static Record toRecord(final List<MinNSamples> sampleValueList) {
    	final List<DataVal> valList = createDefaultValues();
		valList.set(0, new IntVal(TIME_SAMPLE_KEY));
		valList.set(1, new IntVal(StatType.TIME_SAMPLE.intVal()));
		final OpaqueVal opVal = asOpaqueVal(MinNSamples.class, sampleValueList);
		valList.set(2, opVal);
		return new MultikeyRecord(valList);
    }
    
	/**
	 * Serializes the list into an opaque value through a callback; an IOException during the write
	 * is rethrown as an ACException.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends ACSerializable> OpaqueVal asOpaqueVal(final Class<T> clazz, final List<T> objList) {
		return ComponentUtils.asOpaqueVal(new Function1Unit<DataOutput>() {
			@Override
			public void apply(final DataOutput t) {
				try {
					DESerializationUtils.writeObjectList(clazz, objList, t);
				} catch (final IOException e) {
					throw new ACException(e, ACMessages.INTERNAL_ERROR);
				}
			}
		});
	}
	
	/**
	 * Placeholders are field index -1, stat type NONE, a null opaque value and four zero bin
	 * values, so every record has all seven positions.
	 */
	private static List<DataVal> createDefaultValues() {
		final List<DataVal> result = new ArrayList<DataVal>(7);
		// varname
		result.add(new IntVal(-1));
		// stat type
		result.add(new IntVal(StatType.NONE.intVal()));
		// opaque var
		result.add(OpaqueVal.makeNull());
		// margins
		result.add(new RealVal(0));
		result.add(new RealVal(0));
		result.add(new RealVal(0));
		result.add(new RealVal(0));
		return result;
	}
	
	/**
	 * A bin record carries the owning field's index and no payload, so it sorts right after that
	 * field's statistics record.
	 */
	private static Record createBinRecord(final int key, final ScaBin bin) {
		final List<DataVal> result = new ArrayList<DataVal>(7);
		// varname
		result.add(new IntVal(key));
		// stat type
		result.add(new IntVal(StatType.ORDER_BIN.intVal()));
		// opaque var
		result.add(OpaqueVal.makeNull());
		// margins
		result.add(new RealVal(bin.getLower()));
		result.add(new RealVal(bin.getUpper()));
		result.add(new RealVal(bin.getMean()));
		result.add(new RealVal(bin.getWeight()));
		return new MultikeyRecord(result);
	}
	
	
    /**
     * A fixed-position record backed directly by the list it is given; getField with a position
     * outside 0 to 6 fails in List.get.
     */
    private static class MultikeyRecord implements Record {
    	public String copyright() { return "Copyright Example Vendor 2011"; }
    	
        private List<DataVal> valueList;

        /**
         * Constructor
         * @param valueList the field values of the record
         */
        public MultikeyRecord(final List<DataVal> valueList) {
            this.valueList = valueList;
        }

        public DataVal getField(final int pos) {
           return valueList.get(pos);
        }

        public int getNumFields() {
            return valueList.size();
        }
    }
}
