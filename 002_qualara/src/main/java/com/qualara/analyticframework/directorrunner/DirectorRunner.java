package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.zip.ZipContainerService;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.api.temp.TempFileService;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.commons.TraversableOperations;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs directors: checks a director's parameters against its supported parameters, hands it its
 * data model and containers, then asks it for plans, runs each plan and passes the results to
 * postAnalyze, repeating while an iterative director is not finished. Plans run through the
 * function given to run(); run(DirectorWork) uses the in-process executor of this class:
 * a data-parallel plan's map stream reads the input records, its output is sorted on the plan's
 * sort fields (records of one group end up adjacent) and split into as many partitions as the plan
 * asks reducers (whole groups per partition), and the reduce stream reads each partition.
 * Components and executors stay alive until terminate(), so results can be read after run.
 */
public class DirectorRunner {
    private static final Logger log = Logger.getLogger(DirectorRunner.class);

    private final PluginProvider pluginProvider;
    private final ExecutionContext context;
    private final AfExecutionConfig config;
    private final ContainerService containerService = new ZipContainerService();
    private final List<StreamExecutor> executors = new ArrayList<StreamExecutor>();

    public DirectorRunner(PluginProvider pluginProvider, ExecutionContext context) {
        this.pluginProvider = pluginProvider;
        this.context = context;
        this.config = new AfExecutionConfig(pluginProvider);
    }

    public DirectorRunner() {
        this(RegistryPluginProvider.get(), new RunExecutionContext());
    }

    public PluginProvider getPluginProvider() {
        return pluginProvider;
    }

    public ExecutionContext getContext() {
        return context;
    }

    /**
     * Runs the work's director with plans executed in this process.
     */
    public DirectorExecutionResults run(DirectorWork work) {
        return run(work, new Function1<DirectorWork, DirectorExecutionResults>() {
            @Override
            public DirectorExecutionResults apply(DirectorWork w) {
                return executePlan(w);
            }
        });
    }

    /**
     * Runs the work's director; planExecutor runs each plan the director returns.
     */
    public DirectorExecutionResults run(DirectorWork work, Function1<DirectorWork, DirectorExecutionResults> planExecutor) {
        ExecutionDirector director = pluginProvider.getDirector(work.getModuleId(), work.getDirectorId());
        if (director == null)
            throw new ComponentException(new LocMsg(Messages.AEQAF0007E, work.getModuleId(), work.getDirectorId()));
        work.setDirector(director);
        Parameters parameters = ExpectStructParam.validate(work.getModuleId() + "/" + work.getDirectorId(),
                director.getDescriptor().getSupportedParameters(), work.getParameters());
        if (director instanceof DataModelConsumer)
            ((DataModelConsumer) director).setDataModel(work.getInputData() == null ? new DataModel()
                    : work.getInputData().getDataModel());
        if (director instanceof ContainerConsumerDirector && work.getInputContainers() != null)
            ((ContainerConsumerDirector) director).setContainers(work.getInputContainers());
        director.init(parameters, newDirectorContext(work));

        DirectorExecutionResults results;
        int iteration = 0;
        while (true) {
            ExecutionPlan plan = director.getExecutionPlan();
            work.setExecutionPlan(plan);
            log.info("Director " + work.getModuleId() + "/" + work.getDirectorId() + " iteration " + iteration
                    + " runs " + (plan == null ? "no plan" : plan.getClass().getName()));
            DirectorExecutionResults planResults = plan == null ? new DirectorExecutionResults() : planExecutor.apply(work);
            results = director.postAnalyze(planResults);
            iteration++;
            if (!(director instanceof IterativeExecutionDirector) || ((IterativeExecutionDirector) director).finished())
                break;
        }
        if (results == null)
            results = new DirectorExecutionResults();
        if (director instanceof ContainerProducerDirector) {
            ContainerChannel produced = ((ContainerProducerDirector) director).getContainerChannel();
            if (produced != null) {
                List<Result> all = new ArrayList<Result>();
                for (Result r : results)
                    all.add(r);
                all.add(new ContainersResult(produced.getName(), readContainers(produced)));
                results = new DirectorExecutionResults(all);
            }
        }
        return results;
    }

    /**
     * Runs one component on its own over the input records and containers: its parameters are
     * checked against its supported parameters and its outputs become the results.
     */
    public DirectorExecutionResults runComponent(String moduleId, String componentId, Parameters parameters,
            RecordChannel inputData, final ContainerChannel inputContainers) {
        AnalyticComponent component = pluginProvider.getComponent(moduleId, componentId);
        if (component == null)
            throw new ComponentException(new LocMsg(Messages.AEQAF0006E, moduleId, componentId));
        Parameters checked = ExpectStructParam.validate(moduleId + "/" + componentId,
                component.getDescriptor().getSupportedParameters(), parameters);
        ExecutionStream stream = new ExecutionStream(new Components(new StreamComponent("0", moduleId, componentId, checked)),
                new DataConnections().connect("0", DataConnections.APPLICATION),
                new ContainerConnections().connect("0", DataConnections.APPLICATION));
        if (inputContainers != null)
            stream = new ExecutionStream.Builder(stream).setApplicationInputContainers(
                    new IdMapping<ContainerChannel>().mapId("0", inputContainers)).build();
        return collectResults(runStream(stream, inputData), true);
    }

    /**
     * The in-process plan executor.
     */
    public DirectorExecutionResults executePlan(DirectorWork work) {
        ExecutionPlan plan = work.getExecutionPlan();
        if (plan instanceof DelegateExecutionPlan) {
            DelegateExecutionPlan delegate = (DelegateExecutionPlan) plan;
            DirectorWork delegateWork = new DirectorWork(delegate.getModuleId(), delegate.getDirectorId(),
                    delegate.getParameters(), work.getInputData(), delegate.getInputContainers(), work.getContextPath());
            return run(delegateWork);
        }
        if (plan instanceof DataParallelPlan)
            return executeDataParallel((DataParallelPlan) plan, work.getInputData());
        throw new ComponentException(new LocMsg(Messages.AEQAF0100E, plan.getClass().getName()));
    }

    private DirectorExecutionResults executeDataParallel(DataParallelPlan plan, RecordChannel input) {
        StreamExecutor map = runStream(plan.getMapStream(), input);
        ExecutionStream reduceStream = plan.getReduceStream();
        if (reduceStream == null)
            return collectResults(map, true);

        // Map output: data channels feed the reducers, custom channels and containers are results.
        List<Result> results = new ArrayList<Result>();
        List<RecordChannel> mapData = new ArrayList<RecordChannel>();
        for (Result r : collectResults(map, false)) {
            if (r.getType() == Result.ResultType.DATA && !(r.asRecordChannel() instanceof CustomRecordChannel))
                mapData.add(r.asRecordChannel());
            else
                results.add(r);
        }
        DataModel mapModel = mapData.isEmpty() ? new DataModel() : mapData.get(0).getDataModel();
        List<Record> records = new ArrayList<Record>();
        for (RecordChannel channel : mapData) {
            RecordIterator it = channel.getRecordIterator();
            while (it.hasNext()) {
                Record r = it.next();
                if (r != null)
                    records.add(copy(r));
            }
        }
        List<Tuple2<Integer, SortSpec.Direction>> groupKey = new ArrayList<Tuple2<Integer, SortSpec.Direction>>();
        List<Tuple2<Integer, SortSpec.Direction>> order = new ArrayList<Tuple2<Integer, SortSpec.Direction>>();
        if (plan instanceof SortSpec) {
            groupKey = fieldIndexes(mapModel, ((SortSpec) plan).getSortingFields());
            order.addAll(groupKey);
            order.addAll(fieldIndexes(mapModel, ((SortSpec) plan).getSecondarySortingFields()));
            Collections.sort(records, comparator(order));
        }
        int reducers = 1;
        if (plan instanceof JobDimension && ((JobDimension) plan).getNumReducersHint() != null)
            reducers = Math.max(1, ((JobDimension) plan).getNumReducersHint());
        List<List<Record>> partitions = new ArrayList<List<Record>>();
        for (int i = 0; i < reducers; i++)
            partitions.add(new ArrayList<Record>());
        for (Record r : records)
            partitions.get(reducers == 1 ? 0 : partition(r, groupKey, reducers)).add(r);

        Map<String, List<RecordChannel>> reduced = new LinkedHashMap<String, List<RecordChannel>>();
        for (List<Record> partition : partitions) {
            if (partition.isEmpty() && reducers > 1)
                continue;
            RecordChannel channel = listChannel(mapData.isEmpty() ? "map" : mapData.get(0).getName(), mapModel, partition);
            for (Result r : collectResults(runStream(reduceStream, channel), true)) {
                if (r.getType() == Result.ResultType.DATA) {
                    List<RecordChannel> same = reduced.get(r.getLocation());
                    if (same == null)
                        reduced.put(r.getLocation(), same = new ArrayList<RecordChannel>());
                    same.add(r.asRecordChannel());
                } else {
                    results.add(r);
                }
            }
        }
        for (List<RecordChannel> same : reduced.values())
            results.add(new ChannelResult(same.size() == 1 ? same.get(0) : concat(same)));
        return new DirectorExecutionResults(results);
    }

    /**
     * Builds an executor for the stream with the input records mapped to its first start node (its
     * first component when it has no data connections).
     */
    private StreamExecutor runStream(ExecutionStream stream, final RecordChannel input) {
        ExecutionStream run = stream;
        String start = null;
        if (stream.getDataConnections() != null && !stream.getDataConnections().getStartNodes().isEmpty())
            start = stream.getDataConnections().getStartNodes().iterator().next();
        else if (stream.getDataConnections() == null && stream.getComponents() != null
                && stream.getComponents().iterator().hasNext())
            start = stream.getComponents().iterator().next().getId();
        if (input != null && start != null) {
            IdMapping<TraversableBuilder<RecordChannel>> data = new IdMapping<TraversableBuilder<RecordChannel>>(
                    stream.getApplicationInputData());
            TraversableBuilder<RecordChannel> existing = data.getItem(start);
            TraversableBuilder<RecordChannel> in = AFUtils.toTraversableBuilder(input);
            if (existing != null)
                in = TraversableOperations.composeTraversableBuilders(Arrays.asList(in, existing));
            data.mapId(start, in);
            run = new ExecutionStream.Builder(stream).setApplicationInputData(data).build();
        }
        StreamExecutor executor = StreamExecutor.newExecutor(run, context, config);
        executors.add(executor);
        return executor;
    }

    /**
     * The outputs of the executor as results: each record channel a DATA result (custom channels
     * only when withCustom), each container channel a CONTAINER result.
     */
    private DirectorExecutionResults collectResults(StreamExecutor executor, boolean withCustom) {
        List<Result> results = new ArrayList<Result>();
        IdMapping<ComponentOutput> outputs = executor.getOutputs();
        for (String id : outputs.getIdsSet()) {
            ComponentOutput out = outputs.getItem(id);
            Traversable<? extends RecordChannel> channels = out.getRecordChannels();
            while (channels != null && channels.hasNext()) {
                RecordChannel channel = channels.next();
                results.add(new ChannelResult(channel));
            }
            if (out.getContainerChannel() != null) {
                List<ReadableContainer> containers = readContainers(out.getContainerChannel());
                if (!containers.isEmpty())
                    results.add(new ContainersResult(out.getContainerChannel().getName(), containers));
            }
        }
        return new DirectorExecutionResults(results);
    }

    private static List<ReadableContainer> readContainers(ContainerChannel channel) {
        List<ReadableContainer> containers = new ArrayList<ReadableContainer>();
        ContainerIterator it = channel.getContainerIterator();
        while (it != null && it.hasNext()) {
            ReadableContainer c = it.next();
            if (c != null)
                containers.add(c);
        }
        return containers;
    }

    private static List<Tuple2<Integer, SortSpec.Direction>> fieldIndexes(DataModel model,
            Iterable<Tuple2<String, SortSpec.Direction>> fields) {
        List<Tuple2<Integer, SortSpec.Direction>> result = new ArrayList<Tuple2<Integer, SortSpec.Direction>>();
        if (fields == null)
            return result;
        for (Tuple2<String, SortSpec.Direction> f : fields) {
            Integer pos = model.getFields().getFieldPos(f._1());
            if (pos == null)
                throw new ComponentException(new LocMsg(Messages.AEQAF0101E, f._1()));
            result.add(new Tuple2<Integer, SortSpec.Direction>(pos, f._2()));
        }
        return result;
    }

    static Comparator<Record> comparator(final List<Tuple2<Integer, SortSpec.Direction>> order) {
        return new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                for (Tuple2<Integer, SortSpec.Direction> f : order) {
                    int c = compareValues(a.getField(f._1()), b.getField(f._1()));
                    if (c != 0)
                        return f._2() == SortSpec.Direction.DESC ? -c : c;
                }
                return 0;
            }
        };
    }

    private static int compareValues(DataVal a, DataVal b) {
        boolean aNull = a == null || a.isNull(), bNull = b == null || b.isNull();
        if (aNull || bNull)
            return aNull == bNull ? 0 : (aNull ? -1 : 1);
        return Integer.signum(a.compareTo(b));
    }

    private static int partition(Record r, List<Tuple2<Integer, SortSpec.Direction>> key, int partitions) {
        int h = 17;
        for (Tuple2<Integer, SortSpec.Direction> f : key) {
            DataVal v = r.getField(f._1());
            h = 31 * h + (v == null || v.isNull() ? 0 : v.hashCode());
        }
        return (h & Integer.MAX_VALUE) % partitions;
    }

    /**
     * A record holding the same values, independent of the producer's buffers.
     */
    static Record copy(Record r) {
        final DataVal[] values = new DataVal[r.getNumFields()];
        for (int i = 0; i < values.length; i++)
            values[i] = r.getField(i);
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return values[index];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }
        };
    }

    static RecordChannel listChannel(final String name, final DataModel model, final List<Record> records) {
        return new RecordChannel() {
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
                return new RecordIterator() {
                    private int next = 0;

                    @Override
                    public boolean hasNext() {
                        return next < records.size();
                    }

                    @Override
                    public Record next() {
                        return records.get(next++);
                    }

                    @Override
                    public float getProgress() {
                        return records.isEmpty() ? 1f : (float) next / records.size();
                    }
                };
            }
        };
    }

    private static RecordChannel concat(final List<RecordChannel> channels) {
        return new RecordChannel() {
            @Override
            public String getName() {
                return channels.get(0).getName();
            }

            @Override
            public DataModel getDataModel() {
                return channels.get(0).getDataModel();
            }

            @Override
            public RecordIterator getRecordIterator() {
                return new RecordIterator() {
                    private int part = 0;
                    private RecordIterator current = channels.get(0).getRecordIterator();

                    @Override
                    public boolean hasNext() {
                        while (!current.hasNext() && part + 1 < channels.size())
                            current = channels.get(++part).getRecordIterator();
                        return current.hasNext();
                    }

                    @Override
                    public Record next() {
                        return hasNext() ? current.next() : null;
                    }

                    @Override
                    public float getProgress() {
                        return (part + current.getProgress()) / channels.size();
                    }
                };
            }
        };
    }

    /**
     * A DATA result over one record channel.
     */
    static class ChannelResult extends Result {
        private final RecordChannel channel;

        ChannelResult(RecordChannel channel) {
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

    private DirectorContext newDirectorContext(final DirectorWork work) {
        final StreamExecutorService executorService = new StreamExecutorService() {
            @Override
            public StreamExecutor build(ExecutionStream stream) {
                StreamExecutor executor = StreamExecutor.newExecutor(stream, context, config);
                executors.add(executor);
                return executor;
            }
        };
        final MessageService messageService = StreamExecutor.newMessageService(context, work.getModuleId(), work.getDirectorId());
        return new DirectorContext() {
            @Override
            public String resolvePath(String path) {
                return context.resolvePath(path);
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return StreamExecutor.APPLICATION_INFO;
            }

            @Override
            public ContainerService getContainerService() {
                return containerService;
            }

            @Override
            public MessageService getMessageService() {
                return messageService;
            }

            @Override
            public TempFileService getTempFileService() {
                return new TempFileService() {
                };
            }

            @Override
            public StreamExecutorService getStreamExecutorService() {
                return executorService;
            }
        };
    }

    /**
     * Releases the components of every stream this runner started.
     */
    public void terminate() {
        for (StreamExecutor executor : executors)
            executor.terminate();
        executors.clear();
    }
}
