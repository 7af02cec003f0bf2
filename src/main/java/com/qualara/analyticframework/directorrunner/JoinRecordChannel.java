package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan.JoinType;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How the in-process executor runs a join plan: the records of the channels named like each
 * branch are grouped by their KeyedRecord key (keys in the order they first come) and joined as
 * the plan's join type says; a joined record holds the fields of one record of each branch in
 * branch order (an outer join's null values for a branch that lacks the key), under the key. The
 * fields of the joined records are those of the branches (Anti: of the first only); a name already
 * taken gets the branch name in front ("branch.name"), then _2, _3 ...
 */
class JoinRecordChannel implements RecordChannel {
    static final String NAME = "join";

    private final JoinExecutionPlan plan;
    private final List<RecordChannel> channels;
    private DataModel dataModel;
    private List<Record> joined;

    JoinRecordChannel(JoinExecutionPlan plan, List<RecordChannel> channels) {
        this.plan = plan;
        this.channels = channels;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The data model of the branch's first channel, or an empty one.
     */
    private DataModel model(String branch) {
        for (RecordChannel c : channels)
            if (branch.equals(c.getName()) && c.getDataModel() != null)
                return c.getDataModel();
        return new DataModel();
    }

    @Override
    public synchronized DataModel getDataModel() {
        if (dataModel == null) {
            List<String> branches = plan.getBranches();
            Fields.Builder fields = new Fields.Builder();
            Set<String> used = new HashSet<String>();
            for (int b = 0; b < (plan.getJoinType() == JoinType.Anti ? 1 : branches.size()); b++) {
                for (final Field f : model(branches.get(b)).getFields()) {
                    String base = used.contains(f.getName()) ? branches.get(b) + "." + f.getName() : f.getName();
                    String unique = base;
                    for (int k = 2; used.contains(unique); k++)
                        unique = base + "_" + k;
                    used.add(unique);
                    final String renamed = unique;
                    fields.addField(renamed.equals(f.getName()) ? f : new Field(f) {
                        {
                            this.name = renamed;
                        }
                    });
                }
            }
            dataModel = new DataModel.Builder().setFields(fields.build()).build();
        }
        return dataModel;
    }

    /**
     * Reads the branches and joins their records.
     */
    private synchronized List<Record> joined() {
        if (joined != null)
            return joined;
        List<String> branches = plan.getBranches();
        int n = branches.size();
        JoinType type = plan.getJoinType();
        // per key, the records of each branch; records without a key each form a group of their own
        Map<Object, List<List<Record>>> groups = new LinkedHashMap<Object, List<List<Record>>>();
        for (int b = 0; b < n; b++) {
            for (RecordChannel c : channels) {
                if (!branches.get(b).equals(c.getName()))
                    continue;
                RecordIterator it = c.getRecordIterator();
                while (it.hasNext()) {
                    Record r = it.next();
                    if (r == null)
                        continue;
                    Object key = type == JoinType.Cartesian ? NAME
                            : r instanceof KeyedRecord && ((KeyedRecord) r).getKey() != null ? ((KeyedRecord) r).getKey()
                            : new Object();
                    if (!groups.containsKey(key)) {
                        List<List<Record>> lists = new ArrayList<List<Record>>();
                        for (int i = 0; i < n; i++)
                            lists.add(new ArrayList<Record>());
                        groups.put(key, lists);
                    }
                    groups.get(key).get(b).add(DirectorRunner.copy(r));
                }
            }
        }
        List<Record> out = new ArrayList<Record>();
        for (Map.Entry<Object, List<List<Record>>> group : groups.entrySet()) {
            String key = group.getKey() instanceof String && type != JoinType.Cartesian ? (String) group.getKey() : null;
            List<List<Record>> byBranch = group.getValue();
            boolean others = false, all = !byBranch.get(0).isEmpty();
            for (int b = 1; b < n; b++) {
                others |= !byBranch.get(b).isEmpty();
                all &= !byBranch.get(b).isEmpty();
            }
            if (type == JoinType.Anti) {
                if (key == null || !others)
                    for (Record r : byBranch.get(0))
                        out.add(joinedRecord(key, new Record[] { r }));
                continue;
            }
            if (type != JoinType.Outer && !all || type == JoinType.Inner && key == null)
                continue;
            // every combination of one record of each branch; an outer join's missing branch is null
            List<Record[]> rows = new ArrayList<Record[]>();
            rows.add(new Record[n]);
            for (int b = 0; b < n; b++) {
                List<Record[]> next = new ArrayList<Record[]>();
                for (Record[] row : rows) {
                    for (Record r : byBranch.get(b).isEmpty() ? java.util.Collections.<Record>singletonList(null)
                            : byBranch.get(b)) {
                        Record[] longer = row.clone();
                        longer[b] = r;
                        next.add(longer);
                    }
                }
                rows = next;
            }
            for (Record[] row : rows)
                out.add(joinedRecord(key, row));
        }
        joined = out;
        return joined;
    }

    /**
     * The fields of the records in branch order, a missing record's as null values, under the key.
     */
    private Record joinedRecord(String key, Record[] parts) {
        List<DataVal> values = new ArrayList<DataVal>();
        for (int b = 0; b < parts.length; b++) {
            if (parts[b] != null) {
                for (int i = 0; i < parts[b].getNumFields(); i++)
                    values.add(parts[b].getField(i));
            } else {
                for (Field f : model(plan.getBranches().get(b)).getFields())
                    values.add(nullOf(f.getStorage()));
            }
        }
        final DataVal[] fields = values.toArray(new DataVal[0]);
        Record record = new Record() {
            @Override
            public DataVal getField(int index) {
                return fields[index];
            }

            @Override
            public int getNumFields() {
                return fields.length;
            }
        };
        return key == null ? record : new KeyedRecord(key, record);
    }

    private static DataVal nullOf(Storage storage) {
        if (storage == Storage.INT)
            return IntVal.makeNull();
        if (storage == Storage.REAL)
            return RealVal.makeNull();
        if (storage == Storage.DATE)
            return DateVal.makeNull();
        if (storage == Storage.TIME)
            return TimeVal.makeNull();
        if (storage == Storage.TIMESTAMP)
            return TimestampVal.makeNull();
        return StringVal.makeNull();
    }

    @Override
    public RecordIterator getRecordIterator() {
        final List<Record> records = joined();
        return DirectorRunner.listChannel(NAME, getDataModel(), records).getRecordIterator();
    }
}
