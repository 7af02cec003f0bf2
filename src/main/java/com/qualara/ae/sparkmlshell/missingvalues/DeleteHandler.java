/*
 * Missing-value handler named "delete" that drops records through a Spark filter over the target
 * and input columns. transform concatenates the two index arrays and builds a parallel array of
 * serialisable field descriptions. Both arrays go to MissingValueRecordFilter so the filter can be
 * shipped to executors.
 */
package com.qualara.ae.sparkmlshell.missingvalues;

import com.qualara.ae.sparkmlshell.missingvalues.func.MissingValueRecordFilter;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.MissingValues;
import com.qualara.mapreduce.Binary;

import java.io.Serializable;

import org.apache.spark.api.java.JavaPairRDD;

public class DeleteHandler implements MissingValuesHandler, Serializable {

    private static final long serialVersionUID = -1342915567737570835L;

    public DeleteHandler() {
    }

    @Override
    public String getName() {
        return "delete";
    }

    @SuppressWarnings("unchecked")
    @Override
    public JavaPairRDD<Binary, Binary> transform(final JavaPairRDD<Binary, Binary> rdd, final DataModel dataModel, final int[] targetIndex, final int[] inputsIndex) {
        // Targets come first and inputs follow. For example, targets [3] and inputs [0,5] give
        // index [3,0,5].
        int[] index = new int[targetIndex.length + inputsIndex.length];
        System.arraycopy(targetIndex, 0, index, 0, targetIndex.length);
        System.arraycopy(inputsIndex, 0, index, targetIndex.length, inputsIndex.length);

        // fields is positionally aligned with index, so fields[i] describes column index[i].
        SerializableField[] fields = makeSerFields(dataModel, index);
        JavaPairRDD<Binary, Binary> result = rdd.filter(new MissingValueRecordFilter(fields, index));

        return result;
    }

    private SerializableField[] makeSerFields(final DataModel dataModel, final int[] index) {
        Fields fields = dataModel.getFields();

        SerializableField[] sf = new SerializableField[index.length];
        for (int i=0;i < index.length;i++) {
            Field field = fields.getField(index[i]);
            // Only fields with missing-value definitions get a description. The others leave a
            // null slot in the array at their position.
            MissingValues missingValues = (field.getBaseFieldContent() == null) ? null : field.getBaseFieldContent().getMissingValues();
            if(missingValues != null) {
                // The field travels as its XML form, which toField parses back into a Field.
                sf[i] = new SerializableField(field.toXmlString());
            }
        }

        return sf;
    }

    /**
     * A non-static inner class, so each instance also holds a reference to the enclosing
     * DeleteHandler, which is itself Serializable.
     */
    public class SerializableField implements Serializable {
        private static final long serialVersionUID = 468885158639648661L;

        private String xml = null;

        public SerializableField(final String xml) {
            this.xml = xml;
        }

        public Field toField() {
            return Field.fromXmlString(xml);
        }
    }
}
