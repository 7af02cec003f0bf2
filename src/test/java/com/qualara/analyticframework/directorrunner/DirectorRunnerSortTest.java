/*
 * Checks the comparator DirectorRunner.comparator builds from a list of (field index, direction)
 * pairs. The pairs are applied in list order, with later fields breaking ties. Sorting five
 * in-memory records by field 0 ascending and then field 1 descending shows a null key first and
 * each group's second field from high to low.
 */
package com.qualara.analyticframework.directorrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The order in which map output reaches reducers: groups ascending with nulls first, then the
 * secondary field in its own direction.
 */
class DirectorRunnerSortTest {
    /**
     * A minimal read-only Record over the given values; toString prints field 0 and field 1 as
     * key/value, so at least two values are required.
     */
    private static Record rec(final DataVal... values) {
        return new Record() {
            public DataVal getField(int i) {
                return values[i];
            }

            public int getNumFields() {
                return values.length;
            }

            public String toString() {
                return values[0] + "/" + values[1];
            }
        };
    }

    @Test
    void groupsAscendingThenSecondaryDescending() {
        List<Record> records = new ArrayList<Record>(Arrays.asList(rec(new StringVal("b"), new IntVal(1)),
                rec(new StringVal("a"), new IntVal(1)), rec(StringVal.makeNull(), new IntVal(7)),
                rec(new StringVal("b"), new IntVal(3)), rec(new StringVal("a"), new IntVal(2))));
        // Field 0 is the group and sorts ascending; field 1 is the secondary field and sorts
        // descending.
        List<Tuple2<Integer, Direction>> order = Arrays.asList(new Tuple2<Integer, Direction>(0, Direction.ASC),
                new Tuple2<Integer, Direction>(1, Direction.DESC));
        Collections.sort(records, DirectorRunner.comparator(order));
        // The replace turns the lower-case null printed for the null key into NULL. The null group
        // comes first, and within groups a and b the values go 2 before 1 and 3 before 1.
        assertEquals("[NULL/7, a/2, a/1, b/3, b/1]", records.toString().replace("null", "NULL"));
    }
}
