/*
 * Builds three in-memory branches with DirectorRunner.listChannel and joins them with
 * JoinRecordChannel under a join plan that names branches l and r. It renders the joined data
 * model's field names, then each record's fields joined by a slash. A record is keyed by wrapping
 * it in a KeyedRecord; the marker - leaves it unkeyed. The branch named other is passed in but is
 * not among the plan's branches, and o1 appears in no result.
 */
package com.qualara.analyticframework.directorrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * How the in-process executor joins the branches of a join plan: records by their key as the join
 * type says (a record without a key matches none), a repeated field name under the branch's name.
 */
class JoinRecordChannelTest {

    /** A branch of records each holding its value in field v under its key ("-": none). */
    private static RecordChannel branch(String name, String... keysAndValues) {
        // Arguments come in key, value pairs, so an odd count would fail on the missing value.
        List<Record> records = new ArrayList<Record>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Each record answers every field index with its single value.
            final DataVal value = new StringVal(keysAndValues[i + 1]);
            Record r = new Record() {
                public DataVal getField(int index) {
                    return value;
                }

                public int getNumFields() {
                    return 1;
                }
            };
            // An unkeyed record is added as it is, without a KeyedRecord wrapper.
            records.add(keysAndValues[i].equals("-") ? r : new KeyedRecord(keysAndValues[i], r));
        }
        return DirectorRunner.listChannel(name, new DataModel(new Fields(new Field("v", Measure.NOMINAL,
                Storage.STRING, Role.INPUT))), records);
    }

    private static String join(final JoinExecutionPlan.JoinType type) {
        // The map and reduce streams return null; the results depend only on the join type and
        // branch names.
        JoinExecutionPlan plan = new JoinExecutionPlan() {
            public JoinType getJoinType() {
                return type;
            }

            public List<String> getBranches() {
                return List.of("l", "r");
            }

            public ExecutionStream getMapStream() {
                return null;
            }

            public ExecutionStream getReduceStream() {
                return null;
            }
        };
        // The l branch has keys a, b, b and one unkeyed record. The r branch has keys b and c and
        // one unkeyed record.
        RecordChannel joined = new JoinRecordChannel(plan, List.of(branch("l", "a", "l1", "b", "l2", "b", "l3", "-", "l4"),
                branch("other", "a", "o1"), branch("r", "b", "r1", "c", "r2", "-", "r3")));
        List<String> names = new ArrayList<String>();
        for (Field f : joined.getDataModel().getFields()) {
            names.add(f.getName());
        }
        // The field names are joined by spaces and end with a colon, and each record follows after
        // a space.
        StringBuilder s = new StringBuilder(String.join(" ", names) + ":");
        RecordIterator it = joined.getRecordIterator();
        while (it.hasNext()) {
            Record r = it.next();
            s.append(" ");
            for (int i = 0; i < r.getNumFields(); i++) {
                // A missing side of a record prints as null through its underlying value.
                s.append(i > 0 ? "/" : "").append(r.getField(i).getUnderlyingValue());
            }
        }
        return s.toString();
    }

    @Test
    void branchesJoinOnTheirKeysAsTheJoinTypeSays() {
        // Only key b is in both branches, so each of l2 and l3 pairs with r1. r's field v repeats
        // l's, so it is named r.v.
        assertEquals("v r.v: l2/r1 l3/r1", join(JoinExecutionPlan.JoinType.Inner));
        // Outer keeps every record of both sides: l1 has no match, and l4 and r3 have no key, so
        // each of these is padded with null, as is r2 for key c.
        assertEquals("v r.v: l1/null l2/r1 l3/r1 l4/null null/r2 null/r3", join(JoinExecutionPlan.JoinType.Outer));
        // Anti keeps the l records that match nothing in r (l1 and the unkeyed l4) and only l's
        // fields.
        assertEquals("v: l1 l4", join(JoinExecutionPlan.JoinType.Anti));
        // Cartesian pairs all 4 l records with all 3 r records, giving 12. Splitting on spaces
        // also yields the two field-name tokens, which are subtracted.
        assertEquals(12, join(JoinExecutionPlan.JoinType.Cartesian).split(" ").length - 2);
    }
}
