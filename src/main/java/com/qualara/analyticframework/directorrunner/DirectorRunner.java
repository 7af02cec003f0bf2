/*
 * Turns a director's request into plan runs and collects what they return. runDirector looks up
 * the director, derives its data model from a "fields" list when one is given, validates its
 * parameters and calls init. It then loops: getExecutionPlan, pointedWork picks the plan's inputs,
 * the plan executor runs the plan, and postAnalyze receives the results. executePlan dispatches on
 * the plan type: delegate, parallel, union, data-parallel, join or task-parallel. mapReduce, join
 * and runComponent build executors through runStream and read them through collectResults. Every
 * executor goes into the shared executors list until terminate.
 */
package com.qualara.analyticframework.directorrunner;

import com.qualara.ae.orchestrator.engine.AnalyticEngine;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.UnionExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Properties;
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
 * Components and executors stay alive until terminate(), so results can be read after run. The
 * start registers it as the engine (AnalyticEngine) that modules plug into.
 */
public class DirectorRunner implements AnalyticEngine {
    private static final Logger log = Logger.getLogger(DirectorRunner.class);

    private final PluginProvider pluginProvider;
    private final ExecutionContext context;
    private final AfExecutionConfig config;
    private final ContainerService containerService = new ZipContainerService();
    /**
     * Holds every executor built by runStream and by the director context's executor service, so
     * their outputs stay readable after run returns; terminate ends them all and empties the list.
     */
    private final List<StreamExecutor> executors = new ArrayList<StreamExecutor>();
    /**
     * Used only when this runner is the registered AnalyticEngine service; otherwise run skips
     * notifications entirely.
     */
    private final ExecutionNotifications notifications = new ExecutionNotifications();

    /**
     * The execution config is built from the same provider, so components inside the plans'
     * streams resolve against the same plugins as the directors.
     */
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
        // Plans go back to executePlan of this runner, so a delegate plan's nested director also
        // runs its plans in this process.
        return run(work, new Function1<DirectorWork, DirectorExecutionResults>() {
            @Override
            public DirectorExecutionResults apply(DirectorWork w) {
                return executePlan(w);
            }
        });
    }

    /**
     * Runs the work's director; planExecutor runs each plan the director returns. The engine's
     * runner (the AnalyticEngine service) publishes the run's notifications (ExecutionNotifications).
     */
    public DirectorExecutionResults run(DirectorWork work, final Function1<DirectorWork, DirectorExecutionResults> planExecutor) {
        // An identity check against the registered service: a runner that is not the registered
        // engine runs the director without started, plan or finished notifications.
        if (ServiceRegistrar.get().getServiceOrNull(AnalyticEngine.class) != this)
            return runDirector(work, planExecutor);
        // A nested run, such as a delegate plan going through run(DirectorWork), passes here again
        // and publishes its own started and finished around its plans.
        notifications.started(work);
        try {
            return runDirector(work, new Function1<DirectorWork, DirectorExecutionResults>() {
                @Override
                public DirectorExecutionResults apply(DirectorWork w) {
                    // Each plan is announced just before it runs, wrapping whatever executor the
                    // caller passed.
                    notifications.plan(w.getExecutionPlan());
                    return planExecutor.apply(w);
                }
            });
        } finally {
            // Placed in finally, so finished is published even when the director or a plan throws.
            notifications.finished();
        }
    }

    private DirectorExecutionResults runDirector(DirectorWork work, Function1<DirectorWork, DirectorExecutionResults> planExecutor) {
        // A director unknown to the provider raises AEQAF0007E, naming the module and director
        // ids.
        ExecutionDirector director = pluginProvider.getDirector(work.getModuleId(), work.getDirectorId());
        if (director == null)
            throw new ComponentException(new LocMsg(Messages.AEQAF0007E, work.getModuleId(), work.getDirectorId()));
        // The director is set on the work first, so executePlan can call its postAnalyze on each
        // part of a ParallelExecutionPlan.
        work.setDirector(director);
        Parameters given = work.getParameters();
        // Parameters describing the input fields give the data model of the input (and the director).
        if (DescribedFields.describesFields(director.getDescriptor().getSupportedParameters(), given)) {
            // The data model is built from the parameters that still hold the list; only
            // afterwards is the list removed, so validation never sees a "fields" entry the
            // director does not support.
            work.setInputDataModel(DescribedFields.dataModel(given));
            given = DescribedFields.withoutFields(given);
        }
        // The checked parameters returned here, not the given ones, are what init receives;
        // "module/director" names the director in validation messages.
        Parameters parameters = ExpectStructParam.validate(work.getModuleId() + "/" + work.getDirectorId(),
                director.getDescriptor().getSupportedParameters(), given);
        // The model comes first from the work's input data model (set from "fields" or
        // beforehand), then from the main input's channel, else an empty DataModel when there is
        // no input at all.
        if (director instanceof DataModelConsumer)
            ((DataModelConsumer) director).setDataModel(work.getInputDataModel() != null ? work.getInputDataModel()
                    : work.getInputData() == null ? new DataModel() : work.getInputData().getDataModel());
        // Containers are handed over only when the work has some; a consumer director gets no call
        // otherwise.
        if (director instanceof ContainerConsumerDirector && work.getInputContainers() != null)
            ((ContainerConsumerDirector) director).setContainers(work.getInputContainers());
        // init comes after setDataModel and setContainers, so the director already has both while
        // it initialises.
        director.init(parameters, newDirectorContext(work));

        DirectorExecutionResults results;
        // Only counted for the log line below.
        int iteration = 0;
        // What postAnalyze passed on after each plan, which later plans may read (IterationSource).
        List<DirectorExecutionResults> outputs = new ArrayList<DirectorExecutionResults>();
        // The body runs at least once; a non-iterative director gets exactly one plan, and an
        // iterative one is asked finished only after postAnalyze, so it always sees at least one
        // round of results.
        while (true) {
            ExecutionPlan plan = director.getExecutionPlan();
            work.setExecutionPlan(plan);
            log.info("Director " + work.getModuleId() + "/" + work.getDirectorId() + " iteration " + iteration
                    + " runs " + (plan == null ? "no plan" : plan.getClass().getName()));
            // A null plan runs nothing: postAnalyze receives empty results and the loop goes on as
            // usual.
            DirectorExecutionResults planResults = plan == null ? new DirectorExecutionResults()
                    : planExecutor.apply(pointedWork(work, plan, outputs));
            // Only the value of the last postAnalyze is returned; earlier ones remain reachable by
            // later plans through outputs.
            results = director.postAnalyze(planResults);
            // The index in outputs is the iteration number, which is how IterationSource k finds
            // the data of plan k.
            outputs.add(results);
            iteration++;
            if (!(director instanceof IterativeExecutionDirector) || ((IterativeExecutionDirector) director).finished())
                break;
        }
        // A null from the last postAnalyze becomes empty results, so callers always get a result
        // object.
        if (results == null)
            results = new DirectorExecutionResults();
        // For a producer director, its containers are read in full here and appended as one
        // ContainersResult after the director's own results, named like the channel.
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
     * The work of a plan that names the inputs it reads (IterationDataPointer), in the order of its
     * sources: an IterationSource k is the data the director passed on after its plan k (plans
     * counted from 0), in channels named "director.input.k"; an ExternalSource the input data stream
     * of that name (the input so named, or so named before its extension, else the main input), in a
     * channel of that name. A plan that names none, or whose sources hold no data, runs on the work's
     * inputs.
     */
    private static DirectorWork pointedWork(DirectorWork work, ExecutionPlan plan, List<DirectorExecutionResults> outputs) {
        // sources stays null both for plans that name no inputs and for pointer plans that return
        // null; both cases lead to the work being returned unchanged.
        IterationDataPointer.Source[] sources = plan instanceof IterationDataPointer
                ? ((IterationDataPointer) plan).readDataFromInputs() : null;
        List<RecordChannel> inputs = new ArrayList<RecordChannel>();
        for (IterationDataPointer.Source source : sources == null ? new IterationDataPointer.Source[0] : sources) {
            if (source instanceof IterationDataPointer.IterationSource) {
                int k = ((IterationDataPointer.IterationSource) source).get();
                // An index outside 0..size-1 points at an iteration that has not happened yet, and
                // such a source adds nothing.
                DirectorExecutionResults output = k >= 0 && k < outputs.size() ? outputs.get(k) : null;
                for (Result r : output == null ? Collections.<Result>emptyList() : output)
                    if (r.getType() == Result.ResultType.DATA)
                        inputs.add(named("director.input." + k, r.asRecordChannel()));
            } else if (source instanceof IterationDataPointer.ExternalSource) {
                String name = ((IterationDataPointer.ExternalSource) source).get();
                // The main input is the fallback when no input channel matches the name.
                RecordChannel stream = work.getInputData();
                // The last matching channel wins. A channel matches on its full name or on its
                // name with the last dot-suffix removed: "sales.csv" becomes "sales" and "a.b.c"
                // becomes "a.b".
                for (RecordChannel c : work.getInputDataChannels())
                    if (name != null && (name.equals(c.getName()) || c.getName() != null
                            && name.equals(c.getName().replaceFirst("\\.[^.]*$", ""))))
                        stream = c;
                // Nothing is added only when there is neither a match nor a main input; a null or
                // empty name keeps the stream under its own name.
                if (stream != null)
                    inputs.add(name == null || name.isEmpty() ? stream : named(name, stream));
            }
        }
        // When no source yields data, the plan runs on the original work with all its inputs.
        if (inputs.isEmpty())
            return work;
        // The first picked input becomes the main input and the rest follow in source order;
        // parameters, containers and context path carry over unchanged.
        DirectorWork pointed = new DirectorWork(work.getModuleId(), work.getDirectorId(), work.getParameters(),
                inputs.get(0), work.getInputContainers(), work.getContextPath());
        for (RecordChannel more : inputs.subList(1, inputs.size()))
            pointed.addInputData(more);
        // Director and plan are copied, so executePlan finds the plan and can reach the director's
        // postAnalyze for parallel parts.
        pointed.setDirector(work.getDirector());
        pointed.setExecutionPlan(plan);
        return pointed;
    }

    /**
     * The channel under another name.
     */
    private static RecordChannel named(final String name, final RecordChannel channel) {
        // Only the name changes; each getRecordIterator is delegated afresh, so whether the
        // channel can be read twice depends on the wrapped one.
        return new RecordChannel() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public DataModel getDataModel() {
                return channel.getDataModel();
            }

            @Override
            public RecordIterator getRecordIterator() {
                return channel.getRecordIterator();
            }
        };
    }

    /**
     * Runs one component on its own over the input records and containers: its parameters are
     * checked against its supported parameters and its outputs become the results.
     */
    public DirectorExecutionResults runComponent(String moduleId, String componentId, Parameters parameters,
            RecordChannel inputData, final ContainerChannel inputContainers) {
        // A null input turns into an empty list, and the component then runs with no record input.
        return runComponent(moduleId, componentId, parameters,
                inputData == null ? Collections.<RecordChannel>emptyList() : Collections.singletonList(inputData),
                inputContainers);
    }

    /**
     * As runComponent above, with several input record channels, all of which the component reads.
     */
    public DirectorExecutionResults runComponent(String moduleId, String componentId, Parameters parameters,
            List<RecordChannel> inputData, final ContainerChannel inputContainers) {
        // An unknown component raises AEQAF0006E, naming the module and component ids.
        AnalyticComponent component = pluginProvider.getComponent(moduleId, componentId);
        if (component == null)
            throw new ComponentException(new LocMsg(Messages.AEQAF0006E, moduleId, componentId));
        Parameters checked = ExpectStructParam.validate(moduleId + "/" + componentId,
                component.getDescriptor().getSupportedParameters(), parameters);
        // A one-component stream under id "0", with its data and container connections going to
        // the application, so the component's outputs are the executor's outputs.
        ExecutionStream stream = new ExecutionStream(new Components(new StreamComponent("0", moduleId, componentId, checked)),
                new DataConnections().connect("0", DataConnections.APPLICATION),
                new ContainerConnections().connect("0", DataConnections.APPLICATION));
        // The input containers become the application input containers of component "0".
        if (inputContainers != null)
            stream = new ExecutionStream.Builder(stream).setApplicationInputContainers(
                    new IdMapping<ContainerChannel>().mapId("0", inputContainers)).build();
        Map<String, List<RecordChannel>> inputs = new LinkedHashMap<String, List<RecordChannel>>();
        // All input channels go to component "0" as extra inputs, with no main input; the list is
        // copied before it is handed on.
        inputs.put("0", new ArrayList<RecordChannel>(inputData));
        return collectResults(runStream(stream, null, inputs));
    }

    /**
     * The in-process plan executor.
     */
    public DirectorExecutionResults executePlan(DirectorWork work) {
        ExecutionPlan plan = work.getExecutionPlan();
        // Properties are set before the plan is inspected further, so a JobAware plan can use them
        // in the getters called below.
        if (plan instanceof JobAware)
            ((JobAware) plan).setProperties(jobProperties());
        if (plan instanceof DelegateExecutionPlan) {
            DelegateExecutionPlan delegate = (DelegateExecutionPlan) plan;
            // The delegate runs as a full director run of its own (field description, validation,
            // iterations) on this work's main input, the delegate's own containers and this work's
            // further inputs.
            DirectorWork delegateWork = new DirectorWork(delegate.getModuleId(), delegate.getDirectorId(),
                    delegate.getParameters(), work.getInputData(), delegate.getInputContainers(), work.getContextPath());
            addMoreInputs(work, delegateWork);
            return run(delegateWork);
        }
        if (plan instanceof ParallelExecutionPlan) {
            List<Result> results = new ArrayList<Result>();
            // Each part gets a copy of the work with the same director and inputs and is executed
            // recursively, so a part may be any plan type, including another parallel plan.
            for (ExecutionPlan part : ((ParallelExecutionPlan) plan).getPlans()) {
                DirectorWork partWork = new DirectorWork(work.getModuleId(), work.getDirectorId(), work.getParameters(),
                        work.getInputData(), work.getInputContainers(), work.getContextPath());
                partWork.setDirector(work.getDirector());
                addMoreInputs(work, partWork);
                partWork.setExecutionPlan(part);
                DirectorExecutionResults partResults = executePlan(partWork);
                // The director sees the results of each part as it ends, then those of all parts.
                if (work.getDirector() != null)
                    work.getDirector().postAnalyze(partResults);
                // The parts' results are concatenated in part order; runDirector then passes the
                // whole list to postAnalyze once more.
                for (Result r : partResults)
                    results.add(r);
            }
            return new DirectorExecutionResults(results);
        }
        // No stream runs: the only result is a UnionRecordChannel over all the work's input
        // channels.
        if (plan instanceof UnionExecutionPlan)
            return new DirectorExecutionResults(Collections.<Result>singletonList(
                    new ChannelResult(new UnionRecordChannel((UnionExecutionPlan) plan, work.getInputDataChannels()))));
        if (plan instanceof DataParallelPlan) {
            DataParallelPlan dp = (DataParallelPlan) plan;
            // The task count comes from the plan's mapper hint, else the af.map.tasks setting, and
            // is at least 1.
            int tasks = DemuxedInput.mapTasks(plan instanceof JobDimension ? ((JobDimension) plan).getNumMappersHint() : null);
            // A plan that names several inputs reads them all in one map task.
            List<RecordChannel> inputs = work.getInputDataChannels();
            // Several channels appear only when pointedWork picked more than one source. With two
            // sources, one map task reads the first as main input and the second as a further
            // input, and nothing is split.
            boolean several = plan instanceof IterationDataPointer && inputs.size() > 1;
            return mapReduce(plan, dp.getMapStream(), dp.getReduceStream(), work.getInputData(), several ? 1 : tasks,
                    !several, several ? inputs.subList(1, inputs.size()) : Collections.<RecordChannel>emptyList());
        }
        if (plan instanceof JoinExecutionPlan)
            return join((JoinExecutionPlan) plan, work.getInputDataChannels());
        if (plan instanceof TaskParallelPlan) {
            TaskParallelPlan tp = (TaskParallelPlan) plan;
            // Without a hint a task-parallel plan uses one task; a hint of 0 or less still gives
            // 1, and mapReduce may replace the count with the number of instructions.
            int tasks = 1;
            if (plan instanceof JobDimension && ((JobDimension) plan).getNumMappersHint() != null)
                tasks = Math.max(1, ((JobDimension) plan).getNumMappersHint());
            // Mappers that share the data source each read the whole input with their instruction.
            RecordChannel shared = plan instanceof MappersShareDataSource ? work.getInputData() : null;
            // splitInput is false, so each task reads the whole shared input; plans that do not
            // share a data source give their map tasks no main input.
            return mapReduce(plan, tp.getMapStream(), tp.getReduceStream(), shared, tasks, false,
                    Collections.<RecordChannel>emptyList());
        }
        throw new ComponentException(new LocMsg(Messages.AEQAF0100E, plan.getClass().getName()));
    }

    /**
     * Runs a join plan: its map stream over the inputs hands out the branches (without one, the
     * inputs are the branches), a JoinRecordChannel joins them and the reduce stream, when there is
     * one, reads the joined records.
     */
    private DirectorExecutionResults join(JoinExecutionPlan plan, List<RecordChannel> inputs) {
        List<Result> results = new ArrayList<Result>();
        List<RecordChannel> branches = inputs;
        // The map stream's start node receives every input. Its DATA results named like a declared
        // branch become branches in output order, and all other results are passed straight
        // through.
        if (plan.getMapStream() != null) {
            branches = new ArrayList<RecordChannel>();
            for (Result r : collectResults(runStream(plan.getMapStream(), null,
                    Collections.singletonMap(startNode(plan.getMapStream()), inputs))))
                if (r.getType() == Result.ResultType.DATA && plan.getBranches().contains(r.getLocation()))
                    branches.add(r.asRecordChannel());
                else
                    results.add(r);
        }
        // Without a map stream the work's input channels are the branches, in their given order.
        RecordChannel joined = new JoinRecordChannel(plan, branches);
        // Without a reduce stream the joined channel itself is the result, after any map results.
        if (plan.getReduceStream() == null)
            results.add(new ChannelResult(joined));
        else
            for (Result r : collectResults(runStream(plan.getReduceStream(), joined, null)))
                results.add(complete(r));
        return new DirectorExecutionResults(results);
    }

    /**
     * The inputs after the first (further branches) go along to a plan's own work.
     */
    private static void addMoreInputs(DirectorWork from, DirectorWork to) {
        // Starts at index 1 because index 0 is the main input, which the target work already
        // received in its constructor.
        List<RecordChannel> inputs = from.getInputDataChannels();
        for (int i = 1; i < inputs.size(); i++)
            to.addInputData(inputs.get(i));
    }

    /**
     * Settings a JobAware plan receives: how many map and reduce tasks may run at once here.
     */
    private Properties jobProperties() {
        Properties props = new Properties();
        // The same processor count serves as the limit for both map and reduce tasks.
        String cores = String.valueOf(Runtime.getRuntime().availableProcessors());
        props.setProperty("max.map.parallel.tasks", cores);
        props.setProperty("max.reduce.parallel.tasks", cores);
        return props;
    }

    /**
     * Runs the map stream as tasks (over the input data: one task, or several each reading its share
     * of the input through a demux strategy; for task-parallel plans one per instruction / mapper
     * hint, each reading all of it), then, when there is a reduce stream, sorts and partitions the map
     * output and runs the reduce stream over each partition. Each map task also reads the further
     * inputs whole.
     */
    private DirectorExecutionResults mapReduce(ExecutionPlan plan, ExecutionStream mapStream, ExecutionStream reduceStream,
            RecordChannel input, int tasks, boolean splitInput, List<RecordChannel> more) {
        // One map per map task, from component stream id to the extra channels that component
        // reads.
        List<Map<String, List<RecordChannel>>> taskInputs = new ArrayList<Map<String, List<RecordChannel>>>();
        List<byte[]> instructions = new ArrayList<byte[]>();
        String instructionName = null;
        // Instructions are read fully into byte arrays up front. Their number replaces the task
        // count, hint included; an empty collection still gives one task, which then gets no
        // instruction channel.
        if (plan instanceof MappersShareDataSource) {
            Tuple2<String, Collection<InputStream>> ins = ((MappersShareDataSource) plan).getMapperInstructions();
            if (ins != null && ins._2() != null) {
                instructionName = ins._1();
                for (InputStream in : ins._2())
                    instructions.add(bytes(in));
                tasks = Math.max(1, instructions.size());
            }
        }
        byte[] mapShared = null;
        String mapSharedName = null;
        String mapTarget = null;
        // The shared bytes are read once and every task gets a channel over the same array.
        if (plan instanceof MapperSharedData) {
            Tuple2<String, InputStream> shared = ((MapperSharedData) plan).getMapperSharedData();
            if (shared != null && shared._2() != null) {
                mapSharedName = shared._1();
                mapShared = bytes(shared._2());
            }
            // The target is resolved even when there are no shared bytes; a missing or unmatched
            // component falls back to the start node just below.
            mapTarget = streamId(mapStream, ((MapperSharedData) plan).getMapperTargetComponent());
        }
        if (mapTarget == null)
            mapTarget = startNode(mapStream);
        // Several map tasks over input data each read their share of it.
        List<RecordChannel> taskData = splitInput && input != null && tasks > 1 ? DemuxedInput.split(input, tasks)
                : Collections.<RecordChannel>emptyList();
        for (int t = 0; t < tasks; t++) {
            Map<String, List<RecordChannel>> extra = new LinkedHashMap<String, List<RecordChannel>>();
            // The start node always gets the further inputs. When the target is the start node,
            // the shared and instruction channels are appended to that same list after them.
            extra.put(startNode(mapStream), new ArrayList<RecordChannel>(more));
            List<RecordChannel> channels = new ArrayList<RecordChannel>();
            if (mapShared != null)
                channels.add(sharedDataChannel(mapSharedName, mapShared));
            // Task t gets instruction t only; since the count equals the number of instructions,
            // each instruction reaches exactly one task.
            if (instructionName != null && t < instructions.size())
                channels.add(sharedDataChannel(instructionName, instructions.get(t)));
            extra.computeIfAbsent(mapTarget, k -> new ArrayList<RecordChannel>()).addAll(channels);
            taskInputs.add(extra);
        }

        List<Result> mapResults = new ArrayList<Result>();
        for (int t = 0; t < taskInputs.size(); t++)
            for (Result r : collectResults(runStream(mapStream, taskData.isEmpty() ? input : taskData.get(t), taskInputs.get(t))))
                mapResults.add(r);
        if (reduceStream == null)
            return new DirectorExecutionResults(mergeSameNamed(mapResults));

        // Map output: data channels feed the reducers, custom channels and containers are results.
        // A map stream whose only data output is custom channels (mappers that send serialized
        // partial results, e.g. "mapResultsChannel") feeds those to the reducers instead.
        List<Result> results = new ArrayList<Result>();
        List<RecordChannel> mapData = new ArrayList<RecordChannel>();
        // Example: map results [data "out", custom "mapResultsChannel"] set plainData, so only
        // "out" feeds the reducers and the custom channel becomes a result; with only custom
        // channels, those feed the reducers.
        boolean plainData = false;
        for (Result r : mapResults)
            plainData |= r.getType() == Result.ResultType.DATA && !(r.asRecordChannel() instanceof CustomRecordChannel);
        for (Result r : mapResults) {
            if (r.getType() == Result.ResultType.DATA && (!plainData || !(r.asRecordChannel() instanceof CustomRecordChannel)))
                mapData.add(r.asRecordChannel());
            else
                results.add(r);
        }
        // All gathered records are later handed to the reducers under the first data channel's
        // model; with no data channels an empty model is used.
        DataModel mapModel = mapData.isEmpty() ? new DataModel() : mapData.get(0).getDataModel();
        List<Record> records = new ArrayList<Record>();
        boolean keyed = true;
        // Every map record is pulled into memory here and copied, so later reads of the producer
        // cannot change what was gathered; null records are dropped.
        for (RecordChannel channel : mapData) {
            RecordIterator it = channel.getRecordIterator();
            while (it.hasNext()) {
                Record r = it.next();
                if (r != null) {
                    // keyed stays true only if every record is a KeyedRecord; with no records it
                    // stays true, but the keyed sort below is skipped.
                    keyed &= r instanceof KeyedRecord;
                    records.add(copy(r));
                }
            }
        }
        List<Tuple2<Integer, SortSpec.Direction>> groupKey = new ArrayList<Tuple2<Integer, SortSpec.Direction>>();
        // Group fields come first and secondary fields after them. Collections.sort is stable, so
        // records equal on every sort field keep their map output order. A field name absent from
        // the model throws AEQAF0101E.
        if (plan instanceof SortSpec) {
            groupKey = fieldIndexes(mapModel, ((SortSpec) plan).getSortingFields());
            List<Tuple2<Integer, SortSpec.Direction>> order = new ArrayList<Tuple2<Integer, SortSpec.Direction>>(groupKey);
            order.addAll(fieldIndexes(mapModel, ((SortSpec) plan).getSecondarySortingFields()));
            Collections.sort(records, comparator(order));
        } else if (keyed && !records.isEmpty()) {
            // Keyed map output reaches the reducers grouped by key.
            Collections.sort(records, new Comparator<Record>() {
                @Override
                public int compare(Record a, Record b) {
                    return String.valueOf(((KeyedRecord) a).getKey()).compareTo(String.valueOf(((KeyedRecord) b).getKey()));
                }
            });
        }
        // The reducer count comes from the hint and is at least 1; without a hint everything goes
        // to one reducer.
        int reducers = 1;
        if (plan instanceof JobDimension && ((JobDimension) plan).getNumReducersHint() != null)
            reducers = Math.max(1, ((JobDimension) plan).getNumReducersHint());
        List<List<Record>> partitions = new ArrayList<List<Record>>();
        for (int i = 0; i < reducers; i++)
            partitions.add(new ArrayList<Record>());
        // Records are appended in sorted order, so each partition keeps the sort. Records with
        // equal group fields always hash to one partition, so no group is split across reducers.
        for (Record r : records)
            partitions.get(reducers == 1 ? 0 : partition(r, groupKey, reducers)).add(r);

        Map<String, List<RecordChannel>> reduceExtra = new LinkedHashMap<String, List<RecordChannel>>();
        // The bytes are read once, and the one-element list is shared by every reduce run; each
        // run gets a fresh iterator from listChannel.
        if (plan instanceof ReducerSharedData) {
            Tuple2<String, InputStream> shared = ((ReducerSharedData) plan).getReducerSharedData();
            String target = streamId(reduceStream, ((ReducerSharedData) plan).getReducerTargetComponent());
            if (shared != null && shared._2() != null)
                reduceExtra.put(target == null ? startNode(reduceStream) : target,
                        Collections.singletonList(sharedDataChannel(shared._1(), bytes(shared._2()))));
        }
        List<Result> reduced = new ArrayList<Result>();
        for (List<Record> partition : partitions) {
            // Empty partitions are skipped only when there are several reducers; a single reducer
            // runs even when the map produced no records.
            if (partition.isEmpty() && reducers > 1)
                continue;
            // The reduce input takes the name of the first map data channel, or "map" when there
            // is none.
            RecordChannel channel = listChannel(mapData.isEmpty() ? "map" : mapData.get(0).getName(), mapModel, partition);
            for (Result r : collectResults(runStream(reduceStream, channel, reduceExtra)))
                reduced.add(complete(r));
        }
        // Reduce results, merged by name, follow the map-side results that did not feed the
        // reducers.
        results.addAll(mergeSameNamed(reduced));
        return new DirectorExecutionResults(results);
    }

    /**
     * A reducer's plain data result, read to its end as a job's reducer output is written out
     * before the director sees it: what the reducer computes while writing (e.g. summaries in
     * its custom channels) is then complete. Other results are returned as they are.
     */
    private static Result complete(Result r) {
        // Custom channels and non-data results are returned untouched, so the caller can still
        // read them once the plain data has been drained.
        if (r.getType() != Result.ResultType.DATA || r.asRecordChannel() instanceof CustomRecordChannel)
            return r;
        RecordChannel channel = r.asRecordChannel();
        List<Record> records = new ArrayList<Record>();
        RecordIterator it = channel.getRecordIterator();
        while (it.hasNext()) {
            Record record = it.next();
            if (record != null)
                records.add(copy(record));
        }
        // The returned channel reads the copied list, so it can be read any number of times.
        return new ChannelResult(listChannel(channel.getName(), channel.getDataModel(), records));
    }

    /**
     * Data results of the same name (one per task) become one result reading them in turn.
     */
    private static List<Result> mergeSameNamed(List<Result> results) {
        // A null placeholder keeps the position of each name's first data result: [A from task 0,
        // container C, A from task 1] becomes [merged A, C].
        Map<String, List<RecordChannel>> data = new LinkedHashMap<String, List<RecordChannel>>();
        List<Result> merged = new ArrayList<Result>();
        for (Result r : results) {
            if (r.getType() == Result.ResultType.DATA) {
                List<RecordChannel> same = data.get(r.getLocation());
                if (same == null) {
                    data.put(r.getLocation(), same = new ArrayList<RecordChannel>());
                    merged.add(null);
                }
                same.add(r.asRecordChannel());
            } else {
                merged.add(r);
            }
        }
        java.util.Iterator<List<RecordChannel>> it = data.values().iterator();
        for (int i = 0; i < merged.size(); i++) {
            if (merged.get(i) == null) {
                List<RecordChannel> same = it.next();
                // A name with a single channel keeps that channel; several are concatenated in
                // task order.
                merged.set(i, new ChannelResult(same.size() == 1 ? same.get(0) : concat(same)));
            }
        }
        return merged;
    }

    /**
     * The channel of shared data or an instruction: one record whose single opaque field holds
     * the bytes.
     */
    public static RecordChannel sharedDataChannel(String name, byte[] data) {
        // One field named like the channel, typeless, of unknown storage and input role.
        DataModel model = new DataModel.Builder().setFields(new com.qualara.datamodel.Fields.Builder()
                .addField(new com.qualara.datamodel.Field(name, com.qualara.datamodel.Measure.TYPELESS,
                        com.qualara.datamodel.Storage.UNKNOWN, com.qualara.datamodel.Role.INPUT)).build()).build();
        // ByteBuffer.wrap shares the given array rather than copying it.
        final OpaqueVal value = new OpaqueVal(ByteBuffer.wrap(data));
        // Copying gives a plain record over the one value, and listChannel lets every reader start
        // from the beginning.
        return listChannel(name, model, Collections.singletonList(copy(new Record() {
            @Override
            public DataVal getField(int index) {
                return value;
            }

            @Override
            public int getNumFields() {
                return 1;
            }
        })));
    }

    /**
     * Reads the stream to its end; an IOException becomes an unchecked IllegalStateException with
     * the cause kept.
     */
    private static byte[] bytes(InputStream in) {
        try {
            return IOUtils.toRawBytes(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read shared data", e);
        }
    }

    /**
     * The stream id of the component named by module and component id, or null.
     */
    public static String streamId(ExecutionStream stream, ComponentId target) {
        // Null for a missing target, stream or component list. When the same module and component
        // appear twice, the first in iteration order wins.
        if (target == null || stream == null || stream.getComponents() == null)
            return null;
        for (StreamComponent c : stream.getComponents())
            if (target.getModuleId().equals(c.getModuleId()) && target.getComponentId().equals(c.getComponentId()))
                return c.getId();
        return null;
    }

    /**
     * The component that reads the stream's input: its first start node, or its first component
     * when it has no data connections.
     */
    public static String startNode(ExecutionStream stream) {
        if (stream == null)
            return null;
        // Among several start nodes the first in the connections' iteration order is taken.
        if (stream.getDataConnections() != null && !stream.getDataConnections().getStartNodes().isEmpty())
            return stream.getDataConnections().getStartNodes().iterator().next();
        if (stream.getComponents() != null && stream.getComponents().iterator().hasNext())
            return stream.getComponents().iterator().next().getId();
        return null;
    }

    /**
     * Builds an executor for the stream with the input records mapped to its start node and the
     * extra channels mapped to the ids they are keyed by.
     */
    public StreamExecutor runStream(ExecutionStream stream, RecordChannel input, Map<String, List<RecordChannel>> extra) {
        // The main input comes first under the start node, then extra channels for the same id are
        // appended; extra entries with a null key or an empty list are skipped.
        Map<String, List<RecordChannel>> add = new LinkedHashMap<String, List<RecordChannel>>();
        String start = startNode(stream);
        if (input != null && start != null)
            add.put(start, new ArrayList<RecordChannel>(Collections.singletonList(input)));
        if (extra != null) {
            for (Map.Entry<String, List<RecordChannel>> e : extra.entrySet()) {
                if (e.getKey() == null || e.getValue().isEmpty())
                    continue;
                if (!add.containsKey(e.getKey()))
                    add.put(e.getKey(), new ArrayList<RecordChannel>());
                add.get(e.getKey()).addAll(e.getValue());
            }
        }
        ExecutionStream run = stream;
        if (!add.isEmpty()) {
            // The stream's own application input data is kept. For an id that already has input,
            // the new channels are composed in front of the existing ones.
            IdMapping<TraversableBuilder<RecordChannel>> data = new IdMapping<TraversableBuilder<RecordChannel>>(
                    stream.getApplicationInputData());
            for (Map.Entry<String, List<RecordChannel>> e : add.entrySet()) {
                TraversableBuilder<RecordChannel> in = AFUtils.toTraversableBuilder(e.getValue());
                TraversableBuilder<RecordChannel> existing = data.getItem(e.getKey());
                if (existing != null)
                    in = TraversableOperations.composeTraversableBuilders(Arrays.asList(in, existing));
                data.mapId(e.getKey(), in);
            }
            // Runs a stream built from the given one with the combined input; when nothing is
            // added, the given stream runs as it is.
            run = new ExecutionStream.Builder(stream).setApplicationInputData(data).build();
        }
        // The executor is registered before being returned, so terminate releases it even if its
        // outputs are never read.
        StreamExecutor executor = StreamExecutor.newExecutor(run, context, config);
        executors.add(executor);
        return executor;
    }

    /**
     * The outputs of the executor as results: each record channel a DATA result, each container
     * channel a CONTAINER result; empty channels are computed. When the stream hands out containers,
     * its records are read to their end first (complete), so that what a component writes into its
     * containers while its records are read (e.g. TSDP's series quality) is there when they are taken.
     */
    public DirectorExecutionResults collectResults(StreamExecutor executor) {
        IdMapping<ComponentOutput> outputs = executor.getOutputs();
        // If any output id has a container channel, data channels of every id are completed, not
        // just those of that id.
        boolean containerOut = false;
        for (String id : outputs.getIdsSet())
            containerOut |= outputs.getItem(id).getContainerChannel() != null;
        Map<String, List<Result>> data = new LinkedHashMap<String, List<Result>>();
        // Records are all taken in this first pass, before the second pass reads any containers;
        // that order is what lets containers filled during reading be complete.
        for (String id : outputs.getIdsSet()) {
            data.put(id, new ArrayList<Result>());
            Traversable<? extends RecordChannel> channels = outputs.getItem(id).getRecordChannels();
            while (channels != null && channels.hasNext()) {
                RecordChannel channel = channels.next();
                if (channel != null)
                    data.get(id).add(containerOut ? complete(new ChannelResult(channel)) : new ChannelResult(channel));
            }
        }
        List<Result> results = new ArrayList<Result>();
        for (String id : outputs.getIdsSet()) {
            ComponentOutput out = outputs.getItem(id);
            results.addAll(data.get(id));
            if (out.getContainerChannel() != null) {
                List<ReadableContainer> containers = readContainers(out.getContainerChannel());
                if (!containers.isEmpty())
                    results.add(new ContainersResult(out.getContainerChannel().getName(), containers));
            }
            // The empty channel is computed only after that id's data and containers have been
            // taken.
            if (out.getEmptyChannel() != null)
                out.getEmptyChannel().compute();
        }
        return new DirectorExecutionResults(results);
    }

    private static List<ReadableContainer> readContainers(ContainerChannel channel) {
        List<ReadableContainer> containers = new ArrayList<ReadableContainer>();
        ContainerIterator it = channel.getContainerIterator();
        // A null iterator yields an empty list, and null containers are dropped.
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
            // Field names are resolved against the map output's model; an unknown name throws
            // AEQAF0101E naming it.
            Integer pos = model.getFields().getFieldPos(f._1());
            if (pos == null)
                throw new ComponentException(new LocMsg(Messages.AEQAF0101E, f._1()));
            result.add(new Tuple2<Integer, SortSpec.Direction>(pos, f._2()));
        }
        return result;
    }

    /**
     * The first field that differs decides. Example: order [(2, ASC), (0, DESC)] with equal field
     * 2 and field 0 values 1 and 3 compares 1 to 3 as -1, negated to 1 by DESC, so the second
     * record sorts first.
     */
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
        // A Java null and a DataVal marked null count alike: both sort before any value in
        // ascending order, and two nulls are equal.
        boolean aNull = a == null || a.isNull(), bNull = b == null || b.isNull();
        if (aNull || bNull)
            return aNull == bNull ? 0 : (aNull ? -1 : 1);
        return Integer.signum(a.compareTo(b));
    }

    private static int partition(Record r, List<Tuple2<Integer, SortSpec.Direction>> key, int partitions) {
        // Keyed records with no group fields go by the hash of the key's string; clearing the sign
        // bit keeps the index within 0..partitions-1, so a hash of -7 gives 2147483641 and
        // partition 1 of 3.
        if (key.isEmpty() && r instanceof KeyedRecord)
            return (String.valueOf(((KeyedRecord) r).getKey()).hashCode() & Integer.MAX_VALUE) % partitions;
        // Only group fields feed the hash, and the sort direction is ignored. Without group fields
        // on unkeyed records h stays 17, so with 4 reducers every record lands in partition 1 and
        // the other partitions are skipped as empty.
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
    public static Record copy(Record r) {
        // The field values are taken at copy time; the DataVal objects themselves are referenced,
        // not duplicated.
        final DataVal[] values = new DataVal[r.getNumFields()];
        for (int i = 0; i < values.length; i++)
            values[i] = r.getField(i);
        // A keyed record keeps its key and has its inner record copied in turn.
        if (r instanceof KeyedRecord)
            return new KeyedRecord(((KeyedRecord) r).getKey(), copy(((KeyedRecord) r).getRecord()));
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

    /**
     * The list is not copied. Each getRecordIterator starts again at index 0, and an empty list
     * reports progress 1.
     */
    public static RecordChannel listChannel(final String name, final DataModel model, final List<Record> records) {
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

    /**
     * Name and model come from the first channel, so the list must not be empty; mergeSameNamed
     * always gives at least one.
     */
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
                        // Empty channels are skipped until one has records or the last channel is
                        // reached.
                        while (!current.hasNext() && part + 1 < channels.size())
                            current = channels.get(++part).getRecordIterator();
                        return current.hasNext();
                    }

                    @Override
                    public Record next() {
                        // Past the end, next returns null rather than throwing.
                        return hasNext() ? current.next() : null;
                    }

                    @Override
                    public float getProgress() {
                        // Example: two channels, halfway through the second, gives (1 + 0.5) / 2 =
                        // 0.75.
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
        /**
         * The result's location is the channel name, which is what mergeSameNamed and the join
         * branches match on.
         */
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

    /**
     * Executors the director builds itself go into the same list as the runner's own, so terminate
     * releases them too; the message service is bound to this director's module and id.
     */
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
                // A new instance on every call; an anonymous class with no members compiles only
                // if the interface has no abstract methods.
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
        // Clearing the list after terminating lets the runner start new runs without ending the
        // same executors twice.
        for (StreamExecutor executor : executors)
            executor.terminate();
        executors.clear();
    }
}
