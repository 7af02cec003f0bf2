package com.qualara.ac.acmetadata.record;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns each Record into a double[] laid out by varList position, encoding only target, input,
 * weight and record ID columns. Every other position stays NaN unless fillOtherFields() writes it.
 */
public class EncodedRecordIterator implements Traversable<double[]>, Progressable
{

    // ~ Instance fields ========================================================
    // ----------
    // original data
    protected final RecordIterator recordIterator;
    protected final VarList varList;

    // ----------
    // target
    protected int targetIndex = -1;
    protected Encoder targetEncoder = null;
    // ----------
    // inputs
    protected int[] inputFields = null;
    protected Encoder[] inputEncoders = null;
    // ----------
    // freWeight
    protected int freWeightIndex = -1;
    protected Encoder freWeightEncoder = null;
    // ----------
    // regWeight
    protected int regWeightIndex = -1;
    protected Encoder regWeightEncoder = null;

    // ----------
    // anaWeight
    protected int anaWeightIndex = -1;
    protected Encoder anaWeightEncoder = null;

    // ----------
    // recordID
    protected int recordIDIndex = -1;
    protected Encoder recordIDEncoder = null; // numeric case
    protected List<Integer> recordIDIndexList = null; // for one-to-many case
    protected List<Encoder> recordIDListEncoders = null; // numeric case, for one-to-many case

    // ----------
    // encoded record for private use
    protected double[] recVals = null;
    protected String strIDValue;
    protected List<String> strIDListValues = null;

    // ~ Constructors ===========================================================

    public EncodedRecordIterator(RecordIterator recordIterator,
        VarList varList)
    {
        this.recordIterator = recordIterator;
        this.varList = varList;

        // A single buffer is reused by every next(), so callers that keep a record must copy it.
        recVals = ArrayUtils.newArray(varList.size(), Double.NaN);

        // ----------
        // target
        targetIndex = varList.indexOfTarget();
        if (targetIndex != -1) {
            targetEncoder = varList.getVar(targetIndex).getEncoder();
        }

        // ----------
        // inputs
        List<Integer> inputFieldsList = varList.indexesOfInputs();
        inputFields = new int[inputFieldsList.size()];
        inputEncoders = new Encoder[inputFields.length];
        int ii = 0;
        for (Integer ind : inputFieldsList) {
            inputFields[ii] = ind;
            inputEncoders[ii++] = varList.getVar(ind).getEncoder();
        }

        // ----------
        // frequencies weight
        freWeightIndex = varList.indexOfFrequenceWeight();
        if (freWeightIndex != -1) {
            freWeightEncoder = varList.getVar(freWeightIndex).getEncoder();
        }

        // ----------
        // regression weight
        regWeightIndex = varList.indexOfVar(VariableRole.RegressionWeight);
        if (regWeightIndex != -1) {
            regWeightEncoder = varList.getVar(regWeightIndex).getEncoder();
        }

        // ----------
        // analysis weight
        anaWeightIndex = varList.indexOfVar(VariableRole.AnalysisWeight);
        if (anaWeightIndex != -1) {
            anaWeightEncoder = varList.getVar(anaWeightIndex).getEncoder();
        }

        // ----------
        // RecordID variable
        recordIDIndex = varList.indexOfVar(VariableRole.RecordId);
        // A null recordIDEncoder marks the primary ID as a string, and nextRecord() branches on
        // that.
        if (recordIDIndex != -1 && !varList.getVar(recordIDIndex).isString()) // if numeric ID
        {
            recordIDEncoder = varList.getVar(recordIDIndex).getEncoder();
        }

        // ----------
        // RecordID variables for one-to-many case
        if (recordIDIndex != -1) {
            // recordIDListEncoders parallels recordIDIndexList, with null at string ID positions,
            // so both are read by the same index. nextRecord() treats element 0 as the primary ID
            // it has already handled.
            recordIDIndexList = varList.indexesOfVars(VariableRole.RecordId);
            int numOfRecordID = recordIDIndexList.size();
            recordIDListEncoders = new ArrayList<Encoder>(recordIDIndexList.size());
            for (int i = 0; i < numOfRecordID; i++) {
                int varIndex = recordIDIndexList.get(i);
                if (!varList.getVar(varIndex).isString()) // if numeric RecordID
                {
                    recordIDListEncoders.add(varList.getVar(varIndex).getEncoder());
                } else {
                    recordIDListEncoders.add(null);
                }
            }
        }

    }

    // ~ Methods ----------------------------------------------------------------

    /**
     * Indicates whether the iteration has any more elements.
     * <p>
     * @return if the iteration has any more elements
     */
    @Override
    public boolean hasNext() {
        return recordIterator.hasNext();
    }

    /**
     * Returns the encoded record.
     * <p>
     * @return the next element in the iteration
     */
    @Override
    public double[] next() {
        // This returns the shared buffer, so the following call overwrites the returned array.
        nextRecord(recVals);
        return recVals;
    }

    /**
     * Returns a progress indication.
     *
     * @return a progress indication
     */
    @Override
    public float getProgress() {
        // delegated to the original data source
        return recordIterator.getProgress();
    }

    /**
     * Returns list record indices of all fields used.
     * <p>
     * This includes: target, inputs, freWeight, regWeight, anaWeight, plus the record ID indices.
     * Weight and record ID indices are only included if the corresponding variable is assigned.
     *
     * @return list record indices of all fields used.
     */
    public List<Integer> indexesOfUsedVars() {
        // FilterRecordIterator builds its default filter from this list, and each index in it is
        // written by nextRecord().
        List<Integer> result = new ArrayList<Integer>(varList.size());
        //add target record Index
        if (targetIndex != -1) {
            result.add(targetIndex);
        }
        for (int j = 0; j < inputFields.length; j++) {
            result.add(inputFields[j]);
        }
        if (freWeightIndex != -1) {
            result.add(freWeightIndex);
        }
        if (regWeightIndex != -1) {
            result.add(regWeightIndex);
        }
        if (anaWeightIndex != -1) {
            result.add(anaWeightIndex);
        }
        //add record ID record Index:if the variable of RecordId assgined.
        if (recordIDIndex != -1) {
            for (int i = 0; i < recordIDIndexList.size(); i++) {
                result.add(recordIDIndexList.get(i));
            }
        }
        return result;
    }

    /**
     * Gets the record index of the frequency weight.
     * Returns -1 if frequency weight not assigned.
     * <p>
     * @return the record index of the frequency weight.
     */
    public int getFreWeightIndex() {
        return freWeightIndex;
    }

    /**
     * Returns the size of this encoded record.
     * <p>
     * @return the size of this encoded record
     */
    public int size() {
        return recVals.length;
    }

    /**
     * Returns the string value of record ID.
     * <p>
     * @return the string value of record ID
     */
    public String getRecordIDValue() {
        return strIDValue;
    }

    /**
     * Returns the string values of record IDs for current record in one-to-many case.
     * <p>
     * @return the string values of all record ID for current record
     */
    public List<String> getRecordIDListValues() {
        return strIDListValues;
    }

    protected void nextRecord(double[] nextRec) {
        Record record = recordIterator.next();

        // ----------
        // target
        if (targetIndex != -1) {
            nextRec[targetIndex] = targetEncoder.encodeConst(record.getField(targetIndex));
        }

        // ----------
        // inputs
        for (int i = 0; i < inputFields.length; i++) {
            int index = inputFields[i];
            nextRec[index] = inputEncoders[i].encodeConst(record.getField(index));
        }

        // ----------
        // freWeight
        if (freWeightIndex != -1) {
            nextRec[freWeightIndex] = freWeightEncoder.encodeConst(record.getField(freWeightIndex));
        }

        // ----------
        // regWeight
        if (regWeightIndex != -1) {
            nextRec[regWeightIndex] = regWeightEncoder.encodeConst(record.getField(regWeightIndex));
            // Non-positive weights become NaN. A NaN from the encoder stays NaN, since NaN <= 0 is
            // false. The frequency weight gets no such check.
            if (nextRec[regWeightIndex] <= 0) {
                nextRec[regWeightIndex] = Double.NaN;
            } // invalidate non-positive weight
        }

        // ----------
        // anaWeight
        if (anaWeightIndex != -1) {
            nextRec[anaWeightIndex] = anaWeightEncoder.encodeConst(record.getField(anaWeightIndex));
            if (nextRec[anaWeightIndex] <= 0) {
                nextRec[anaWeightIndex] = Double.NaN;
            } // invalidate non-positive weight
        }

        // ----------
        // recordID
        if (recordIDIndex != -1) {
            // A fresh list is made per record, so a list obtained earlier is not changed. Only IDs
            // holding a STRING value are added and numeric IDs never are, so the list can be
            // shorter than the number of ID variables.
            strIDListValues = new ArrayList<String>();
            if (recordIDEncoder != null) // numeric recordID
            {
                nextRec[recordIDIndex] = recordIDEncoder.encodeConst(record.getField(recordIDIndex));

            } else // string recordID
            {
                // The numeric slot of a string ID serves as a presence flag: NaN when absent, 0
                // when a string value exists.
                nextRec[recordIDIndex] = Double.NaN;
                // strIDValue is cleared per record only when the primary ID is a string.
                strIDValue = null;
                DataVal val = record.getField(recordIDIndex);
                if ((val != null) && !val.isNull() && (val.getDataType() == DataVal.DataType.STRING)) {
                    strIDValue = (String) val.getUnderlyingValue();
                    if (strIDValue != null) {
                        nextRec[recordIDIndex] = 0; // null does imply invalid Id
                    }
                    strIDListValues.add(strIDValue);
                }
            }

            for (int i = 1; i < recordIDIndexList.size(); i++) // The first recordIDIndex is for 1:1 case
            {
                int nextRecordIDIndex = recordIDIndexList.get(i);
                Encoder nextRecordIDEncoder = recordIDListEncoders.get(i);
                if (nextRecordIDEncoder != null) // numeric recordID
                {
                    nextRec[nextRecordIDIndex] = nextRecordIDEncoder.encodeConst(record.getField(nextRecordIDIndex));

                } else // string recordID
                {
                    nextRec[nextRecordIDIndex] = Double.NaN;
                    String nextStrIDValue = null;
                    DataVal val = record.getField(nextRecordIDIndex);
                    if ((val != null) && !val.isNull() && (val.getDataType() == DataVal.DataType.STRING)) {
                        nextStrIDValue = (String) val.getUnderlyingValue();
                        if (nextStrIDValue != null) {
                            nextRec[nextRecordIDIndex] = 0; // null does imply invalid Id
                        }
                        strIDListValues.add(nextStrIDValue);
                    }
                }
            }
        }

        // Called last, so overrides see the standard fields already encoded in nextRec.
        fillOtherFields(record, nextRec);
    }

    /**
     * Empty by default; subclasses use it to fill extra positions.
     */
    protected void fillOtherFields(Record record, double[] nextRec) {

    }

}
