/*
 * Pairs one bin with the aggregate key and field position it belongs to, and can flatten them into
 * an output Record whose layout holds one slot per input data model field between two leading and
 * three trailing fields.
 */
package com.qualara.ac.aggregate.orderstatistics;

import com.qualara.ac.aggregate.mapper.AggregateKey;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class OrderStatisticsEntry {

    private final OrderStatisticsBin orderStatisticsBin;
    private final AggregateKey key;
    private final int fieldPos;

    public OrderStatisticsEntry(OrderStatisticsBin orderStatisticsBin, AggregateKey key, int fieldPos) {
        this.orderStatisticsBin = orderStatisticsBin;
        this.key = key;
        this.fieldPos = fieldPos;
    }

    public OrderStatisticsBin getOrderStatisticsBin() {
        return orderStatisticsBin;
    }
    
    public AggregateKey getKey() {
        return key;
    }

    public Integer getFieldPos() {
        return fieldPos;
    }

    /**
     * Layout: a constant 3, the bin minimum, numberOfFieldsInputDataModel slots that stay null
     * except where a key field is placed, then field position, mean and count; for example, 4
     * input fields and keyIndexes {1} give 9 fields with key field 0 at position 3.
     */
    public Record dumpToRecord(final int numberOfFieldsInputDataModel, final int []keyIndexes) {
        final List<DataVal> fields = new ArrayList<DataVal>();
        fields.add(new IntVal(3));
        fields.add(new RealVal(orderStatisticsBin.getMinimum()));
        for (int i = 0; i < numberOfFieldsInputDataModel; i++) {
            fields.add(IntVal.makeNull());
        }
        for (int i = 0; i < keyIndexes.length; i++) {
            // Key slots are offset by the two leading fields, so each keyIndexes entry must be
            // below numberOfFieldsInputDataModel to land inside the placeholder range.
            fields.set(keyIndexes[i] + 2, key.getField(i));
        }
        fields.add(new IntVal(fieldPos));
        fields.add(new RealVal(orderStatisticsBin.getMean()));
        fields.add(new RealVal(orderStatisticsBin.getCount()));
        // The returned Record reads straight from the list built above, so the bin's values are
        // the ones taken at the time of this call.
        return new Record() {

            @Override
            public DataVal getField(int pos) {
                return fields.get(pos);
            }

            @Override
            public int getNumFields() {
                return fields.size();
            }
        };
    }
    

}
