/*
 * Checks that a demux strategy splits a record channel, and that a director run with several map
 * tasks gives the same result as with one. Input is an in-memory channel of seven records that
 * counts every getRecordIterator call in passes; read() drains a channel into "group:n" strings.
 * One test splits Input with FreshIterators(3) and checks each part. The other runs the distinct
 * and aggregate directors through DirectorRunner, once plainly and once with the af.map.tasks
 * system property at 3, and compares outputs and pass counts.
 */
package com.qualara.ac.demux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.demux.strategy.FreshIterators;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Demux strategies split one record channel among several consumers; the framework uses one when a
 * data-parallel plan runs several map tasks over its input.
 */
class DemuxMapTasksTest {

    /**
     * Field 0 is the string group and field 1 the int n, matching the records Input builds.
     */
    private static final DataModel MODEL = new DataModel.Builder().setFields(new Fields.Builder()
            .addField(new Field("group", Measure.NOMINAL, Storage.STRING, Role.INPUT))
            .addField(new Field("n", Measure.CONTINUOUS, Storage.INT, Role.INPUT)).build()).build();

    /**
     * Seven records (group, n) in groups a, b, a, c, b, a, c; counts the passes over it.
     */
    private static class Input implements RecordChannel {
        int passes = 0;

        @Override
        public String getName() {
            return "input";
        }

        @Override
        public DataModel getDataModel() {
            return MODEL;
        }

        @Override
        public RecordIterator getRecordIterator() {
            // Each call counts one pass and returns a new iterator starting at record 0, so the
            // number of passes equals the number of times the input was opened.
            passes++;
            final String[] groups = { "a", "b", "a", "c", "b", "a", "c" };
            return new RecordIterator() {
                private int next = 0;

                @Override
                public boolean hasNext() {
                    return next < groups.length;
                }

                @Override
                public Record next() {
                    // The index is captured before the increment, and callers must check hasNext
                    // first, since past the end groups[i] is out of range.
                    final int i = next++;
                    return new Record() {
                        @Override
                        public DataVal getField(int index) {
                            // Index 0 gives the group and any other index gives the record's
                            // position as n, so "a:0" means group a at position 0.
                            return index == 0 ? new StringVal(groups[i]) : new IntVal(i);
                        }

                        @Override
                        public int getNumFields() {
                            return 2;
                        }
                    };
                }

                @Override
                public float getProgress() {
                    // The fraction of records handed out so far: 0 before the first next() and 1.0
                    // after the seventh.
                    return (float) next / groups.length;
                }
            };
        }
    }

    /**
     * Opens a fresh iterator, which counts as a pass on an Input, and reads it to the end.
     */
    private static List<String> read(RecordChannel channel) {
        List<String> rows = new ArrayList<String>();
        RecordIterator it = channel.getRecordIterator();
        while (it.hasNext()) {
            Record r = it.next();
            rows.add(r.getField(0).getUnderlyingValue() + ":" + r.getField(1).getUnderlyingValue());
        }
        return rows;
    }

    @Test
    void freshIteratorsGiveEachChannelEveryNthRecord() {
        // Record i goes to part i mod 3: positions 0, 3, 6 (a, c, c), positions 1, 4 (b, b) and
        // positions 2, 5 (a, a).
        Traversable<RecordChannel> parts = new FreshIterators(3).run(new Input());
        List<List<String>> all = new ArrayList<List<String>>();
        // Each part is read fully before the next part is taken.
        while (parts.hasNext())
            all.add(read(parts.next()));
        assertEquals(Arrays.asList(Arrays.asList("a:0", "c:3", "c:6"), Arrays.asList("b:1", "b:4"),
                Arrays.asList("a:2", "a:5")), all);
    }

    /**
     * Runs the module's "director" with only params and input, reads the first result as a
     * channel, and terminates the runner in finally even when the run throws.
     */
    private static List<String> run(String module, Parameters params, Input input) {
        DirectorRunner runner = new DirectorRunner();
        try {
            DirectorExecutionResults results = runner.run(new DirectorWork(module, "director", params, input, null, null));
            return read(results.iterator().next().asRecordChannel());
        } finally {
            runner.terminate();
        }
    }

    private static long count(Input input) {
        DirectorRunner runner = new DirectorRunner();
        try {
            DirectorExecutionResults results = runner.run(new DirectorWork("aggregate", "director", COUNT, input, null, null));
            RecordIterator it = results.iterator().next().asRecordChannel().getRecordIterator();
            // The count is the first field of the single output record, read as an IntVal.
            return ((IntVal) it.next().getField(0)).getVal();
        } finally {
            runner.terminate();
        }
    }

    /**
     * Groups by the field named group, one output row per distinct group.
     */
    private static final Parameters DISTINCT = new Parameters(new Parameter("groupBy",
            new ListParamValue(new StructParamValue(Parameter.makeStringParam("name", "group")))));

    /**
     * A single output column computed with the count function.
     */
    private static final Parameters COUNT = new Parameters(new Parameter("output",
            new ListParamValue(new StructParamValue(Parameter.makeStringParam("function", "count")))));

    @Test
    void severalMapTasksEachReadTheirShareOfTheInput() {
        Input one = new Input();
        List<String> oneTask = run("distinct", DISTINCT, one);
        // The output holds the first record of each group in input order: a:0, b:1, c:3.
        assertEquals(Arrays.asList("a:0", "b:1", "c:3"), oneTask);
        assertEquals(1, one.passes);

        // The property is cleared in finally so later tests run with the default number of map
        // tasks.
        System.setProperty("af.map.tasks", "3");
        try {
            Input three = new Input();
            assertEquals(oneTask, run("distinct", DISTINCT, three));
            // Every map task read the input once, for its own share ...
            assertEquals(3, three.passes);
            // ... so each record was mapped once.
            assertEquals(7L, count(new Input()));
        } finally {
            System.clearProperty("af.map.tasks");
        }
    }
}
