/*
 * Builds and runs one execution stream for its callers. newExecutor constructs the executor and
 * calls start, which repeatedly picks a component whose sources have all started and hands it to
 * startComponent; that method fills the shared components map and wires inputs through
 * recordChannelsOf and containerChannelOf. Once every component has started, start fills outputs,
 * which getOutputs returns. Record channels of components marked cacheOutput are read once into
 * cachedOutputs and replayed to every later consumer. cancel and terminate walk the started
 * components in start order.
 */
package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.zip.ZipContainerService;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.listeners.MessageListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.EmptyChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.api.temp.TempFileService;
import com.qualara.analyticframework.cache.CacheManager;
import com.qualara.analyticframework.commons.TraversableOperations;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.EmptyProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Runs one execution stream in this process. Building the executor instantiates the stream's
 * components through the config's provider and wires them in dependency order: each component is
 * initialised, then given the record channels and then the containers of the components connected to it
 * (and the application's inputs mapped to its id). A stream without data (container) connections
 * sends every component's records (containers) to the application. Records are pulled lazily: nothing is read
 * until a consumer iterates an output channel. terminate() releases the components.
 */
public class StreamExecutor {
    private static final Logger log = Logger.getLogger(StreamExecutor.class);

    private final ExecutionStream stream;
    private final ExecutionContext context;
    private final ExecutionConfig config;
    /**
     * One container service shared by the contexts of all components of this executor.
     */
    private final ContainerService containerService = new ZipContainerService();
    private final CacheManager cacheManager = new CacheManager();
    /**
     * Per component id, the cached channels of a cacheOutput component, filled on the first
     * request so later requests replay them instead of asking the producer again.
     */
    private final Map<String, List<RecordChannel>> cachedOutputs = new LinkedHashMap<String, List<RecordChannel>>();
    /**
     * Keyed by stream id in start order; its keys are the set of started components that start and
     * startComponent check against, and cancel and terminate visit it in this order.
     */
    private final Map<String, AnalyticComponent> components = new LinkedHashMap<String, AnalyticComponent>();
    /**
     * Null until start has finished.
     */
    private IdMapping<ComponentOutput> outputs;

    /**
     * Does no work itself, so a subclass or caller must still run start; newExecutor does this.
     */
    protected StreamExecutor(ExecutionStream stream, ExecutionContext context, ExecutionConfig config) {
        this.stream = stream;
        this.context = context;
        this.config = config;
    }

    /**
     * If start fails, the components that had already started are released before the exception is
     * rethrown, so the caller gets no half-built executor.
     */
    public static StreamExecutor newExecutor(ExecutionStream stream, ExecutionContext context, ExecutionConfig config) {
        StreamExecutor executor = new StreamExecutor(stream, context, config);
        try {
            executor.start();
        } catch (RuntimeException e) {
            executor.terminate();
            throw e;
        }
        return executor;
    }

    /**
     * An executor service that builds executors with the same context and config.
     */
    public static StreamExecutorService newService(final ExecutionContext context, final ExecutionConfig config) {
        // Each build makes a fresh executor with its own components and caches; only the context
        // and config are shared.
        return new StreamExecutorService() {
            @Override
            public StreamExecutor build(ExecutionStream stream) {
                return newExecutor(stream, context, config);
            }
        };
    }

    private void start() {
        Components streamComponents = stream.getComponents();
        List<StreamComponent> pending = new ArrayList<StreamComponent>();
        if (streamComponents != null)
            for (StreamComponent c : streamComponents)
                pending.add(c);
        // Start a component once every component feeding it has started.
        while (!pending.isEmpty()) {
            // Takes the first pending component, in stream order, whose sources have all started.
            // Example: with B listed before A and a connection A to B, the first pass skips B and
            // starts A, and the second pass starts B.
            StreamComponent ready = null;
            for (StreamComponent c : pending) {
                if (components.keySet().containsAll(sources(c.getId()))) {
                    ready = c;
                    break;
                }
            }
            // No pending component is ready, e.g. A feeds B and B feeds A; components started so
            // far stay in the map for terminate.
            if (ready == null)
                throw new IllegalStateException("Execution stream has a cycle among " + pending);
            startComponent(ready);
            pending.remove(ready);
        }
        // Built only after every component has started, since channels are taken from started
        // components.
        outputs = new IdMapping<ComponentOutput>();
        for (Map.Entry<String, AnalyticComponent> e : components.entrySet()) {
            String id = e.getKey();
            // Without data connections (none given, or an empty set), every component's records go
            // out; without container connections (none given), every component's containers go out.
            boolean dataOut = stream.getDataConnections() == null
                    || stream.getDataConnections().getStartNodes().isEmpty()
                    || stream.getDataConnections().getOutputNodes().contains(id);
            boolean containerOut = stream.getContainerConnections() == null
                    || stream.getContainerConnections().getOutputNodes().contains(id);
            AnalyticComponent c = e.getValue();
            // An empty channel puts the component in outputs even when neither its records nor its
            // containers go out.
            EmptyChannel empty = c instanceof EmptyProducer ? ((EmptyProducer) c).getEmptyChannel() : null;
            // Components with none of the three are left out, so getItem gives null for them. For
            // a cacheOutput component, asking for its record channels here already reads its whole
            // channel sequence into the cache.
            if (dataOut || containerOut || empty != null)
                outputs.mapId(id, new ComponentOutput(dataOut ? recordChannelsOf(id) : null,
                        containerOut ? containerChannelOf(id) : null, empty));
        }
    }

    /**
     * Data and container sources together; the application is removed because it never becomes a
     * started component, and duplicates do not affect the containsAll test in start.
     */
    private List<String> sources(String id) {
        List<String> result = new ArrayList<String>();
        if (stream.getDataConnections() != null)
            result.addAll(stream.getDataConnections().getSources(id));
        if (stream.getContainerConnections() != null)
            result.addAll(stream.getContainerConnections().getSources(id));
        result.removeAll(java.util.Collections.singleton(DataConnections.APPLICATION));
        return result;
    }

    private void startComponent(StreamComponent sc) {
        // An unknown module or component id stops the start with message AEQAF0006E naming both.
        AnalyticComponent component = config.getDirectorProvider().getComponent(sc.getModuleId(), sc.getComponentId());
        if (component == null)
            throw new com.qualara.analyticframework.api.exceptions.ComponentException(new LocMsg(Messages.AEQAF0006E,
                    sc.getModuleId(), sc.getComponentId()));
        log.debug("Starting component " + sc);
        // Initialised before its inputs are set; missing parameters become an empty Parameters.
        component.init(newComponentContext(sc), sc.getParameters() == null ? new Parameters() : sc.getParameters());
        components.put(sc.getId(), component);

        // Application input comes first, then connected components in the order the connections
        // list them.
        List<TraversableBuilder<RecordChannel>> data = new ArrayList<TraversableBuilder<RecordChannel>>();
        if (stream.getApplicationInputData() != null && stream.getApplicationInputData().getItem(sc.getId()) != null)
            data.add(stream.getApplicationInputData().getItem(sc.getId()));
        if (stream.getDataConnections() != null) {
            for (final String from : stream.getDataConnections().getSources(sc.getId())) {
                // Skips sources that are not started components, such as the application entry.
                if (components.containsKey(from)) {
                    // The producer's channels are fetched only when the consumer builds its
                    // inputs, and again on each build, which keeps reading lazy.
                    data.add(new TraversableBuilder<RecordChannel>() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public Traversable<RecordChannel> build() {
                            return recordChannelsOf(from);
                        }
                    });
                }
            }
        }
        component.setInputData(TraversableOperations.composeTraversableBuilders(data));

        List<TraversableBuilder<ContainerChannel>> containers = new ArrayList<TraversableBuilder<ContainerChannel>>();
        if (stream.getApplicationInputContainers() != null && stream.getApplicationInputContainers().getItem(sc.getId()) != null) {
            containers.add(single(stream.getApplicationInputContainers().getItem(sc.getId())));
        }
        if (stream.getContainerConnections() != null)
            for (String from : stream.getContainerConnections().getSources(sc.getId()))
                if (components.containsKey(from) && containerChannelOf(from) != null)
                    containers.add(single(containerChannelOf(from)));
        component.setInputContainers(TraversableOperations.composeTraversableBuilders(containers));
    }

    /**
     * Every build gives a new one-item sequence over the same item, so the input can be read more
     * than once.
     */
    private static <T> TraversableBuilder<T> single(final T item) {
        return new TraversableBuilder<T>() {
            @Override
            public Traversable<T> build() {
                return com.qualara.analyticframework.commons.AFUtils.toTraversable(java.util.Collections.singletonList(item).iterator());
            }
        };
    }

    /**
     * Gives null for a component that does not produce records. Without cacheOutput the producer's
     * own traversable is returned on every call; with it, the first call drains the producer's
     * channels, wrapping each through the cache manager, and every call returns a new traversable
     * over that list.
     */
    @SuppressWarnings("unchecked")
    private Traversable<RecordChannel> recordChannelsOf(String id) {
        AnalyticComponent c = components.get(id);
        if (!(c instanceof RecordProducer))
            return null;
        // Traversables are read-only, so one of a subtype can stand for one of RecordChannel.
        Traversable<RecordChannel> channels = (Traversable<RecordChannel>) ((RecordProducer) c).getRecordChannels();
        StreamComponent sc = stream.getComponents().getComponent(id);
        if (channels == null || !sc.isCacheOutput())
            return channels;
        List<RecordChannel> cached = cachedOutputs.get(id);
        if (cached == null) {
            cached = new ArrayList<RecordChannel>();
            while (channels.hasNext())
                cached.add(cacheManager.cache(channels.next()));
            cachedOutputs.put(id, cached);
        }
        return com.qualara.analyticframework.commons.AFUtils.toTraversable(cached.iterator());
    }

    private ContainerChannel containerChannelOf(String id) {
        AnalyticComponent c = components.get(id);
        return c instanceof ContainerProducer ? ((ContainerProducer) c).getContainerChannel() : null;
    }

    /**
     * Each component gets its own message service naming its module and component, while the
     * nested executor service reuses this context and config, so child streams report to the same
     * listener and see the same settings and seed.
     */
    private ComponentContext newComponentContext(final StreamComponent sc) {
        final StreamExecutorService executorService = newService(context, config);
        final MessageService messageService = newMessageService(context, sc.getModuleId(), sc.getComponentId());
        return new ComponentContext() {
            @Override
            public String getExecutionId() {
                return context.getExecutionId();
            }

            @Override
            public int getContextSeed() {
                return context.getContextSeed();
            }

            @Override
            public String resolvePath(String path) {
                return context.resolvePath(path);
            }

            @Override
            public ContextProperties getProperties() {
                return context.getProperties();
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return APPLICATION_INFO;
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
            public StreamExecutorService getStreamExecutorService() {
                return executorService;
            }

            @Override
            public TempFileService getTempFileService() {
                return TEMP_FILE_SERVICE;
            }

            @Override
            public boolean isNoDataMode() {
                return false;
            }

            // A new generator per call, so equal seeds give equal sequences.
            @Override
            public Random getRandomizer(int seed) {
                return new Random(seed);
            }
        };
    }

    /**
     * Messages go to the context's listener when it is a MessageListener, naming the sender.
     */
    public static MessageService newMessageService(final ExecutionContext context, final String moduleId, final String entityId) {
        return new MessageService() {
            @Override
            public void sendMessage(Message message) {
                // The listener is looked up on every send; a listener that is not a
                // MessageListener drops the message.
                ExecutionListener listener = context.getExecutionListener();
                if (listener instanceof MessageListener)
                    ((MessageListener) listener).onMessage(moduleId, entityId, message);
            }
        };
    }

    /**
     * This program, as it names itself in the model files it writes.
     */
    public static final ApplicationInfo APPLICATION_INFO = new ApplicationInfo() {
        @Override
        public String getName() {
            return "Qualara Analytics";
        }

        @Override
        public String getVersion() {
            return "1.0";
        }
    };

    /**
     * Implements no methods, so it offers only what the interface itself supplies; all components
     * share it.
     */
    static final TempFileService TEMP_FILE_SERVICE = new TempFileService() {
    };

    /**
     * Output of each component connected to the application, by stream id.
     */
    public IdMapping<ComponentOutput> getOutputs() {
        return outputs;
    }

    public ExecutionStream getStream() {
        return stream;
    }

    /**
     * Only signals the started components; they stay held until terminate.
     */
    public void cancel() {
        for (AnalyticComponent c : components.values())
            c.cancel();
    }

    /**
     * Releases every started component in start order; one failing release is logged and the rest
     * are still released. Each call releases them again.
     */
    public void terminate() {
        for (AnalyticComponent c : components.values()) {
            try {
                c.release();
            } catch (RuntimeException e) {
                log.warn("Releasing component failed", e);
            }
        }
    }
}
