package com.qualara.ac.uniondirector;

import com.qualara.analyticframework.directorapi.plans.UnionExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The union of the director's inputs.
 * <p>
 * Matching by position, output field i is field i of every input that has one; it is named (and
 * described) as in the first input that has it, so the output is as wide as the widest input.
 * Matching by name, the output holds the fields of the first input in their order, then each field
 * of a later input whose name no earlier field has (names compared with or without case as
 * matchCase says). A field an input lacks is null in that input's records.
 * <p>
 * When inputs store a field differently, the output storage is the common one: integer and real
 * give real, any other mix (or a mix with strings) gives string, and values are converted; a
 * field turned to string becomes nominal, one turned to real continuous.
 */
public class UnionPlan implements UnionExecutionPlan {

    private final boolean matchByPosition;
    private final boolean matchCase;

    /**
     * sources[b][j]: position in branch b of output field j, or -1 when branch b lacks it.
     */
    private int[][] sources = new int[0][];
    private Storage[] storages = new Storage[0];

    public UnionPlan(boolean matchByPosition, boolean matchCase) {
        this.matchByPosition = matchByPosition;
        this.matchCase = matchCase;
    }

    @Override
    public DataModel getOutputDataModel(List<DataModel> branchDataModels) {
        List<Field> first = new ArrayList<Field>();
        List<Storage> storage = new ArrayList<Storage>();
        List<List<Integer>> positions = new ArrayList<List<Integer>>();
        for (int b = 0; b < branchDataModels.size(); b++) {
            Fields fields = branchDataModels.get(b).getFields();
            List<Integer> pos = new ArrayList<Integer>();
            for (int j = 0; j < first.size(); j++)
                pos.add(-1);
            for (int i = 0; fields != null && i < fields.getNumberOfFields(); i++) {
                Field f = fields.getField(i);
                int j = matchByPosition ? (i < first.size() ? i : -1) : outputPosition(first, f.getName());
                if (j < 0) {
                    j = first.size();
                    first.add(f);
                    storage.add(f.getStorage());
                    pos.add(i);
                    // Branches already read lack this field.
                    for (List<Integer> earlier : positions)
                        earlier.add(-1);
                } else if (pos.get(j) < 0) {
                    pos.set(j, i);
                    storage.set(j, common(storage.get(j), f.getStorage()));
                }
            }
            positions.add(pos);
        }

        sources = new int[positions.size()][];
        for (int b = 0; b < sources.length; b++) {
            sources[b] = new int[first.size()];
            for (int j = 0; j < first.size(); j++)
                sources[b][j] = positions.get(b).get(j);
        }
        storages = storage.toArray(new Storage[storage.size()]);

        Fields.Builder out = new Fields.Builder();
        for (int j = 0; j < first.size(); j++)
            out.addField(describe(first.get(j), storages[j]));
        return new DataModel.Builder().setFields(out.build()).build();
    }

    @Override
    public Record toOutputRecord(final int branch, final Record record) {
        final int[] source = sources[branch];
        return new Record() {
            @Override
            public DataVal getField(int index) {
                int from = source[index];
                DataVal v = from < 0 || from >= record.getNumFields() ? null : record.getField(from);
                return convert(v, storages[index]);
            }

            @Override
            public int getNumFields() {
                return source.length;
            }
        };
    }

    private int outputPosition(List<Field> fields, String name) {
        for (int j = 0; j < fields.size(); j++) {
            String other = fields.get(j).getName();
            if (name == null ? other == null
                    : matchCase ? name.equals(other) : name.toLowerCase(Locale.ROOT).equals(other == null ? null : other.toLowerCase(Locale.ROOT)))
                return j;
        }
        return -1;
    }

    /**
     * The storage that holds values of both storages.
     */
    static Storage common(Storage a, Storage b) {
        if (a == b || b == null || b == Storage.UNKNOWN)
            return a;
        if (a == null || a == Storage.UNKNOWN)
            return b;
        if ((a == Storage.INT || a == Storage.REAL) && (b == Storage.INT || b == Storage.REAL))
            return Storage.REAL;
        return Storage.STRING;
    }

    /**
     * The output field: the first input's field, with the storage (and then the measure) changed
     * when the inputs disagree.
     */
    private static Field describe(Field f, Storage storage) {
        if (storage == f.getStorage())
            return f;
        Measure measure = f.getMeasure();
        if (storage == Storage.STRING && (measure == null || measure == Measure.CONTINUOUS))
            measure = Measure.NOMINAL;
        else if (storage == Storage.REAL)
            measure = Measure.CONTINUOUS;
        return new Field.Builder().setName(f.getName()).setDisplayLabel(f.getDisplayLabel()).setMeasure(measure)
                .setStorage(storage).setRole(f.getRole()).setSubRole(f.getSubRole()).setStructure(f.getStructure())
                .setDepth(f.getDepth()).setElementCount(f.getElementCount()).build();
    }

    /**
     * The value as the output storage holds it; a missing value is that storage's null.
     */
    static DataVal convert(DataVal v, Storage storage) {
        if (v == null || v.isNull())
            return nullOf(storage);
        switch (storage) {
            case REAL:
                if (v instanceof IntVal)
                    return new RealVal(((IntVal) v).getVal());
                return v;
            case STRING:
                if (v instanceof StringVal)
                    return v;
                return new StringVal(String.valueOf(v.getUnderlyingValue()));
            default:
                return v;
        }
    }

    static DataVal nullOf(Storage storage) {
        if (storage == null)
            return StringVal.makeNull();
        switch (storage) {
            case INT:
                return IntVal.makeNull();
            case REAL:
                return RealVal.makeNull();
            case DATE:
                return DateVal.makeNull();
            case TIME:
                return TimeVal.makeNull();
            case TIMESTAMP:
                return TimestampVal.makeNull();
            default:
                return StringVal.makeNull();
        }
    }
}
