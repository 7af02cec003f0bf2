package com.qualara.ac.aggregate.common;

import com.qualara.ac.aggregate.mapper.AggregateKey;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DataVal.DataType;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.functional.Tuple3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

/**
 * Accumulates complete statistics for a record applicable to several
 * fields: like Sum, Min, Max, etc. for each field, which can be mapped to Aggregate output file.
 */
public class RecordAccumulator
{
    /**
     * Read-only index view over the builder's key or argument lists, so callers get indexes
     * without copying the tuples.
     */
    interface IntArray {
        public int size();
        public int get(int pos);
    }
    /** Constructs RecordAccumulators according to the given specifications. */
    public static class Builder {
        /** Constructor
         * @param keyFields
         * 			Identifies the key field(s) to use for building accumulators.
         *          These fields correspond to the keys of the resulting aggregate file.
         * @param argFields
         * 			Identifies the field(s) whose values (by field index) should be accumulated,
         * 			together with the aggregation functions requested for each of them.
         * @param dataModel input DataModel to retrieve types of the fields
         * @param freqWeightField index of the frequency weight field
         * @param maxListSize maximum size for the lists UniqueCount and Percentile lists
         */
        public Builder(int[] keyFields, SortedMap<Integer, EnumSet<AggregationFunction>> argFields,
                       int freqWeightField, DataModel dataModel, Long maxListSize) {
            final Fields dmFields = dataModel.getFields();
            assert dmFields != null;
            // Only an index above zero selects a weight field, so field 0 can never serve as the
            // frequency weight; -1 then means unweighted.
            if (freqWeightField > 0) {
                final Field fwField = dmFields.getField(freqWeightField);
                assert fwField != null;
                final Storage fwStorage = fwField.getStorage();
                // The weight field must be numeric, because getFreqWeight only reads real or int
                // values.
                assert fwStorage != Storage.UNKNOWN && fwStorage != Storage.STRING;
                this.freqWeightIndex = freqWeightField;
            } else {
                this.freqWeightIndex = -1;
            }
            assert keyFields.length != 0;
            this.keyFields = new ArrayList<>(keyFields.length);
            for (int i = 0; i < keyFields.length; ++i) {
                final Field keyField = dmFields.getField(keyFields[i]);
                assert keyField != null;
                final Storage keyStorage = keyField.getStorage();
                assert keyStorage != Storage.UNKNOWN;
                final DataType dataType;
                // Any storage other than INT or STRING is accumulated as REAL.
                if (keyStorage == Storage.INT) { dataType = DataType.INT;}
                else if (keyStorage == Storage.STRING) { dataType = DataType.STRING;}
                else {dataType = DataType.REAL;}
                this.keyFields.add(new Tuple2<>(keyFields[i], dataType));
            }

            assert !argFields.isEmpty();
            final Set<Entry<Integer, EnumSet<AggregationFunction>>> entries = argFields.entrySet();
            this.argFields = new ArrayList<>();
            this.fieldToStats = new HashMap<>();
            for (final Entry<Integer, EnumSet<AggregationFunction>> argField : entries) {
                final EnumSet<AggregationFunction> functions = argField.getValue();
                // Requesting PERCENTILE also turns on COUNTNONNULL. The caller's EnumSet is
                // changed in place, and that same set is stored in argFields.
                if (functions.contains(AggregationFunction.PERCENTILE)) {
                    functions.add(AggregationFunction.COUNTNONNULL);
                }
                assert argField.getKey() != null && !functions.isEmpty();
                final int fieldIx = argField.getKey();
                final Field field = dmFields.getField(fieldIx);
                assert field != null;
                final Storage storage = field.getStorage();
                assert storage != Storage.UNKNOWN;
                final DataType dataType = (storage == Storage.STRING) ? DataType.STRING
                        : (storage == Storage.INT) ? DataType.INT
                        : DataType.REAL;
                this.argFields.add(new Tuple3<>(fieldIx, dataType, functions));
                // Maps a field index to its position in argFields, which is also its position in
                // statsList, since buildFromSpecs walks argFields in the same order.
                this.fieldToStats.put(fieldIx, this.argFields.size()-1);
            }
            this.maxListSize = maxListSize;
            // Must run last: buildFromSpecs reads keyFields, argFields and maxListSize.
            this.template = buildFromSpecs();
        }

        /** Creates and returns a new RecordAccumulator,
         *  without setting key values or updating the statistics.
         */
        public RecordAccumulator build() {
            final RecordAccumulator rAcc = new RecordAccumulator();
            rAcc.recordCount = 0;
            // Key slots start as the template's typed nulls until setKeyValues replaces them.
            rAcc.keysList = new ArrayList<>(template.keysList.size());
            for (DataVal keyVal : template.keysList) {
                rAcc.keysList.add(keyVal);
            }
            rAcc.statsList = new ArrayList<>(template.statsList.size());
            for (ContStats tempStats : template.statsList) {
                // Each accumulator gets its own empty stats, so updates never reach the template
                // or other accumulators.
                rAcc.statsList.add(tempStats.cloneEmpty());
            }
            rAcc.myBuilder = this;
            return rAcc;
        }

        /** Creates and returns a new RecordAccumulator assigning the key values
         * and updating the statistics according to given record.
         */
        public RecordAccumulator build(Record inputRecord) {
            final RecordAccumulator ra = this.build();
            ra.setKeyValues(inputRecord);
            // With a zero or negative weight, the keys are still set but the stats and count stay
            // empty.
            ra.updateStats(inputRecord);
            return ra;
        }

        /** Given a source record (Input case),
         * creates a corresponding intermediate dump record (IntermDump/Final case). */
        public Record createIntermediateRecord(final Record inputRecord,
                                               final int numberOfFieldsInputDataModel,
                                               final int[] keyIndexes) {
            // The layout is the same as in dumpToRecord: slot 0 holds 1, slot 1 holds a real null,
            // then one slot per input field, then the weight, then each argument's stats in order.
            final Vector<DataVal> fields = new Vector<>();
            fields.add(new IntVal(1));
            fields.add(RealVal.makeNull());
            // Pre-filling with null ints lets the key values below be placed with set() at their
            // field positions.
            for (int i = 0; i < numberOfFieldsInputDataModel; i++ ) fields.add(IntVal.makeNull());
            // Intermediate record keys
            for (int i = 0; i < keyIndexes.length; i++ ) {
                // keyIndexes[i] is paired with keyFields[i], so both must list the keys in the
                // same order. For example, with key field 3, the value lands in slot 5.
                fields.set(keyIndexes[i] + 2, inputRecord.getField(keyFields.get(i)._1()));
            }
            // frequency weight
            double freqWeight = 1;
            if (freqWeightIndex > 0) {
                // Unlike updateStats, a record whose weight is zero is still emitted here,
                // carrying weight 0.
                freqWeight = getFreqWeight(inputRecord.getField(freqWeightIndex));
            }
            fields.add(new RealVal(freqWeight));

            // arguments statistics
            for (int i = 0; i < template.statsList.size(); i++) {
                // The stats are read from the template without changing it, one block per argument
                // in argFields order.
                final Record intStats = template.statsList.get(i).dump(
                        inputRecord.getField(argFields.get(i)._1()), freqWeight);
                for (int j = 0; j < intStats.getNumFields(); j++) fields.add(intStats.getField(j));
            }
            return new Record() {
                public DataVal getField(int pos) { return fields.get(pos);}
                public int getNumFields() { return fields.size(); }
            };
        }

        int getFreqWeightIndex() {
            return freqWeightIndex;
        }

        /** Retrieves the key indexes. */
        IntArray getKeyIndexes() {
            return new IntArray() {
                public int size() { return keyFields.size(); }
                public int get(int pos) { return keyFields.get(pos)._1();}
            };
        }
        /** Retrieves the argument indexes. */
        IntArray getArgIndexes() {
            return new IntArray() {
                public int size() { return argFields.size(); }
                public int get(int pos) { return argFields.get(pos)._1();}
            };
        }
        /** Retrieves the Stats index for given argument field index; null if not found. */
        Integer getStatsIndex(int fieldIx) {
            return fieldToStats.get(fieldIx);
        }

        private final int freqWeightIndex;
        /** Key (types, indexes) */
        private final List<Tuple2<Integer, DataType>> keyFields;   // indexes (of input fields) and types
        /** Arguments (types, indexes, sets of aggregation functions) */
        private final List<Tuple3<Integer, DataType, EnumSet<AggregationFunction>>> argFields;
        private final Long maxListSize;
        private final Map<Integer, Integer> fieldToStats;    // Argument index to Stats index mapping
        private final RecordAccumulator template;

        /**
         * Creates a RecordAccumulator with pre-built internal structures
         * according to the saved specifications.
         */
        private RecordAccumulator buildFromSpecs() {
            final RecordAccumulator rAcc = new RecordAccumulator();
            rAcc.keysList = new ArrayList<>(keyFields.size());
            for (int i = 0; i < keyFields.size(); ++i) {
                final DataType keyType = keyFields.get(i)._2();
                final DataVal o = (keyType == DataType.INT) ? IntVal.makeNull()
                        : (keyType == DataType.STRING) ? StringVal.makeNull()
                                : RealVal.makeNull();
                rAcc.keysList.add(o);
            }

            rAcc.statsList = new ArrayList<>(argFields.size());
            for (int i = 0; i < argFields.size(); ++i) {
                final Tuple3<Integer, DataType, EnumSet<AggregationFunction>> inputElement = argFields.get(i);
                rAcc.statsList.add((inputElement._2() == DataType.STRING) ?
                        new ContStatsString(inputElement._3(), maxListSize)
                        : (inputElement._2() == DataType.INT) ?
                        new ContStatsLong(inputElement._3(), maxListSize)
                        : new ContStatsDouble(inputElement._3(), maxListSize));
            }
            rAcc.myBuilder = this;
            return rAcc;
        }
    }

    /** Keeps track of the record count (in input case) or total frequency weight (in Final case) */
    private double recordCount = 0;
    /** The Key values. To be set during the input phase. */
    private List<DataVal> keysList = new ArrayList<>();
    /** The statistics associated with the arguments. */
    private List<ContStats> statsList = new ArrayList<>();
    /** The builder associated with this instance. */
    private Builder myBuilder = null;

    private RecordAccumulator() {}

    /**
     * Sets its own Key values from given Input record.
     */
    public void setKeyValues(Record inputRecord) {
        final IntArray keyIndexes = myBuilder.getKeyIndexes();
        for (int i = 0; i < keyIndexes.size(); ++i) {
            keysList.set(i, inputRecord.getField(keyIndexes.get(i)));
        }
    }

    /**
     * @return An instance of AggregateKey class.
     */
    public AggregateKey getKey() {
        return new AggregateKey(keysList);
    }

    /** Update statistics according to given input record.
     * @return true if statistics were updated
     */
    public boolean updateStats(Record inputRecord) {
        // Without a weight field, each record counts as 1.
        double freqWeight = 1;
        if (myBuilder.getFreqWeightIndex() > 0) {
            freqWeight = getFreqWeight(inputRecord.getField(myBuilder.getFreqWeightIndex()));
            // A null, negative or zero weight drops the whole record: no stats change and the
            // count stays the same.
            if (freqWeight <= 0 ) {
                return false;
            }
        }
        final IntArray argIndexes = myBuilder.getArgIndexes();
        for (int i = 0; i < argIndexes.size(); i++ ) {
            statsList.get(i).update(inputRecord.getField(argIndexes.get(i)), freqWeight);
        }
        // recordCount is the sum of weights, not the number of records. Weights 2.5 and 1 give
        // 3.5.
        recordCount += freqWeight;
        return true;
    }

    /**
     * Creates a dump record from the current state, representing an Intermediate/Final record.
     * @param numberOfFieldsInputDataModel
     * @param keyIndexes
     * @return a Record instance
     */
    public Record dumpToRecord(final int numberOfFieldsInputDataModel,
                               final int[] keyIndexes) {
        // Produces the layout that restoreFromRecord reads back. With 5 input fields, the count
        // sits in slot 7 and the stats start at slot 8.
        final Vector<DataVal> fields = new Vector<>();
        fields.add(new IntVal(1));
        fields.add(RealVal.makeNull());
        for (int i = 0; i < numberOfFieldsInputDataModel; i++ ) fields.add(IntVal.makeNull());
        // Intermediate record keys
        for (int i = 0; i < keyIndexes.length; i++) fields.set(keyIndexes[i] + 2, keysList.get(i));
        fields.add(new RealVal(recordCount));
        // Dump statistic
        for (final ContStats oneInputField : statsList) {
            final Record dumpedStats = oneInputField.dump();
            for (int i = 0; i < dumpedStats.getNumFields(); i++ ) {
                fields.add(dumpedStats.getField(i));
            }
        }
        return new Record() {
            public DataVal getField(int pos) { return fields.get(pos);}
            public int getNumFields() { return fields.size(); }
        };
    }

    /**
     * Restores the state from given intermediate record
     * @param intermediateRecord
     * @param numberOfFieldsInputDataModel
     */
    public void restoreFromRecord(final Record intermediateRecord,
                                  final int numberOfFieldsInputDataModel) {
        final IntArray keyIndexes = myBuilder.getKeyIndexes();
        for (int k = 0; k < keyIndexes.size(); k++) {
            keysList.set(k, intermediateRecord.getField(keyIndexes.get(k) + 2));
        }
        // Skips the two leading slots and the per-field slots to reach the count, which must be a
        // RealVal.
        int consumed = numberOfFieldsInputDataModel + 2;
        recordCount = ((RealVal)(intermediateRecord.getField(consumed++))).getVal();
        for (ContStats oneInputField : statsList) {
            // Each stats object reports how many fields it read. The stats must be restored in the
            // same order as they were dumped.
            int fieldConsumed = oneInputField.restore(intermediateRecord, consumed);
            assert fieldConsumed > 0;
            consumed += fieldConsumed;
        }
    }

    /**
     * Combine the contents of another Record Accumulator.
     * @param other
     */
    public void combineWith(RecordAccumulator other) {
        // An accumulator that has counted nothing may still hold null keys, so it takes the
        // other's keys. Both come from the same builder, so the list sizes match, as
        // Collections.copy requires.
        if (recordCount == 0 ) Collections.copy(this.keysList, other.keysList);
        recordCount += other.recordCount;
        // Stats are combined by position, so both accumulators must share a builder.
        for (int i = 0; i < statsList.size(); ++i ) {
            statsList.get(i).combine(other.statsList.get(i));
        }
    }

    /** Retrieves the value for given function and field;
     *  null if the field is not an argument field.
     */
    public DataVal getFunctionValue(int fieldIx, AggregationFunction function) {
        final Integer statsIx = myBuilder.getStatsIndex(fieldIx);
        if (statsIx == null ) return null;
        return statsList.get(statsIx).getFunctionValue(function);
    }

    /** Retrieves the value for the Count function. */
    public DataVal getCount() {
        // This is the weighted total, so it is returned as a real even when no weights are used.
        return new RealVal(recordCount);
    }
    /** Retrieves the key value for the requested index.
     *  Returns null if index is out of range.
     */
    public DataVal getKeyValue(int keyIx) {
        return (keyIx < keysList.size()) ? keysList.get(keyIx) : null;
    }

    /** Returns the double value of given DataVal
     *
     */
    public static double getFreqWeight(final DataVal freqWeightVal) {
        // A null value gives 0, and so does a type that is neither real nor int. The argument
        // itself must not be null.
        double freqWeight = 0;
        if (!freqWeightVal.isNull()) {
            if (freqWeightVal.getDataType().isRealType()) {
                freqWeight = ((RealVal)freqWeightVal).getVal();
            } else if (freqWeightVal.getDataType() == DataType.INT) {
                freqWeight = ((IntVal)freqWeightVal).getVal();
            }
            // Negative weights are clamped to 0, so callers that skip non-positive weights treat
            // them like nulls.
            if (freqWeight < 0 ) freqWeight = 0.0;
        }
        return freqWeight;
    }
    /** Retrieves the record count in double */
    public Double getRecordCount() { return recordCount; }
}
