/*
 * Adapts an external component-framework proxy into an analytic component that builds a tree model
 * only when its output is first read. `init` creates the proxy and stores the context and
 * parameters, and `setInputData` keeps one translated record channel and moves the state to Ready.
 * The first `hasNext` or `next` on the container channel's iterator calls `launchTree`. That
 * method prepares the proxy with input details drawn from the context, parameters and record
 * channel, then runs it. Each container byte stream the proxy reports is turned into a readable
 * container and added to the shared output list, which the iterator then walks. `treeState` is
 * shared by the component and its iterators and decides whether a run is started.
 */
package com.qualara.ac.legacy.tree;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.EmptyStreemFactoryCallback;
import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.translators.containers.CFToAFContainerTranslator;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelListToPrimitiveTranslatorWithoutCache;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelToRecordIterator;
import com.qualara.ac.legacy.tree.TreeConstants.State;
import com.qualara.ac.legacy.tree.i18n.Messages;
import com.qualara.ae.componentframework.ComponentFrameworkEvent;
import com.qualara.ae.componentframework.ExecDistributedPlanSetting;
import com.qualara.ae.componentframework.InitInfoExtension;
import com.qualara.ae.componentframework.NotificationCallback;
import com.qualara.ae.componentframework.analytic.Container;
import com.qualara.ae.componentframework.analytic.ContainerExtension;
import com.qualara.ae.componentframework.analytic.RecordIterator;
import com.qualara.ae.componentframework.exception.ComponentFrameworkException;
import com.qualara.ae.componentframework.exception.MessageException;
import com.qualara.ae.componentframework.proxy.impl.ComponentFrameworkProxyImplExtension;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TreeComponent implements AnalyticComponent, ContainerProducer, MultiDataPass {

    private final static Logger log = Logger.getLogger(TreeComponent.class);

    /**
     * Supplies both `getDescriptor` and the execution XML built in `launchTree`; `release` sets it
     * to null.
     */
    private TreeComponentDescriptor treeComponentDescriptor = new TreeComponentDescriptor();
    private ComponentContext context;
    private Parameters parameters;
    private RecordChannel recordChannel;
    /**
     * Shared list: `notifyContainer` fills it during a run and `TreeContainerChannel` holds this
     * same instance to read from. It is cleared at the start of each run so a rerun does not
     * duplicate entries.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<>();
    /**
     * Fraction of work done, written by `notifyProgress` and returned by every iterator's
     * `getProgress`; it stays at 0.0 until a positive step is reported.
     */
    private float progress = 0.0f;
    /**
     * Init until `setInputData` succeeds, then Ready; iterators launch a run only while the state
     * is Init or Ready.
     */
    private State treeState = State.Init;
    /**
     * Created by `init` and set to null by `release`; while it is null, `launchExec` skips the
     * run.
     */
    private ComponentFrameworkProxyImplExtension proxyImplExtension;
    /**
     * Built once at construction over `outputContainers`, so `getContainerChannel` always returns
     * the same channel.
     */
    private ContainerChannel containerChannel = new TreeContainerChannel(outputContainers);;

    public TreeComponent() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Load tree component");
        }
    }

    public void cancel() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Cancel tree component's execution");
        }
        // Set before the proxy is cancelled, so an iterator created afterwards neither launches a
        // run nor waits for one.
        treeState = State.Canceled;
        if (proxyImplExtension != null) {
            try {
                proxyImplExtension.cancelExecute();
            } catch (ComponentFrameworkException cfEx) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("ERROR: ", cfEx);
                }
                // A wrapped `ComponentException` is rethrown on its own so callers see the
                // component's error; otherwise the framework exception is rethrown, which the
                // language allows here only because it is unchecked.
                Throwable cause = cfEx.getCause();
                if (cause != null && cause instanceof ComponentException) {
                    throw (ComponentException) cause;
                }
                throw cfEx;
            }
        }
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return containerChannel;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return treeComponentDescriptor;
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Each `init` gets a new proxy, and `recordChannel` is cleared so a run also needs a fresh
        // `setInputData`; `treeState` is not reset here.
        proxyImplExtension = new ComponentFrameworkProxyImplExtension();
        this.context = context;
        this.parameters = parameters;
        recordChannel = null;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // not used for tree component
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Custom record channels are removed first, and only the first remaining channel is used;
        // any others are ignored.
        Traversable<RecordChannel> recordChannelTraversable = AFUtils.filterOutCustomRecordChannels(inputData);
        if (recordChannelTraversable.hasNext()) {
            recordChannel = new RecordChannelListToPrimitiveTranslatorWithoutCache().translate(recordChannelTraversable.next(), new Object[0]);
        } else {
            // With no usable channel the state is left unchanged, so no run can start from this
            // input.
            throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA, new Object[0]));
        }
        treeState = State.Ready;
    }

    @Override
    public void release() {
        context = null;
        treeComponentDescriptor = null;
        parameters = null;
        recordChannel = null;
        if (proxyImplExtension != null) {
            try {
                // The fields above are cleared even if closing fails; the proxy reference is set
                // to null only after a successful close.
                proxyImplExtension.close();
            } catch (ComponentFrameworkException cfEx) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("ERROR: ", cfEx);
                }
                Throwable cause = cfEx.getCause();
                if (cause != null && cause instanceof ComponentException) {
                    throw (ComponentException) cause;
                }
                throw cfEx;
            }
            proxyImplExtension = null;
        }
    }

    private Collection<Container> getCFOutputContainers() {
        // A new list naming the two containers the proxy is asked to produce, PMML and StatXML, is
        // built on each call.
        List<Container> outContainers = new ArrayList<Container>();
        outContainers.add(new ContainerExtension("PMML", true));
        outContainers.add(new ContainerExtension("StatXML", true));
        return outContainers;
    }

    private void launchTree() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Prepare the CF to build Tree model!");
        }
        // Every getter of this init info reads `context`, `parameters` or `recordChannel` when the
        // proxy calls it, so `init` and `setInputData` must both have run first.
        proxyImplExtension.prepare(new InitInfoExtension() {

            @Override
            public boolean hasModelCapabilitiesSupport() {
                return false;
            }

            @Override
            public int getParallelSlots() {
                return 0;
            }

            @Override
            public Collection<Container> getOutputContainers() {
                return getCFOutputContainers();
            }

            @Override
            public int getMaxKbMemCache() {
                Integer maxCache = context.getProperties().getInt("component.framework.max.cache");
                if (maxCache == null) {
                    // Used when the property is unset, so the cache limit falls back to 10.
                    return 10;
                }
                return maxCache;
            }

            @Override
            public int getMaxCompThreads() {
                Integer threads = context.getProperties().getInt("component.framework.max.threads");
                if (threads == null) {
                    // Used when the property is unset, so two compute threads are requested.
                    return 2;
                }
                return threads;
            }

            @Override
            public Locale getLocale() {
                return Locale.ENGLISH;
            }

            @Override
            public String getInputDataModel() {
                return BridgeHelpers.toCFDataModelXML(recordChannel.getDataModel());
            }

            @Override
            public Collection<Container> getInputContainers() {
                // Input arrives only as records; `setInputContainers` ignores input containers, so
                // none are passed.
                return null;
            }

            @Override
            public String getExecutionXML() {
                return BridgeHelpers.toCFExecutionXML(parameters, treeComponentDescriptor);
            }

            @Override
            public String getExecutionId() {
                return context.getExecutionId();
            }

            @Override
            public int getContextSeed() {
                return context.getContextSeed();
            }

            @Override
            public Path getContextPath() {
                return new Path(context.resolvePath(""));
            }

            @Override
            public RecordIterator getInputRecordIterator() {
                // Each call translates the record channel into a new record iterator.
                return new RecordChannelToRecordIterator().translate(recordChannel, new Object[0]);
            }
        }, new NotificationCallback() {

            @Override
            public void notifyProgress(ComponentFrameworkEvent event) {
                // Only positive values are accepted; step 3 of a total of 12 gives 0.25, while a
                // zero step or total leaves the last value in place.
                if (event != null && event.getCurrentStep() > 0.0 && event.getTotalSeps() > 0.0) {
                    progress = (float) (event.getCurrentStep() / event.getTotalSeps());
                }
            }

            @Override
            public void notifyDataModel(String dataModel) {
                // nothing
            }

            @Override
            public void notifyContainer(String containerId, byte[] containerStream) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("containerId:" + containerId + ",containerStream length:" + containerStream.length);
                }
                // The container id is also stored as its "name" metadata.
                WritableContainer outContainer = context.getContainerService().buildContainer(containerId, new MetaData(new Tuple2<String, String>(
                        "name", containerId)));
                outContainer.open();
                boolean isClose = false;
                try {
                    CFToAFContainerTranslator containerTranslator = new CFToAFContainerTranslator();
                    // The translator returns the container to keep, so the variable is reassigned
                    // and later closes apply to the returned object.
                    outContainer = containerTranslator.translate(containerStream, outContainer, new Object[0]);
                    // Closed before being converted to readable form; `isClose` stops the
                    // `finally` block from closing it a second time.
                    IOUtils.close(new Closeable[]{outContainer});
                    isClose = true;
                    outputContainers.add(outContainer.asReadableContainer());
                } catch (TranslationException transEx) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error(transEx);
                    }
                    // A null, empty or one-byte stream is a container the framework did not produce.
                    if (containerStream != null && containerStream.length > 1) {
                        // A longer stream that fails to translate aborts the run with CF_ERROR.
                        // Shorter ones are only logged and add nothing to the output list.
                        throw new ComponentException(new LocMsg(Messages.CF_ERROR, new Object[]{transEx.getMessage()}), transEx);
                    }
                } finally {
                    if (!isClose) {
                        // Reached when translation failed before the close above, so the container
                        // is still released.
                        IOUtils.close(new Closeable[]{outContainer});
                    }
                }
            }

            @Override
            public void notifyContainer(String containerId, String containerPath) {
                // nothing
            }

            @Override
            public int invokeJob(ExecDistributedPlanSetting event) {
                return -1;
            }

            @Override
            public void interactiveNotify(String string) {
                // nothing
            }

            @Override
            public int getProgress() {
                // Constant zero; the progress the component reports comes from `notifyProgress`,
                // not from this method.
                return 0;
            }
        }, new EmptyStreemFactoryCallback());
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Build Tree model!");
        }
        // After this returns, `outputContainers` holds every container that `notifyContainer`
        // translated during the run.
        proxyImplExtension.execute(true);
    }

    /**
     * Exposes the shared output list and defers the model build until a caller first asks for
     * containers.
     */
    private final class TreeContainerChannel implements ContainerChannel {

        private final List<ReadableContainer> readableContainers;

        private TreeContainerChannel(List<ReadableContainer> readableContainers) {
            super();
            this.readableContainers = readableContainers;
        }

        @Override
        public ContainerIterator getContainerIterator() {
            return new ContainerIterator() {

                private Iterator<ReadableContainer> readableIterator;
                {
                    // An iterator created after the Ready state reads the current list at once. In
                    // Init or Ready the iterator stays null until `launchExec` or the first access
                    // creates it.
                    if (treeState != State.Init && treeState != State.Ready) {
                        readableIterator = readableContainers.iterator();
                    }
                }

                // Runs the tree only if it has not finished and both input and proxy are present.
                // Otherwise it returns with the state unchanged. For example, `hasNext` before
                // `setInputData` sees an empty list and returns false while the state stays Init,
                // so a later call can still launch.
                private void launchExec() {
                    try {
                        if (treeState != State.Finished && recordChannel != null && proxyImplExtension != null) {
                            treeState = State.Running;
                            readableContainers.clear();
                            launchTree();
                            treeState = State.Finished;
                            readableIterator = readableContainers.iterator();
                        }
                    } catch (MessageException message) {
                        // The state becomes Failed and iteration covers whatever containers were
                        // added before the failure.
                        treeState = State.Failed;
                        readableIterator = readableContainers.iterator();
                        if (log.isEnabledFor(Level.ERROR)) {
                            log.error("ERROR: ", message);
                        }
                        Throwable cause = message.getCause();
                        if (cause != null && cause instanceof ComponentException) {
                            throw (ComponentException) cause;
                        }
                        BridgeHelpers.makeException(message, Messages.CF_ERROR);
                    } catch (ComponentFrameworkException cfEx) {
                        if (log.isEnabledFor(Level.ERROR)) {
                            log.error("ERROR: ", cfEx);
                        }
                        // This path leaves `treeState` at Running, so later `hasNext` or `next`
                        // calls do not launch again.
                        Throwable cause = cfEx.getCause();
                        if (cause != null && cause instanceof ComponentException) {
                            throw (ComponentException) cause;
                        }
                        throw cfEx;
                    }
                }

                @Override
                public float getProgress() {
                    return progress;
                }

                @Override
                public ReadableContainer next() {
                    // The first access of either method triggers the run. After that, only the
                    // stored iterator is used.
                    if (treeState == State.Init || treeState == State.Ready) {
                        launchExec();
                    }
                    // Still null when `launchExec` skipped the run, so an iterator is made over
                    // the current list.
                    if (readableIterator == null) {
                        readableIterator = readableContainers.iterator();
                    }
                    // Once the list is exhausted, the standard iterator throws
                    // `NoSuchElementException`.
                    return readableIterator.next();
                }

                @Override
                public boolean hasNext() {
                    if (treeState == State.Init || treeState == State.Ready) {
                        launchExec();
                    }
                    if (readableIterator == null) {
                        readableIterator = readableContainers.iterator();
                    }
                    return readableIterator.hasNext();
                }
            };
        }

        @Override
        public String getName() {
            // Fixed channel name; it does not depend on the parameters or input.
            return "tree"; //$NON-NLS-1$
        }
    }
}
