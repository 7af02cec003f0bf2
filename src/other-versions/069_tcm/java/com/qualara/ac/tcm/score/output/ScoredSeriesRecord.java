package com.qualara.ac.tcm.score.output;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the predicted series record for output
 */
public class ScoredSeriesRecord implements Record {

    private DataVal[] seriesID;             // values of fields for seriesID

    /*
     * Get the string represent the copyright information
     */
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private int[] dimMetricFieldIndex = null;    // indices of dimension and metric fields
    private ListVal seriesVals = null;         // list value for the values of the predicted series
    private int valueIndex = -1;             // index of value field

    /**
     * Constructor for a scored record, with parameter of seriesIDs, indices of seriesID and metric fields, predicted values
     *  and index for the value field
     * @param seriesID          seriesID value
     * @param dimMetricFieldIndex    indices of the dimension and metric fields
     * @param ScoredSeriesData    data value for the predicted series
     * @param valueIndex        index for the value field
     */
    public ScoredSeriesRecord (DataVal [] seriesID, int [] dimMetricFieldIndex, double [] ScoredSeriesData, int valueIndex) {
        // The seriesID and index arrays are kept as given and not copied, so later changes by the
        // caller show through.
        this.seriesID = seriesID;
        this.dimMetricFieldIndex = dimMetricFieldIndex;
         int valLen = ScoredSeriesData.length;
        List<DataVal> values = new ArrayList<DataVal>();

        for (int i = 0; i< valLen; i++ ){
            values.add(new RealVal(ScoredSeriesData[i]));
        }
        // The element type is REAL, to match the real-valued list field declared for the values in
        // the output model.
        seriesVals = new ListVal (com.qualara.datarecord.DataVal.DataType.REAL, values);
        this.valueIndex = valueIndex;
    }

    @Override
    public DataVal getField(int fieldIndex) {
        // The value field is checked first. Any other index is looked up by its position in
        // dimMetricFieldIndex, so that array and seriesID must be parallel.
        if (fieldIndex == valueIndex) {
            return seriesVals;
        }else{
            int i = 0;
            for ( ; i < dimMetricFieldIndex.length; i++){
                if (dimMetricFieldIndex[i] == fieldIndex){
                    break;
                }
            }
            return seriesID[i];
        }
    }

    @Override
    public int getNumFields() {
        // For example, two seriesID values give three fields.
        return 1 + seriesID.length; // the values field plus the seriesID fields
    }
}
