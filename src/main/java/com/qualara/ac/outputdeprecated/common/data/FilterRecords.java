package com.qualara.ac.outputdeprecated.common.data;

import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the columns of the named fields from the records.
 */
public class FilterRecords {

    /**
     * The values of each named field, in record order, by field name; a name the data model
     * lacks gets no entry.
     */
    public HashMap<String, List<DataVal>> processRecords(DataModel dataModel, RecordIterator records, List<String> fieldNames) {
        HashMap<String, List<DataVal>> columns = new HashMap<String, List<DataVal>>();
        HashMap<String, Integer> positions = new HashMap<String, Integer>();
        for (String name : fieldNames) {
            Integer pos = dataModel.getFields().getFieldPos(name);
            if (pos != null) {
                positions.put(name, pos);
                columns.put(name, new ArrayList<DataVal>());
            }
        }
        while (records.hasNext()) {
            Record record = records.next();
            for (String name : positions.keySet())
                columns.get(name).add(record.getField(positions.get(name)));
        }
        return columns;
    }
}
