package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acpmml.record.ChainedRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * Is a record, which contains several records (ChainedRecord)
 * For now, this class is identical to ChainedRecord except for toString function
 * If there is no need to overwrite toString function, use ChainedRecord instead!
 */

public class SRFChainedRecord extends ChainedRecord {

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
    public SRFChainedRecord(List<Record> recordList) {
        super(recordList);
    }
    
    public SRFChainedRecord(Record record){
        super(record);
    }
    
    /**
     * Lists the field values separated by commas. For example, two fields printing as a and b give
     * "SRFChainedRecord [a,b]", and no fields give "SRFChainedRecord []".
     */
    @Override
    public String toString(){
        StringBuffer buffer = new StringBuffer();
        buffer.append("SRFChainedRecord [");
        int size = this.getNumFields();
        for (int i = 0; i < size; i++) {
            DataVal val = this.getField(i);
            buffer.append(val.toString());
            // No comma follows the last field.
            if(i < size - 1) buffer.append(",");
        }
        buffer.append("]");
        return buffer.toString();
    }
}
