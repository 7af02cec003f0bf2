package com.qualara.ae.executionshelldef;

import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.asbfwriter.AsbfWriter;
import com.qualara.ae.client.service.LocalClientService;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.sharedobjectmodel.services.CacheService;
import com.qualara.ae.sharedobjectmodel.stats.MapReduceJobStats;
import com.qualara.ae.spark.SparkJobRunner;
import com.qualara.ae.spark.caching.RDDCache;
import com.qualara.ae.spark.io.AsFileOutputFormat;
import com.qualara.ae.spark.io.OutputFormatHelper;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.zip.ContainerFiles;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.RegistryPluginProvider;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceRegistrar;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.job.JobRunnerBuilder;
import com.qualara.mapreduce.job.PlanJob;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IntWritable;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;

/**
 * An execution shell that runs plans as map-reduce jobs on the engine's map-reduce runner named
 * by ae.mapreduce.runner (default spark): the plan's inputs are written as ASBF files in the
 * job's folder (under the work's context folder) and read by the job's input format, its map
 * and reduce streams run in the job's tasks (StreamMapTask, StreamReduceTask), and each output
 * channel of the job is written with the engine's ASBF output format, whose files the results
 * read. Containers and side channels the tasks produce are results too, as in process.
 * <p>
 * The tasks find what they run (streams, shared data, data models) by the job's execution id in
 * this process, so the jobs run on a local master.
 */
public abstract class MapReduceExecutionShell implements ExecutionShell {

    private static final Logger log = Logger.getLogger(MapReduceExecutionShell.class);

    private static final Map<String, JobSpec> SPECS = new ConcurrentHashMap<String, JobSpec>();

    /** The storages the engine's output formats carry. */
    private static final java.util.Set<com.qualara.datamodel.Storage> CARRIED = java.util.EnumSet.of(com.qualara.datamodel.Storage.INT,
            com.qualara.datamodel.Storage.REAL, com.qualara.datamodel.Storage.STRING, com.qualara.datamodel.Storage.DATE,
            com.qualara.datamodel.Storage.TIME, com.qualara.datamodel.Storage.TIMESTAMP);

    /**
     * What the tasks of a job run.
     */
    public static class JobSpec {
        public final ExecutionPlan plan;
        public final File dir;
        public ExecutionStream mapStream;
        public ExecutionStream reduceStream;
        /** Input name and data model by branch (null: the plan's only input). */
        public final Map<String, Tuple2<String, DataModel>> inputs = new LinkedHashMap<String, Tuple2<String, DataModel>>();
        public final Map<String, List<RecordChannel>> mapExtra = new LinkedHashMap<String, List<RecordChannel>>();
        public final Map<String, List<RecordChannel>> reduceExtra = new LinkedHashMap<String, List<RecordChannel>>();
        /** The component of the map stream that reads an instruction, and the instruction's name. */
        public String instructionTarget, instructionName;
        /** How many records the inputs written hold. */
        public long records;

        JobSpec(ExecutionPlan plan, File dir) {
            this.plan = plan;
            this.dir = dir;
        }

        /**
         * Where a stage's data model of an output channel goes (models: the job's output).
         */
        public File modelFile(String folder, String channel) {
            return new File(new File(dir, folder), channel + ".xml");
        }
    }

    /**
     * The spec of the job with the execution id; fails when this process runs no such job.
     */
    public static JobSpec spec(String executionId) {
        JobSpec spec = executionId == null ? null : SPECS.get(executionId);
        if (spec == null)
            throw new IllegalStateException("No job " + executionId + " runs in this process");
        return spec;
    }

    /**
     * The job that runs the plan over the inputs (locations by branch) in the folder.
     */
    protected abstract PlanJob makeJob(String id, JobSpec spec, List<LocInfo> inputs);

    @Override
    public DirectorExecutionResults execute(DirectorWork work, ExecutionTracker tracker) {
        ExecutionPlan plan = work.getExecutionPlan();
        if (plan instanceof JobAware)
            ((JobAware) plan).setProperties(jobProperties());
        String id = getClass().getSimpleName() + "-" + UUID.randomUUID();
        JobSpec spec = new JobSpec(plan, new File(new File(work.getContextPath().asString(), "shells"), id));
        List<LocInfo> inputs = writeInputs(work, spec);
        if (!spec.inputs.isEmpty() && spec.records == 0) {
            // Spark runs no task over an empty partition: a plan whose input holds no record runs
            // in process, giving its outputs empty as there
            DirectorRunner runner = new DirectorRunner(RegistryPluginProvider.get(), new RunExecutionContext());
            tracker.notifyCloseable(runner::terminate);
            return runner.executePlan(work);
        }
        PlanJob job = makeJob(id, spec, inputs);
        job.getProperties().put("execution.id", id);
        job.getProperties().put("root.execution.id", id);
        job.getProperties().put("ae.user.name", job.getUser().getName());
        SPECS.put(id, spec);
        LocalClientService clients = ServiceRegistrar.get().registerServiceIfMissing(LocalClientService.class, new LocalClientService());
        clients.started(id);
        try {
            MapReduceRegistrar registrar = ServiceRegistrar.get().getService(MapReduceRegistrar.class);
            String name = com.qualara.utilities.config.Config.getString("ae.mapreduce.runner", "spark");
            JobRunnerBuilder builder = registrar.getMapReduceRunner(name);
            if (builder == null)
                throw new IllegalStateException("No map-reduce runner " + name + " is registered");
            log.info("Job " + id + " (" + job.getClass().getSimpleName() + ") runs " + plan.getClass().getName());
            return results(id, spec, builder.build().run(job, tracker, null));
        } finally {
            SPECS.remove(id);
            clients.ended(id);
        }
    }

    /**
     * Settings a JobAware plan receives, as in process: how many tasks may run at once.
     */
    private static Properties jobProperties() {
        Properties props = new Properties();
        String cores = String.valueOf(Runtime.getRuntime().availableProcessors());
        props.setProperty("max.map.parallel.tasks", cores);
        props.setProperty("max.reduce.parallel.tasks", cores);
        return props;
    }

    /**
     * Writes the work's main input as the job's input (none without one); the map stream's shared
     * data goes to the spec.
     */
    protected List<LocInfo> writeInputs(DirectorWork work, JobSpec spec) {
        List<LocInfo> inputs = new ArrayList<LocInfo>();
        if (work.getInputData() != null)
            inputs.add(writeInput(spec, null, work.getInputData()));
        addSharedData(spec);
        // a data-parallel plan's instructions go to its map target beside the shared data, as in process
        if (spec.plan instanceof MappersShareDataSource && ((MappersShareDataSource) spec.plan).getMapperInstructions() != null) {
            Tuple2<String, java.util.Collection<InputStream>> ins = ((MappersShareDataSource) spec.plan).getMapperInstructions();
            String target = spec.plan instanceof MapperSharedData
                    ? DirectorRunner.streamId(spec.mapStream, ((MapperSharedData) spec.plan).getMapperTargetComponent()) : null;
            for (InputStream in : ins._2() == null ? Collections.<InputStream>emptyList() : ins._2())
                spec.mapExtra.computeIfAbsent(target == null ? DirectorRunner.startNode(spec.mapStream) : target,
                        k -> new ArrayList<RecordChannel>()).add(DirectorRunner.sharedDataChannel(ins._1(), bytes(in)));
        }
        // a plan naming several inputs reads the further ones whole at its start, as in process
        List<RecordChannel> more = work.getInputDataChannels();
        if (spec.plan instanceof IterationDataPointer && more.size() > 1) {
            List<RecordChannel> copies = new ArrayList<RecordChannel>();
            for (RecordChannel c : more.subList(1, more.size())) {
                List<Record> records = new ArrayList<Record>();
                for (java.util.Iterator<Record> it = StreamMapTask.iterate(c.getRecordIterator()); it.hasNext();)
                    records.add(DirectorRunner.copy(it.next()));
                copies.add(DirectorRunner.listChannel(c.getName(), c.getDataModel(), records));
            }
            spec.mapExtra.computeIfAbsent(DirectorRunner.startNode(spec.mapStream), k -> new ArrayList<RecordChannel>()).addAll(0, copies);
        }
        return inputs;
    }

    /**
     * Writes the records of input as an ASBF file of the job's input folder of the branch.
     */
    protected static LocInfo writeInput(JobSpec spec, String branch, RecordChannel input) {
        File folder = new File(new File(spec.dir, "input"), branch == null ? "main" : branch);
        DataModel model = input.getDataModel() == null ? new DataModel() : input.getDataModel();
        spec.inputs.put(branch, new Tuple2<String, DataModel>(input.getName(), model));
        spec.records += writeAsbf(new File(folder, "part-00000.asbf"), model, StreamMapTask.iterate(input.getRecordIterator()));
        FileLocInfo location = new FileLocInfo(folder.getAbsolutePath(), branch);
        location.addAttribute("type", "asbf");
        return location;
    }

    /**
     * Writes the records with the engine's ASBF writer; returns how many it wrote.
     */
    public static long writeAsbf(File file, DataModel model, java.util.Iterator<? extends Record> records) {
        file.getParentFile().mkdirs();
        OutputStream out = null;
        long n = 0;
        try {
            out = new FileOutputStream(file);
            AsbfWriter writer = new AsbfWriter();
            writer.init(out, model, new Properties());
            while (records.hasNext()) {
                Record r = records.next();
                if (r != null) {
                    writer.write(r);
                    n++;
                }
            }
            writer.close();
            return n;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            IOUtils.close(out);
        }
    }

    /**
     * The map and reduce shared data of the plan (MapperSharedData, ReducerSharedData), at their
     * target components (else the stream's start).
     */
    protected static void addSharedData(JobSpec spec) {
        if (spec.plan instanceof MapperSharedData) {
            MapperSharedData p = (MapperSharedData) spec.plan;
            addShared(spec.mapExtra, spec.mapStream, p.getMapperTargetComponent() == null ? null
                    : DirectorRunner.streamId(spec.mapStream, p.getMapperTargetComponent()), p.getMapperSharedData());
        }
        if (spec.plan instanceof ReducerSharedData && spec.reduceStream != null) {
            ReducerSharedData p = (ReducerSharedData) spec.plan;
            addShared(spec.reduceExtra, spec.reduceStream, p.getReducerTargetComponent() == null ? null
                    : DirectorRunner.streamId(spec.reduceStream, p.getReducerTargetComponent()), p.getReducerSharedData());
        }
    }

    private static void addShared(Map<String, List<RecordChannel>> extra, ExecutionStream stream, String target,
            Tuple2<String, InputStream> shared) {
        if (shared == null || shared._2() == null)
            return;
        String id = target == null ? DirectorRunner.startNode(stream) : target;
        extra.put(id, new ArrayList<RecordChannel>(Collections.singletonList(
                DirectorRunner.sharedDataChannel(shared._1(), bytes(shared._2())))));
    }

    protected static byte[] bytes(InputStream in) {
        try {
            return IOUtils.toRawBytes(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * How many reducers the plan asks (JobDimension), else one.
     */
    protected static int reducers(ExecutionPlan plan) {
        Integer hint = plan instanceof JobDimension ? ((JobDimension) plan).getNumReducersHint() : null;
        return hint == null ? 1 : Math.max(1, hint);
    }

    /**
     * The sorting fields of the plan for the tasks ("name:DESC,..."), when it has any.
     */
    protected static void putSortSpec(PlanJob job, ExecutionPlan plan) {
        if (plan instanceof SortSpec) {
            job.getProperties().put("ae.sort.fields", fields(((SortSpec) plan).getSortingFields()));
            job.getProperties().put("ae.sort.secondary", fields(((SortSpec) plan).getSecondarySortingFields()));
        }
    }

    private static String fields(Iterable<Tuple2<String, SortSpec.Direction>> fields) {
        StringBuilder sb = new StringBuilder();
        if (fields != null)
            for (Tuple2<String, SortSpec.Direction> f : fields)
                sb.append(sb.length() == 0 ? "" : "\u0001").append(f._1()).append('\u0002').append(f._2().name());
        return sb.toString();
    }

    /**
     * The user the jobs run for: the one the execution runs as, else the process's user.
     */
    protected static User user() {
        return new User(new Consumer(null), System.getProperty("user.name"));
    }

    /**
     * The job's results: the side results the tasks left (map side channels, containers), then
     * one DATA result per output channel, written with the engine's output format and read back.
     */
    private DirectorExecutionResults results(String id, JobSpec spec, MapReduceJobStats stats) {
        List<Result> results = new ArrayList<Result>();
        for (File channel : sorted(new File(spec.dir, "side")))
            results.add(new DataResult(new AsbfFilesChannel(channel.getName(), readModel(spec.modelFile("side-models", channel.getName())), channel, null)));
        for (File container : sorted(new File(spec.dir, "containers"))) {
            List<ReadableContainer> list = new ArrayList<ReadableContainer>();
            for (File f : sorted(container))
                list.add(ContainerFiles.readContainer(f));
            results.add(new ContainersResult(container.getName(), list));
        }
        List<String> channels = new ArrayList<String>();
        for (File f : sorted(new File(spec.dir, "models")))
            channels.add(f.getName().substring(0, f.getName().length() - 4));
        if (channels.isEmpty())
            return new DirectorExecutionResults(results);
        JavaPairRDD<Binary, Binary> out = cachedOutput(id, spec, stats);
        try {
            for (String channel : channels) {
                DataModel model = readModel(spec.modelFile("models", channel));
                File folder = new File(new File(spec.dir, "output"), channel);
                save(out, channel, model, folder);
                results.add(new DataResult(new AsbfFilesChannel(channel, model, folder, keys(out, channel))));
            }
        } finally {
            CacheService.CacheProvider cache = cacheProvider();
            if (cache != null)
                ((RDDCache) cache.cacheOf(id)).close();
        }
        return new DirectorExecutionResults(results);
    }

    private static CacheService.CacheProvider cacheProvider() {
        CacheService service = ServiceRegistrar.get().getServiceOrNull(CacheService.class);
        return service == null ? null : service.getCacheProvider("spark");
    }

    /**
     * The job's output RDD, which the runner keeps for the output location.
     */
    private static JavaPairRDD<Binary, Binary> cachedOutput(String id, JobSpec spec, MapReduceJobStats stats) {
        Function1Unit<java.util.Collection<? extends LocInfo>> keep = stats.getJobResultsCallback();
        if (keep == null || cacheProvider() == null)
            throw new IllegalStateException("The job output is not kept: spark.cache is off");
        List<LocInfo> location = Collections.<LocInfo>singletonList(new FileLocInfo(new File(spec.dir, "output").getAbsolutePath(), null));
        keep.apply(location);
        return ((RDDCache) cacheProvider().cacheOf(id)).get(location);
    }

    /**
     * Writes the records of the channel with the engine's ASBF output format; a channel with
     * values that format does not carry (opaque, lists ...) with the engine's ASBF writer; so is a
     * channel whose model has no fields (custom channels of serialized results), without a model.
     */
    private static void save(JavaPairRDD<Binary, Binary> out, final String channel, DataModel model, File folder) {
        int n = model.getFields().getNumberOfFields();
        boolean carried = n > 0;
        for (int i = 0; i < n; i++) {
            com.qualara.datamodel.Field f = model.getFields().getField(i);
            carried &= f.getStructure() == com.qualara.datamodel.Structure.PRIMITIVE && CARRIED.contains(f.getStorage());
        }
        if (!carried) {
            List<Record> records = new ArrayList<Record>();
            for (scala.Tuple2<Binary, Binary> pair : out.filter(p -> channel.equals(String.valueOf(p._1()))).collect())
                records.add(record(pair._2()));
            writeAsbf(new File(folder, "part-00000.asbf"), n == 0 ? null : model, records.iterator());
            return;
        }
        Configuration conf = new Configuration(SparkJobRunner.getSparkContext().hadoopConfiguration());
        for (Map.Entry<String, String> e : AsFileOutputFormat.buildOutputProps(null).entrySet())
            conf.set(e.getKey(), e.getValue());
        conf.set("type", "asbf");
        conf.set(OutputFormatHelper.WRITE_DM_HEADER, "true");
        conf.set("DATAMODEL.HEADER", model.toXmlString());
        out.filter(pair -> channel.equals(String.valueOf(pair._1())))
                .mapToPair(pair -> new scala.Tuple2<IntWritable, List<Object>>(new IntWritable(0), values((Record) pair._2())))
                .saveAsNewAPIHadoopFile(folder.getAbsolutePath(), IntWritable.class, List.class, AsFileOutputFormat.class, conf);
    }

    /**
     * The keys of the channel's records in the order of its files (partitions), which the output
     * formats do not write; null when no record is keyed.
     */
    private static List<String> keys(JavaPairRDD<Binary, Binary> out, final String channel) {
        List<String> keys = out.filter(p -> channel.equals(String.valueOf(p._1()))).map(p -> {
            Record r = record(p._2());
            return r instanceof KeyedRecord ? ((KeyedRecord) r).getKey() : null;
        }).collect();
        for (String key : keys)
            if (key != null)
                return keys;
        return null;
    }

    /**
     * The values of a record as the output formats take them.
     */
    static List<Object> values(Record r) {
        List<Object> values = new ArrayList<Object>(r.getNumFields());
        for (int i = 0; i < r.getNumFields(); i++) {
            DataVal v = r.getField(i);
            values.add(v == null || v.isNull() ? null : v.getUnderlyingValue());
        }
        return values;
    }

    static DataModel readModel(File file) {
        DataModel model = new DataModel();
        try {
            model.fromXMLString(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return model;
    }

    /**
     * Writes the model once (the first task of a stage to finish a channel).
     */
    protected static void writeModel(File file, DataModel model) {
        if (file.exists())
            return;
        file.getParentFile().mkdirs();
        try {
            File tmp = new File(file.getParentFile(), "." + file.getName() + "." + UUID.randomUUID());
            java.nio.file.Files.write(tmp.toPath(), model.toXmlString().getBytes("UTF-8"));
            if (!tmp.renameTo(file))
                tmp.delete();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the containers of a task's container channel (named by the channel).
     */
    static void writeContainers(JobSpec spec, String task, ContainerChannel channel) {
        File folder = new File(new File(spec.dir, "containers"), channel.getName());
        folder.mkdirs();
        com.qualara.analyticframework.api.pull.ContainerIterator it = channel.getContainerIterator();
        for (int i = 0; it.hasNext(); i++) {
            ReadableContainer container = it.next();
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(folder, task + "-" + i + ".zip"));
                IOUtils.copyStream(container.asInputStream(), out, 32 * 1024, true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                IOUtils.close(out);
            }
        }
    }

    /**
     * The files of a folder in name order, hidden ones (.x, _x) left out.
     */
    static List<File> sorted(File folder) {
        File[] files = folder.listFiles();
        List<File> list = new ArrayList<File>();
        for (File f : files == null ? new File[0] : files)
            if (!f.getName().startsWith(".") && !f.getName().startsWith("_") && !f.getName().endsWith(".crc"))
                list.add(f);
        Collections.sort(list);
        return list;
    }

    /**
     * A result reading a record channel.
     */
    static class DataResult extends Result {
        private final RecordChannel channel;

        DataResult(RecordChannel channel) {
            super(channel.getName(), ResultType.DATA);
            this.channel = channel;
        }

        @Override
        public RecordChannel asRecordChannel() {
            return channel;
        }

        @Override
        public ContainerChannel asContainerChannel() {
            return null;
        }

        @Override
        public InputStream asInputStream() {
            return null;
        }
    }

    /**
     * The records of the ASBF files of a folder (or of one file), in file name order; the n-th
     * record under the n-th of the keys, when given.
     */
    static class AsbfFilesChannel implements RecordChannel {
        private final String name;
        private final DataModel model;
        private final File folder;
        private final List<String> keys;

        AsbfFilesChannel(String name, DataModel model, File folder, List<String> keys) {
            this.name = name;
            this.model = model;
            this.folder = folder;
            this.keys = keys;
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
            final List<File> files = folder.isDirectory() ? sorted(folder) : Arrays.asList(folder);
            return new RecordIterator() {
                private int next, read;
                private AsbfParser parser;
                private InputStream in;

                @Override
                public boolean hasNext() {
                    while (parser == null || !parser.hasNext()) {
                        if (parser != null) {
                            parser.close();
                            IOUtils.close(in);
                            parser = null;
                        }
                        if (next >= files.size())
                            return false;
                        try {
                            in = new FileInputStream(files.get(next++));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        parser = new AsbfParser();
                        parser.init(in, new Properties());
                    }
                    return true;
                }

                @Override
                public Record next() {
                    if (!hasNext())
                        throw new java.util.NoSuchElementException();
                    String key = keys == null ? null : keys.get(read++);
                    return key == null ? parser.next() : new KeyedRecord(key, parser.next());
                }

                @Override
                public float getProgress() {
                    return files.isEmpty() ? 1f : (float) next / files.size();
                }
            };
        }
    }

    /**
     * The record of a value (a BinRecord) as the stream reads it.
     */
    static Record record(Binary value) {
        return value instanceof BinRecord ? ((BinRecord) value).getRecord() : (Record) value;
    }

    /**
     * A record a task puts out with the key of a keyed record (else none), written before the
     * record, so that the results hand on keyed records as in process.
     */
    public static class KeyedBinRecord extends BinRecord {
        private static final long serialVersionUID = 1L;
        private String key;

        public KeyedBinRecord() {
        }

        KeyedBinRecord(Record r) {
            super(r instanceof KeyedRecord ? ((KeyedRecord) r).getRecord() : r);
            key = r instanceof KeyedRecord ? ((KeyedRecord) r).getKey() : null;
        }

        @Override
        public Record getRecord() {
            return key == null ? super.getRecord() : new KeyedRecord(key, super.getRecord());
        }

        @Override
        public void readFields(java.io.DataInput in) throws IOException {
            key = in.readBoolean() ? in.readUTF() : null;
            super.readFields(in);
        }

        @Override
        public void writeFields(java.io.DataOutput out) throws IOException {
            out.writeBoolean(key != null);
            if (key != null)
                out.writeUTF(key);
            super.writeFields(out);
        }
    }
}
