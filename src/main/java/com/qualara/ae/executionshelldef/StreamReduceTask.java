/*
 * Runs the plan's reduce stream inside one reduce task and emits what it puts out. reduce takes
 * the reducers' input channel name and data model from the first model file the map tasks wrote
 * under map-models, wraps the sorted map output in a GroupsChannel, and runs the stream in a fresh
 * DirectorRunner that it terminates afterwards. GroupsChannel's iterator loads one group at a
 * time: it gathers adjacent pairs whose SortKeyBinary keys compare equal, reorders them with
 * compareOrder, and hands them out one by one. init must run before reduce, since reduce reads the
 * job spec that init looks up by execution.id.
 */
package com.qualara.ae.executionshelldef;

import com.qualara.ae.executionshelldef.MapReduceExecutionShell.JobSpec;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.RegistryPluginProvider;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.SortKeyBinary;
import com.qualara.mapreduce.task.Emitter;
import com.qualara.mapreduce.task.PollReduce;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.functional.Tuple2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The reduce task of a plan's job: runs the reduce stream of the plan over its share of the map
 * output, group after group (the records of a group in their order: secondary sorting fields,
 * then map output order), and emits every data channel of the stream keyed by its name;
 * containers stay beside the job.
 */
public class StreamReduceTask implements PollReduce<Binary, Binary, Binary, Binary> {

    private TaskContext context;
    private JobSpec spec;

    @Override
    public void init(TaskContext context) {
        this.context = context;
        this.spec = MapReduceExecutionShell.spec(context.getProperties().get("execution.id"));
    }

    @Override
    public void release() {
    }

    @Override
    public void reduce(Iterator<Tuple2<Binary, Binary>> input, Emitter<Binary, Binary> emitter) {
        List<File> models = MapReduceExecutionShell.sorted(new File(spec.dir, "map-models"));
        // The first file in sorted order names the channel, so "records.xml" gives "records"; when
        // no map task wrote a model, the channel is "map" with an empty DataModel.
        String name = models.isEmpty() ? "map" : models.get(0).getName().replaceAll("\\.xml$", "");
        DataModel model = models.isEmpty() ? new DataModel() : MapReduceExecutionShell.readModel(models.get(0));
        RecordChannel in = new GroupsChannel(name, model, input);
        DirectorRunner runner = new DirectorRunner(RegistryPluginProvider.get(), new RunExecutionContext());
        try {
            DirectorExecutionResults results = runner.collectResults(runner.runStream(spec.reduceStream, in, spec.reduceExtra));
            // A StreamMapTask holding only the spec is enough to reuse emitNamed, which uses
            // nothing but the spec and the emitter: it writes each channel's model under models
            // and emits its records keyed by the channel name.
            StreamMapTask out = new StreamMapTask();
            out.spec = spec;
            for (Result r : results) {
                if (r.getType() == Result.ResultType.CONTAINER)
                    MapReduceExecutionShell.writeContainers(spec, "reduce-" + context.getTaskId(), r.asContainerChannel());
                else if (r.getType() == Result.ResultType.DATA)
                    out.emitNamed(r.asRecordChannel(), emitter);
            }
        } finally {
            // Runs even when the stream or the emitting fails, so each reduce call ends its own
            // runner.
            runner.terminate();
        }
    }

    /**
     * The reducer's input: the records of each group (equal keys, one after another) put in
     * their order; keyed records get their key back.
     */
    private static class GroupsChannel implements RecordChannel {
        private final String name;
        private final DataModel model;
        private final Iterator<Tuple2<Binary, Binary>> input;

        GroupsChannel(String name, DataModel model, Iterator<Tuple2<Binary, Binary>> input) {
            this.name = name;
            this.model = model;
            this.input = input;
        }

        public String getName() {
            return name;
        }

        public DataModel getDataModel() {
            return model;
        }

        public RecordIterator getRecordIterator() {
            return new RecordIterator() {
                private final List<Tuple2<SortKeyBinary, Record>> group = new ArrayList<Tuple2<SortKeyBinary, Record>>();
                // Holds the first pair of the next group, read while finding where the current
                // group ends.
                private Tuple2<Binary, Binary> ahead;
                private int next;

                public boolean hasNext() {
                    if (next < group.size())
                        return true;
                    // Reached only once the current group is used up, so calling hasNext again
                    // before next neither skips nor reloads records.
                    group.clear();
                    next = 0;
                    if (ahead == null && input.hasNext())
                        ahead = input.next();
                    // Only adjacent pairs join a group, so this relies on the input arriving
                    // sorted by key. For keys A, A, B, the first call gathers both A pairs and
                    // leaves B in ahead to start the next group.
                    while (ahead != null && (group.isEmpty() || group.get(0)._1().compareTo(ahead._1()) == 0)) {
                        group.add(new Tuple2<SortKeyBinary, Record>((SortKeyBinary) ahead._1(), MapReduceExecutionShell.record(ahead._2())));
                        ahead = input.hasNext() ? input.next() : null;
                    }
                    Collections.sort(group, new Comparator<Tuple2<SortKeyBinary, Record>>() {
                        public int compare(Tuple2<SortKeyBinary, Record> a, Tuple2<SortKeyBinary, Record> b) {
                            return a._1().compareOrder(b._1());
                        }
                    });
                    // Empty only when the input is exhausted and nothing is left in ahead.
                    return !group.isEmpty();
                }

                public Record next() {
                    if (!hasNext())
                        throw new java.util.NoSuchElementException();
                    Tuple2<SortKeyBinary, Record> r = group.get(next++);
                    // A record key carried in the sort key puts the record back into a KeyedRecord
                    // under that key, as it was on the map side.
                    return r._1().getRecordKey() == null ? r._2() : new KeyedRecord(r._1().getRecordKey(), r._2());
                }

                public float getProgress() {
                    return 0;
                }
            };
        }
    }

}
