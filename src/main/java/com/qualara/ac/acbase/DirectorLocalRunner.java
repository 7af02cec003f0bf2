package com.qualara.ac.acbase;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionConfig;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.listeners.MessageListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.DirectorRunner;
import com.qualara.analyticframework.directorrunner.PluginProvider;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.path.Path;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs a director inside a component (or inside another director), in this process: a component
 * that wraps a whole analysis hands its init, inputs and output requests to the runner. The run
 * starts when the first output is asked for (getContainerChannel or getLastRecordChannel) and
 * happens once; its plans are executed by the program's DirectorRunner, with the execution
 * context and plugin provider of the stream executor that started the caller, so the director
 * runs exactly as the start would run it.
 * <p>
 * The record inputs become the director's input records, read one channel after the other
 * (custom channels, which carry side data, are left out); all input containers together form its
 * input container channel.
 */
public class DirectorLocalRunner {

    private static final Logger log = Logger.getLogger(DirectorLocalRunner.class);

    private final ExecutionDirector director;

    private ExecutionContext executionContext;

    private PluginProvider pluginProvider;

    private Parameters parameters;

    private TraversableBuilder<RecordChannel> inputData;

    private TraversableBuilder<ContainerChannel> inputContainers;

    private DirectorRunner runner;

    private DirectorExecutionResults results;

    public DirectorLocalRunner(ExecutionDirector director) {
        this.director = director;
    }

    /**
     * Prepares a run for a component: the context's stream executor service tells which context
     * and plugins the run uses. The parameters are the component's, which the framework has
     * already checked; they are checked against the director's supported parameters when it runs.
     */
    public void init(final ComponentContext context, Parameters parameters) {
        ExecutionContext fallback = new ExecutionContext() {
            @Override
            public String getExecutionId() {
                return context.getExecutionId();
            }

            @Override
            public String resolvePath(String path) {
                return context.resolvePath(path);
            }

            @Override
            public int getContextSeed() {
                return context.getContextSeed();
            }

            @Override
            public ContextProperties getProperties() {
                return context.getProperties();
            }

            @Override
            public ExecutionListener getExecutionListener() {
                return forwardTo(context.getMessageService());
            }
        };
        prepare(context.getStreamExecutorService(), fallback, parameters, false);
    }

    /**
     * Prepares a run for a director that runs another one. With checkParameters the parameters
     * are checked against the director's supported parameters now, so wrong parameters fail here
     * rather than when the first output is asked for.
     */
    public void init(final DirectorContext context, Parameters parameters, boolean checkParameters) {
        final RunExecutionContext local = new RunExecutionContext();
        ExecutionContext fallback = new ExecutionContext() {
            @Override
            public String getExecutionId() {
                return local.getExecutionId();
            }

            @Override
            public String resolvePath(String path) {
                return context.resolvePath(path);
            }

            @Override
            public int getContextSeed() {
                return local.getContextSeed();
            }

            @Override
            public ContextProperties getProperties() {
                return local.getProperties();
            }

            @Override
            public ExecutionListener getExecutionListener() {
                return forwardTo(context.getMessageService());
            }
        };
        prepare(context.getStreamExecutorService(), fallback, parameters, checkParameters);
    }

    private void prepare(StreamExecutorService executorService, ExecutionContext fallback, Parameters parameters,
            boolean checkParameters) {
        StreamExecutor probe = executorService == null ? null : executorService.build(new ExecutionStream());
        ExecutionContext context = fieldOf(probe, "context", ExecutionContext.class);
        ExecutionConfig config = fieldOf(probe, "config", ExecutionConfig.class);
        this.executionContext = context != null ? context : fallback;
        this.pluginProvider = (config != null ? config : new AfExecutionConfig()).getDirectorProvider();
        if (checkParameters) {
            DirectorDescriptor descriptor = director.getDescriptor();
            parameters = ExpectStructParam.validate(descriptor.getModuleId() + "/" + descriptor.getDirectorId(),
                    descriptor.getSupportedParameters(), parameters);
        }
        this.parameters = parameters;
        this.results = null;
    }

    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        this.inputData = inputData;
    }

    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        this.inputContainers = inputContainers;
    }

    /**
     * The containers the director produced, all in one channel; null when it produced none. Runs
     * the director first if it has not run yet.
     */
    public ContainerChannel getContainerChannel() {
        final List<ReadableContainer> containers = new ArrayList<ReadableContainer>();
        String name = null;
        for (Result result : run()) {
            if (result.getType() == Result.ResultType.CONTAINER && result.asContainerChannel() != null) {
                ContainerIterator it = result.asContainerChannel().getContainerIterator();
                while (it != null && it.hasNext()) {
                    containers.add(it.next());
                }
                name = result.getLocation();
            }
        }
        return name == null ? null : new ContainersResult(name, containers).asContainerChannel();
    }

    /**
     * The record channel of the director's last data result; null when it has none. Runs the
     * director first if it has not run yet.
     */
    public RecordChannel getLastRecordChannel() {
        RecordChannel last = null;
        for (Result result : run()) {
            if (result.getType() == Result.ResultType.DATA && result.asRecordChannel() != null) {
                last = result.asRecordChannel();
            }
        }
        return last;
    }

    /**
     * Runs the director once with DirectorRunner and keeps its results.
     */
    private DirectorExecutionResults run() {
        if (results != null) {
            return results;
        }
        if (executionContext == null) {
            throw new ACException("DirectorLocalRunner used before init", ACMessages.INTERNAL_ERROR);
        }
        DirectorDescriptor descriptor = director.getDescriptor();
        String moduleId = descriptor.getModuleId();
        String directorId = descriptor.getDirectorId();
        runner = new DirectorRunner(new HandOverProvider(moduleId, directorId, director, pluginProvider),
                executionContext);
        DirectorWork work = new DirectorWork(moduleId, directorId, parameters, inputRecords(), inputContainers(),
                contextPath(moduleId));
        log.debug("Running director " + moduleId + "/" + directorId + " locally");
        results = runner.run(work);
        return results;
    }

    /**
     * A folder for the run's intermediate files, as the start gives its directors.
     */
    private static Path contextPath(String moduleId) {
        try {
            File folder = Files.createTempDirectory("af-" + moduleId).toFile();
            folder.deleteOnExit();
            return new Path(folder.getAbsolutePath());
        } catch (IOException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    /**
     * The non-custom input channels read one after the other; null without any.
     */
    private RecordChannel inputRecords() {
        final List<RecordChannel> channels = new ArrayList<RecordChannel>();
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        while (it.hasNext()) {
            RecordChannel channel = it.next();
            if (channel != null) {
                channels.add(channel);
            }
        }
        if (channels.isEmpty()) {
            return null;
        }
        if (channels.size() == 1) {
            return channels.get(0);
        }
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
                        while (!current.hasNext() && part + 1 < channels.size()) {
                            current = channels.get(++part).getRecordIterator();
                        }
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
     * All input containers in one channel, named after the first input channel; null without any
     * input channel.
     */
    private ContainerChannel inputContainers() {
        final List<ContainerChannel> channels = new ArrayList<ContainerChannel>();
        if (inputContainers != null) {
            Traversable<ContainerChannel> it = inputContainers.build();
            while (it != null && it.hasNext()) {
                ContainerChannel channel = it.next();
                if (channel != null) {
                    channels.add(channel);
                }
            }
        }
        if (channels.isEmpty()) {
            return null;
        }
        if (channels.size() == 1) {
            return channels.get(0);
        }
        List<ReadableContainer> containers = new ArrayList<ReadableContainer>();
        for (ContainerChannel channel : channels) {
            ContainerIterator it = channel.getContainerIterator();
            while (it != null && it.hasNext()) {
                containers.add(it.next());
            }
        }
        return new ContainersResult(channels.get(0).getName(), containers).asContainerChannel();
    }

    /**
     * A listener that hands every message to the message service.
     */
    private static ExecutionListener forwardTo(final MessageService messageService) {
        return new MessageListener() {
            @Override
            public void onMessage(String moduleId, String entityId, Message message) {
                if (messageService != null) {
                    messageService.sendMessage(message);
                }
            }
        };
    }

    /**
     * The value of a field of the executor (searched up its class hierarchy), or null when it has
     * no such field of that type.
     */
    private static <T> T fieldOf(Object executor, String name, Class<T> type) {
        for (Class<?> c = executor == null ? null : executor.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(executor);
                return type.isInstance(value) ? type.cast(value) : null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException | RuntimeException e) {
                log.debug("Cannot read " + name + " of " + executor.getClass().getName(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * The plugins of the run: the director of the work is the instance being run (handed out
     * once), everything else comes from the caller's provider.
     */
    private static class HandOverProvider implements PluginProvider {
        private final String moduleId;
        private final String directorId;
        private ExecutionDirector director;
        private final PluginProvider plugins;

        HandOverProvider(String moduleId, String directorId, ExecutionDirector director, PluginProvider plugins) {
            this.moduleId = moduleId;
            this.directorId = directorId;
            this.director = director;
            this.plugins = plugins;
        }

        @Override
        public ExecutionDirector getDirector(String moduleId, String directorId) {
            if (director != null && this.moduleId.equals(moduleId) && this.directorId.equals(directorId)) {
                ExecutionDirector result = director;
                director = null;
                return result;
            }
            return plugins == null ? null : plugins.getDirector(moduleId, directorId);
        }

        @Override
        public AnalyticComponent getComponent(String moduleId, String componentId) {
            return plugins == null ? null : plugins.getComponent(moduleId, componentId);
        }
    }
}
