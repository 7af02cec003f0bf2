package com.qualara.ae.executionshelldef;

import com.qualara.ae.executionshelldef.MapReduceExecutionShell.JobSpec;
import com.qualara.ae.mapreduce.common.input.Text;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.RegistryPluginProvider;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.binaries.SortKeyBinary;
import com.qualara.mapreduce.task.BranchAwareTask;
import com.qualara.mapreduce.task.Emitter;
import com.qualara.mapreduce.task.Map;
import com.qualara.mapreduce.task.PollMap;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.functional.Tuple2;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The map task of a plan's job: runs the map stream of the plan over the records of its input
 * split (a task-parallel plan's task: over its instruction) and emits what the stream puts out.
 * With a reduce stream, the records for the reducers (the plain data channels, else the custom
 * ones) go out keyed by their group (SortKeyBinary), the other channels stay beside the job as
 * its side results; without one, every data channel goes out keyed by its name. Containers the
 * stream produces are kept beside the job. Pulls its input (PollMap), or takes it pair by pair
 * (Map) and runs when released.
 */
public class StreamMapTask implements PollMap<Binary, Binary, Binary, Binary>, Map<Binary, Binary, Binary, Binary>, BranchAwareTask {

    protected TaskContext context;
    protected JobSpec spec;
    protected String branch;
    private List<Record> pushed;
    private Emitter<Binary, Binary> pushEmitter;

    @Override
    public void init(TaskContext context) {
        this.context = context;
        this.spec = MapReduceExecutionShell.spec(context.getProperties().get("execution.id"));
    }

    @Override
    public void setBranchName(String branch) {
        this.branch = branch;
    }

    @Override
    public void map(final Iterator<Tuple2<Binary, Binary>> input, Emitter<Binary, Binary> emitter) {
        run(new Iterator<Record>() {
            public boolean hasNext() {
                return input.hasNext();
            }

            public Record next() {
                return MapReduceExecutionShell.record(input.next()._2());
            }
        }, emitter);
    }

    @Override
    public void map(Binary key, Binary value, Emitter<Binary, Binary> emitter) {
        if (spec.instructionName != null) {
            // a task-parallel task runs its instruction at once, where a failure ends the job
            run(Collections.singletonList(MapReduceExecutionShell.record(value)).iterator(), emitter);
            return;
        }
        if (pushed == null)
            pushed = new ArrayList<Record>();
        pushed.add(MapReduceExecutionShell.record(value));
        pushEmitter = emitter;
    }

    @Override
    public void release() {
        if (pushed != null) {
            List<Record> records = pushed;
            pushed = null;
            run(records.iterator(), pushEmitter);
        }
    }

    /**
     * Runs the map stream over the records and emits its output.
     */
    protected void run(Iterator<Record> records, Emitter<Binary, Binary> emitter) {
        java.util.Map<String, List<RecordChannel>> extra = new LinkedHashMap<String, List<RecordChannel>>(spec.mapExtra);
        RecordChannel input = null;
        if (spec.instructionName != null) {
            // a task-parallel task reads its instruction (the single value of its input record)
            while (records.hasNext()) {
                DataVal v = records.next().getField(0);
                ByteBuffer b = ((OpaqueVal) v).getVal();
                byte[] bytes = new byte[b.remaining()];
                b.duplicate().get(bytes);
                List<RecordChannel> at = new ArrayList<RecordChannel>(extra.containsKey(spec.instructionTarget)
                        ? extra.get(spec.instructionTarget) : Collections.<RecordChannel>emptyList());
                at.add(DirectorRunner.sharedDataChannel(spec.instructionName, bytes));
                extra.put(spec.instructionTarget, at);
            }
            // mappers that share the data source read the whole input the shell wrote
            Tuple2<String, DataModel> in = spec.inputs.get(null);
            if (in != null)
                input = new MapReduceExecutionShell.AsbfFilesChannel(in._1(), in._2(), new File(new File(spec.dir, "input"), "main"), null);
        } else {
            Tuple2<String, com.qualara.datamodel.DataModel> in = spec.inputs.get(branch);
            if (in == null)
                in = spec.inputs.values().iterator().next();
            List<Record> list = new ArrayList<Record>();
            while (records.hasNext())
                list.add(records.next());
            input = DirectorRunner.listChannel(in._1(), in._2(), list);
        }
        DirectorRunner runner = new DirectorRunner(RegistryPluginProvider.get(), new RunExecutionContext());
        try {
            emit(runner.collectResults(runner.runStream(stream(), input, extra)), emitter);
        } finally {
            runner.terminate();
        }
    }

    protected ExecutionStream stream() {
        return spec.mapStream;
    }

    private void emit(DirectorExecutionResults results, Emitter<Binary, Binary> emitter) {
        String task = "map-" + context.getTaskId();
        boolean plain = false;
        for (Result r : results)
            plain |= r.getType() == Result.ResultType.DATA && !(r.asRecordChannel() instanceof CustomRecordChannel);
        boolean first = true;
        for (Result r : results) {
            if (r.getType() == Result.ResultType.CONTAINER) {
                MapReduceExecutionShell.writeContainers(spec, task, r.asContainerChannel());
            } else if (r.getType() == Result.ResultType.DATA) {
                RecordChannel channel = r.asRecordChannel();
                boolean feeds = spec.reduceStream != null && (!plain || !(channel instanceof CustomRecordChannel));
                if (spec.reduceStream == null) {
                    emitNamed(channel, emitter);
                } else if (feeds) {
                    // the reducers read the first channel that feeds them under its name and model
                    if (first)
                        MapReduceExecutionShell.writeModel(spec.modelFile("map-models", channel.getName()), channel.getDataModel());
                    first = false;
                    emitKeyed(channel, emitter);
                } else {
                    MapReduceExecutionShell.writeModel(spec.modelFile("side-models", channel.getName()), channel.getDataModel());
                    MapReduceExecutionShell.writeAsbf(new File(new File(new File(spec.dir, "side"), channel.getName()), task + ".asbf"),
                            channel.getDataModel(), iterate(channel.getRecordIterator()));
                }
            }
        }
    }

    /**
     * Emits the records of a job output channel under its name.
     */
    protected void emitNamed(RecordChannel channel, Emitter<Binary, Binary> emitter) {
        MapReduceExecutionShell.writeModel(spec.modelFile("models", channel.getName()), channel.getDataModel());
        Text name = new Text(channel.getName());
        RecordIterator it = channel.getRecordIterator();
        while (it.hasNext()) {
            Record r = it.next();
            if (r != null)
                emitter.emit(name, new MapReduceExecutionShell.KeyedBinRecord(DirectorRunner.copy(r)));
        }
    }

    /**
     * Emits the records for the reducers keyed by their group: the plan's sorting fields, else
     * (keyed records) their key, else one group in map output order.
     */
    private void emitKeyed(RecordChannel channel, Emitter<Binary, Binary> emitter) {
        DataModel model = channel.getDataModel();
        int[] group = indexes(model, context.getProperties().get("ae.sort.fields"));
        int[] order = indexes(model, context.getProperties().get("ae.sort.secondary"));
        boolean[] groupDesc = desc(context.getProperties().get("ae.sort.fields"));
        boolean[] orderDesc = desc(context.getProperties().get("ae.sort.secondary"));
        RecordIterator it = channel.getRecordIterator();
        long seq = 0;
        while (it.hasNext()) {
            Record r = it.next();
            if (r == null)
                continue;
            String key = group.length == 0 && r instanceof KeyedRecord ? String.valueOf(((KeyedRecord) r).getKey()) : null;
            DataVal[] g = key != null ? new DataVal[] { new com.qualara.datarecord.StringVal(key) } : values(r, group);
            emitter.emit(new SortKeyBinary(g, key != null ? new boolean[1] : groupDesc, values(r, order), orderDesc,
                    context.getTaskId(), seq++, key), new BinRecord(DirectorRunner.copy(r instanceof KeyedRecord ? ((KeyedRecord) r).getRecord() : r)));
        }
    }

    private static DataVal[] values(Record r, int[] at) {
        DataVal[] v = new DataVal[at.length];
        for (int i = 0; i < at.length; i++)
            v[i] = r.getField(at[i]);
        return v;
    }

    private static int[] indexes(DataModel model, String fields) {
        if (fields == null || fields.isEmpty())
            return new int[0];
        String[] list = fields.split("\u0001");
        int[] at = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            String name = list[i].substring(0, list[i].indexOf('\u0002'));
            Integer pos = model.getFields().getFieldPos(name);
            if (pos == null)
                throw new com.qualara.analyticframework.api.exceptions.ComponentException(new com.qualara.utilities.i18n.LocMsg(
                        com.qualara.analyticframework.i18n.Messages.AEQAF0101E, name));
            at[i] = pos;
        }
        return at;
    }

    private static boolean[] desc(String fields) {
        if (fields == null || fields.isEmpty())
            return new boolean[0];
        String[] list = fields.split("\u0001");
        boolean[] desc = new boolean[list.length];
        for (int i = 0; i < list.length; i++)
            desc[i] = list[i].endsWith("\u0002DESC");
        return desc;
    }

    static Iterator<Record> iterate(final RecordIterator it) {
        return new Iterator<Record>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Record next() {
                return it.next();
            }
        };
    }
}
