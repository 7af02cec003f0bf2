package com.qualara.ac.acpmml.model.nearestneighbor;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * The part of a record one nearest neighbor model of several reads: the values of its inputs,
 * at their positions; every other field is empty.
 */
public class KNNRecord extends ScoreRecord {

    public KNNRecord() {
        super(0);
    }

    /**
     * Fills this record from a record with the values of the given inputs.
     * 
     * @param inputs the inputs of the model
     * @param record the full record
     */
    public void parseKNNRecord(List<Variable> inputs, Record record) {
        values = new DataVal[record.getNumFields()];
        for (Variable var : inputs) {
            int index = var.getValueIndex();
            if (index >= 0 && index < values.length) {
                values[index] = record.getField(index);
            }
        }
    }
}
