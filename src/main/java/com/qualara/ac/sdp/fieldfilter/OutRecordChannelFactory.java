/*
 * Builds the single output channel of each side of the field filter job. The map side reads the
 * shared data from the first record of its shared-data channel and derives the output model from
 * it. It then wraps the input in a FilterChannel that projects each record through project. The
 * reduce side wraps its input without shared data, so records pass through untouched and only the
 * model may come from the shared data. Projection happens lazily, one record per call to next.
 */
package com.qualara.ac.sdp.fieldfilter;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The output channels of the field filter (EXTRACT_FIELDS) job. The map side keeps, of every
 * input record, the fields the analysis selected (in ascending field order); a selected list field
 * gives one field per selected element ("#name_i", the element or null when the list is shorter),
 * a selected map field one 0/1 field per selected sub-field (1 when the record's list holds the
 * sub-field's name). The reduce side passes the records on unchanged. The output data model is
 * SDPUtils.createOutputDataModel of the shared data.
 */
public final class OutRecordChannelFactory {

    /**
     * The names under which the map and the reduce channel are published.
     */
    public static final String MAP_OUTPUT_CHANNEL = "fieldFilterMapOutput";
    public static final String REDUCE_OUTPUT_CHANNEL = "fieldFilterOutput";

    private OutRecordChannelFactory() {
    }

    public static Traversable<RecordChannel> createMapOutput(RecordChannel input, RecordChannel sharedDataChannel,
            ContainerChannel containers, MutableParameters parameters) {
        // The map side cannot run without shared data: readSharedData throws when the channel is
        // null or has no record.
        FieldFilterSharedData shared = readSharedData(sharedDataChannel);
        DataModel model = SDPUtils.createOutputDataModel(null, shared.getVarList(), shared.getDtResult(),
                shared.getAllFieldIndexList(), shared.getSubIndexList());
        return AFUtils.toTraversable(Collections.<RecordChannel>singletonList(
                new FilterChannel(MAP_OUTPUT_CHANNEL, model, input, shared)).iterator());
    }

    public static Traversable<RecordChannel> createReduceOutput(RecordChannel input, RecordChannel sharedDataChannel,
            ContainerChannel containers, MutableParameters parameters) {
        DataModel model;
        // Here the shared data is optional and, when present, only supplies the model. The
        // FilterChannel still gets null, so the already projected records are not projected a
        // second time.
        if (sharedDataChannel != null) {
            FieldFilterSharedData shared = readSharedData(sharedDataChannel);
            model = SDPUtils.createOutputDataModel(null, shared.getVarList(), shared.getDtResult(),
                    shared.getAllFieldIndexList(), shared.getSubIndexList());
        } else {
            model = input.getDataModel();
        }
        return AFUtils.toTraversable(Collections.<RecordChannel>singletonList(
                new FilterChannel(REDUCE_OUTPUT_CHANNEL, model, input, null)).iterator());
    }

    private static FieldFilterSharedData readSharedData(RecordChannel sharedDataChannel) {
        if (sharedDataChannel == null)
            throw new ACException(ACMessages.INTERNAL_ERROR, "The field filter has no shared data");
        RecordIterator it = sharedDataChannel.getRecordIterator();
        if (!it.hasNext())
            throw new ACException(ACMessages.INTERNAL_ERROR, "The field filter has no shared data");
        // Only the first record is decoded; any further records on the channel are ignored.
        return ACSerializationUtils.readObject(FieldFilterSharedData.class, it.next());
    }

    /**
     * The input records, projected when shared data is given, as they are otherwise.
     */
    private static final class FilterChannel implements RecordChannel {
        private final String name;
        private final DataModel model;
        private final RecordChannel input;
        private final FieldFilterSharedData shared;

        FilterChannel(String name, DataModel model, RecordChannel input, FieldFilterSharedData shared) {
            this.name = name;
            this.model = model;
            this.input = input;
            this.shared = shared;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DataModel getDataModel() {
            return model;
        }

        @Override
        public RecordIterator getRecordIterator() {
            // Each call asks the input for its own iterator, and hasNext and getProgress simply
            // follow it.
            final RecordIterator it = input.getRecordIterator();
            return new RecordIterator() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Record next() {
                    Record r = it.next();
                    return shared == null ? r : project(r, shared);
                }

                @Override
                public float getProgress() {
                    return it.getProgress();
                }
            };
        }
    }

    static Record project(Record record, FieldFilterSharedData shared) {
        VarList varList = shared.getVarList();
        DataDetectionResult dtResult = shared.getDtResult();
        Map<Integer, List<Integer>> subIndexList = shared.getSubIndexList();
        final List<DataVal> values = new ArrayList<DataVal>();
        // The output fields come in the order of allFieldIndexList. getField on the result takes
        // that output position, not the input field index.
        for (int index : shared.getAllFieldIndexList()) {
            Variable var = varList.getVar(index);
            DataVal val = record.getField(index);
            if (!var.isList()) {
                values.add(val);
                continue;
            }
            // A list field that has no entry in the sub-index map is dropped completely and
            // contributes no output field.
            if (subIndexList == null || !subIndexList.containsKey(index))
                continue;
            List<Integer> subs = subIndexList.get(index);
            // A null value, or one that is not a ListVal, is treated as an empty list: every
            // element slot becomes null and every sub-field flag becomes 0.
            ListVal list = val instanceof ListVal && !val.isNull() ? (ListVal) val : null;
            // A list field whose index appears among the detection result's map fields is handled
            // as a map. Its position in that list also selects its sub-field names, because
            // getSubFieldsPerMapField runs parallel to getMapIndexList.
            int mapPos = dtResult == null ? -1 : dtResult.getMapIndexList().indexOf(index);
            if (mapPos >= 0) {
                List<String> subFields = dtResult.getSubFieldsPerMapField().get(mapPos);
                // Names are compared by the toString of each non-null element. For example, with
                // sub-field names [a, b, c], selected positions [0, 2] and a record list holding
                // only c, the output is 0 then 1.
                List<String> present = new ArrayList<String>();
                if (list != null)
                    for (DataVal element : list)
                        if (element != null && !element.isNull())
                            present.add(element.toString());
                for (int sub : subs)
                    values.add(new IntVal(present.contains(subFields.get(sub)) ? 1 : 0));
            } else {
                // For example, with selected positions [0, 3] and the list [x, y], the output is x
                // then null, since position 3 lies past the end.
                for (int sub : subs)
                    values.add(list != null && sub < list.size() ? list.getElement(sub) : null);
            }
        }
        // The returned record is a view over the values collected for this one input record and
        // keeps no reference to that record.
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return values.get(index);
            }

            @Override
            public int getNumFields() {
                return values.size();
            }
        };
    }
}
