/*
 * Builds the output data model and the condensed records for a recurrent-event AFT data producer.
 * The constructor builds one output DataModel. That model either reuses the input model's fields
 * by position or creates a field from each variable, using the variable's encoder and statistics.
 * getRecord wraps a group of input rows of doubles in an RltAftCondensedRecord, which collapses
 * them into one record. In that record the begin column carries the condensed time and the status
 * column the condensed status, and every other column keeps the first row's value.
 */
package com.qualara.ac.paramregresmodel.dp;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.recurrent.RecurrentDataProducer;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acmetadata.stats.VariableStats;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.ContinuousStatistics;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * EA PRM Recurrent AFT model data produer.
 *
 */
public class PRMRecurrentAftRecordProducer implements RecurrentDataProducer {

    /**
     * Varaible list 
     */
    private VarList varList;
    /**
     * Supplies the begin, end and status column indexes and the RLT AFT switch that each condensed
     * record reads.
     */
    private DPSettings settings;
    private DataModel inDataModel;
    /**
     * Built once in the constructor and returned unchanged by every getDataModel call; its field
     * count also sizes each record.
     */
    private DataModel outDataModel;

    /**
     * Constructs a PRMRecurrentAftRecordProducer
     *
     * @param varList Varaible list
     * @param settings Data producer settings
     * @param inDataModel Input DataModel
     *
     * @throws Exception
     */
    public PRMRecurrentAftRecordProducer(VarList varList, DPSettings settings, DataModel inDataModel) throws Exception {
        // Both varList and inDataModel must be stored before createCompactedDataModel runs, since
        // that method reads the instance fields rather than parameters.
        this.varList = varList;
        this.settings = settings;
        this.inDataModel = inDataModel;

        // A null varList is rejected, since createCompactedDataModel reads varList.size(),
        // so the field count always comes from varList.
        if (this.varList == null) {
            throw new ACException(null);
        }

        // record DataModel for the table record to compute with index compacted.
        this.outDataModel = createCompactedDataModel();

    }

    /**
     * Create the compacted output DataModel
     *
     * @return the data model of the compact table
     */
    private DataModel createCompactedDataModel() {
       
        // create a field list with compacted indexes. 
        List<Field> recordFieldList = new ArrayList<Field>(varList.size());
        // One field per variable in varList order, so output field i matches variable i;
        // varList.size() alone decides the count even when an input model is given.
        for (int index = 0; index < varList.size(); index++) {
            Field inRecField = null;

            if (this.inDataModel != null) {
                // With an input model, the field at the same position is reused as is, matched by
                // position rather than by name.
                inRecField = inDataModel.getFields().getField(index);

            } else {
                final Variable var = varList.getVar(index);
                // Without an input model, a field is created from the variable; storage is always
                // REAL because condensed records hold every value as a RealVal.
                inRecField = new Field() {
                    {
                        name = (var.getName());
                        measure = (VarListHelper.toMeasureLevel(var));
                        storage = (Storage.REAL);
                        role = (VarListHelper.toRole(var));
                        displayLabel = (var.getLabel());
                        structure = (var.isList() ? Structure.LIST : Structure.PRIMITIVE);

                        // List fields take their element count from the variable's encoder, which
                        // is cast to ListEncoder, so a list variable must carry a ListEncoder.
                        if (structure == Structure.LIST) {
                            ListEncoder listEncoder = (ListEncoder) var.getEncoder();
                            elementCount = (listEncoder.getElementCount());
                        }

                        baseFieldContent = createBaseFieldContent(var);
                    }
                };
            }

            recordFieldList.add(inRecField);
        } // for field index in variable list .

        final Fields outFields = new Fields() {
            {
                for (Field field : recordFieldList) {
                    addField(field);
                }
            }
        };

        DataModel result = new DataModel() {
            {
                fields = (outFields);
                // Formats and groups are copied only from an input model; a created model leaves
                // them unset by this code.
                if (inDataModel != null) {
                    this.fieldFormats = (inDataModel.getFieldFormats());
                    this.fieldGroups = (inDataModel.getFieldGroups());
                }
            }
        };

        return result;

    }

    /**
     * Create BaseFieldContent.
     *
     * @param var variable
     *
     * @return BaseFieldContent values
     */
    private BaseFieldContent createBaseFieldContent(final Variable var) {
        BaseFieldContent baseFieldContent = new BaseFieldContent() {
            {
                final Encoder encoder = var.getEncoder();
                final VariableStats stats = var.getStats();


                // Continuous variables get statistics and categorical ones get valid values; a
                // variable that is neither gets only the missing-value part below.
                if (var.isContinuous()) {
                    // Statistics are attached only when the stats object is a ContinuousStats;
                    // otherwise continuousStatistics is left untouched.
                    if (stats != null && stats instanceof ContinuousStats) {
                        ContinuousStats conts = (ContinuousStats) stats;
                        continuousStatistics = (createContinuousStatistics(conts));
                    }
                } else if (var.isCategorical()) {
                    if (encoder != null && encoder instanceof CategoricalEncoder) {
                        CategoricalEncoder catEncoder = (CategoricalEncoder) encoder;
                        this.values = createEncodeValues(catEncoder, var.isFlag());
                    }
                }


                // Missing values are built only when the encoder lists at least one missing value
                // or interval, so an encoder with none leaves missingValues unset.
                if (encoder != null) {


                    List<DataVal> values = encoder.getMissingValues();
                    List<Interval> intervals = encoder.getMissingIntervals();



                    if ((values != null && values.size() > 0) || (intervals != null && intervals.size() > 0)) {
                        this.missingValues = (VarListHelper.createMissingValues(encoder));
                    }
                }
            }

            // Returns null instead of an empty ValidValues when the encoder has no categories, so
            // the field's values stay unset.
            private ValidValues createEncodeValues(CategoricalEncoder catEncoder, boolean flag) {
                final List<ValidValue> validValueList = createEncodeValueList(catEncoder, flag);
                ValidValues values = null;
                if (validValueList != null && !validValueList.isEmpty()) {
                    values = new ValidValues() {
                        {
                            this.validValues = validValueList;
                        }
                    };
                }
                return values;
            }

            private List<ValidValue> createEncodeValueList(CategoricalEncoder encoder, boolean flag) {
                List<ValidValue> list = null;
                // A count of zero or less yields a null list, which createEncodeValues then turns
                // into null.
                int icount = encoder.getNumOfCategories();
                if (icount > 0) {
                    list = new ArrayList<ValidValue>();
                    for (int i = 0; i < icount; i++) {
                        list.add(createValidEncodeValue(encoder, flag, i));
                    }
                }
                return list;
            }

            private ValidValue createValidEncodeValue(CategoricalEncoder encoder, boolean flag, int index) {
                final CategoricalEncoder encoderC = encoder;
                final int i = index;
                final boolean flagvar = flag;
                ValidValue value = new ValidValue() {
                    {
                        // The stored value is the category index as text, so category 2 gives "2",
                        // while the label comes from the encoder for that index.
                        this.value = (String.valueOf(i));
                        this.displayLabel = (encoderC.getLabelOfValue(i));

                        // For flag variables a category is marked true only when its decoded value
                        // equals the encoder's true value; all others, and every category when
                        // there is no true value, stay false.
                        if (flagvar) {
                            this.flagValue = (false);
                            DataVal trueVal = encoderC.getTrueValue();
                            if (trueVal != null) {
                                if (trueVal.equals(encoderC.decode(i))) {
                                    this.flagValue = (true);
                                }
                            }
                        }
                    }
                };

                return value;
            }

            private ContinuousStatistics createContinuousStatistics(final ContinuousStats conts) {
                // Statistics are produced only when both weight sums are positive; a zero-weighted
                // variable gives null, so no continuousStatistics is set.
                if (conts.getSumCompWts() > 0.0 && conts.getSumFreqWts() > 0.0) {
                    ContinuousStatistics stats = new ContinuousStatistics() {
                        {
                            this.sumCompWts = (conts.getSumCompWts());
                            this.sumFreqWts = (conts.getSumFreqWts());
                            // Infinite minimum or maximum values are treated as unknown and stored
                            // as null.
                            this.minimum = (conts.getMin() != Double.NEGATIVE_INFINITY ? Double.valueOf(conts.getMin()) : null);
                            this.maximum = (conts.getMax() != Double.POSITIVE_INFINITY ? Double.valueOf(conts.getMax()) : null);

                            if (!MissingValue.isMissing(conts.getMean())) {
                                this.mean = (conts.getMean());
                            }

                            if (!MissingValue.isMissing(conts.getStdDev())) {
                                // Variance is the squared standard deviation, so 2.0 gives 4.0; a
                                // missing standard deviation leaves variance unset.
                                this.variance = (conts.getStdDev() * conts.getStdDev());
                            }
                        }
                    };

                    return stats;
                } else {
                    return null;
                }
            }
        };

        return baseFieldContent;
    }

    @Override
    public DataModel getDataModel() {
        return outDataModel;
    }

    @Override
    public Record getRecord(List<double[]> valuesList) {
        // Each record reports the output model's field count, while its stored values take their
        // width from the first input row.
        int num = outDataModel.getFields().getNumberOfFields();
        return new RltAftCondensedRecord(num, settings, valuesList);
    }

    /**
     * Record implementation class for PRM Recurrent AFT model.
     */
    public static class RltAftCondensedRecord implements Record {

        private int numOfFields = 0;
        private DPSettings settings = null;
        private List<DataVal> outputData = null;

        /**
         * Constructs a RltAftCondensedRecord
         *
         * @param numOfFields Number of fields in the recrod
         * @param settings Data process settings
         * @param orgData Multiple Rcurrent original data
         */
        public RltAftCondensedRecord(int numOfFields, DPSettings settings, List<double[]> orgData) {
            this.numOfFields = numOfFields;
            this.settings = settings;
            // Empty until condenseAftData runs, and stays empty when orgData is null or empty, so
            // getField then returns null for every index.
            this.outputData = new ArrayList<DataVal>(this.numOfFields);
            condenseAftData(orgData);
        }

        /**
         * This private method is to performe data transpose on multiple lines of
         * input recurrent data to one line of recurrent data with multiple fields.
         *
         * @param orgData Multiple line of original recurrent data
         */
        private void condenseAftData(List<double[]> orgData) {
            if (orgData == null || orgData.isEmpty()) {
                return;
            }

            int beginIndex, endIndex, statusIndex;
            beginIndex = settings.getBeginFieldIndex();
            endIndex = settings.getEndFieldIndex();
            statusIndex = settings.getStatusFieldIndex();

            // The first row sets the output width and also supplies every field other than time
            // and status.
            int dataValLength = orgData.size() > 0 ? orgData.get(0).length : 0;
            DataVal[] outputDataVals = new DataVal[dataValLength];
            double timeDataVal = 0.0;
            // Status starts at 3.0 and is replaced by 1.0 only when a failure row is found;
            // without a status column it never changes.
            double statusDataVal = 3.0;
            double acumDuration = 0.0;

            for (int i = 0; i < orgData.size(); i++) {
                double[] data = orgData.get(i);

                double beginTime = data[beginIndex];
                // An end index of -1 means there is no end column: each row's begin value is then
                // added to the running total as a duration, so begins 4 then 3 give end times 4
                // and 7.
                double endTime = endIndex == -1 ? beginTime : data[endIndex];

                if (endIndex == -1) {
                    endTime = endTime + acumDuration;
                    acumDuration = endTime;
                } else {
                    // With an end column, durations add up: rows (2,5) and (7,9) give accumulated
                    // durations 3 and then 5.
                    acumDuration = acumDuration + (endTime - beginTime);
                }

                double status = 0;
                if (statusIndex != -1) {
                    // A row counts as an event only when its status value equals the Failure
                    // ordinal; any other value counts as 0.
                    status = (data[statusIndex] == StatusType.Failure.ordinal()) ? 1.0 : 0.0;
                }

                // RLT AFT model uses the end time, otherwise the accumulated duration
                timeDataVal = settings.getIsRLTAFTModel() ? endTime : acumDuration;

                // find the first record which has a status of 1 (Event)
                if (status == 1.0) {
                    // The break keeps timeDataVal from the first event row; without an event, the
                    // last row's value remains. For rows (2,5) and (7,9 failure), the RLT AFT time
                    // is 9 and the other time is 5.
                    statusDataVal = 1.0;
                    break;
                }
            }

            // Slots are filled in index order: the status slot gets the condensed status and the
            // begin slot the condensed time, so the end column keeps the first row's value.
            for (int i = 0; i < dataValLength; i++) {
                if (i == statusIndex) {
                    outputDataVals[statusIndex] = new RealVal(statusDataVal);
                } else if (i == beginIndex) {
                    outputDataVals[beginIndex] = new RealVal(timeDataVal);
                } else {
                    // keep the same with orignial data, if not stauts and time field
                    outputDataVals[i] = new RealVal(orgData.get(0)[i]);
                }
            }

            // Replaces the preallocated empty list with the condensed values.
            outputData = ACUtils.toList(outputDataVals);
        }

        @Override
        public DataVal getField(int index) {
            DataVal dataVal = null;
            // Out-of-range indexes return null rather than throwing, including indexes below
            // numOfFields when the input rows were narrower.
            if (index >= 0 && index < outputData.size()) {
                dataVal = outputData.get(index);
            }
            return dataVal;
        }

        @Override
        public int getNumFields() {
            // Reports the model's field count, which can differ from the number of stored values.
            return numOfFields;
        }
    } // End of RltAftCondensedRecord.
}
