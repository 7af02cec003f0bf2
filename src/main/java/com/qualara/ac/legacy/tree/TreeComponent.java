/*
 * Runs a tree-model build through a component framework proxy and exposes the results as an
 * analytic component's output containers. init stores the context and parameters and creates a new
 * proxy. setInputData takes the first channel left after AFUtils.filterOutCustomRecordChannels,
 * translates it and sets the state to Ready. The container channel's iterator starts the build
 * lazily, on the first hasNext or next call made while the state is Init or Ready. During the
 * build, container byte streams sent by the framework are translated into containers and appended
 * to the shared outputContainers list, which the iterator then walks.
 */
package com.qualara.ac.legacy.tree;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.EmptyStreemFactoryCallback;
import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.translators.containers.CFToAFContainerTranslator;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelListToPrimitiveTranslatorWithoutCache;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelToRecordIterator;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TreeComponent implements AnalyticComponent, ContainerProducer, MultiDataPass {
    
    private static final Logger log = LogManager.getLogger(TreeComponent.class);
    
    /**
     * Served by getDescriptor and passed to BridgeHelpers when the execution XML is built; release
     * sets it to null.
     */
    private TreeComponentDescriptor treeComponentDescriptor = new TreeComponentDescriptor();
    
    /**
     * Set by init and read by the InitInfoExtension callbacks in launchTree; release clears it.
     */
    private ComponentContext context;
    private Parameters parameters;
    /**
     * Stays null until setInputData succeeds, and launchExec will not start a build while it is
     * null.
     */
    private RecordChannel recordChannel;
    /**
     * This one list object is shared with cc and filled by notifyContainer, so init clears it
     * rather than replacing it; a new list would not be seen by the channel.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    
    /** Progress [0.0,1.0] */
    private float progress = 0.0f;
    
    /**
     * Init and Ready make the iterator start a build; every other state means iteration goes
     * straight over outputContainers.
     */
    private TreeConstants.State treeState = TreeConstants.State.Init;
    
    /** CF proxy implementation extension */
    private ComponentFrameworkProxyImplExtension proxyImplExtension;
    
    /**
     * Built once, over the outputContainers list, and returned by every getContainerChannel call.
     */
    private ContainerChannel cc = new TreeContainerChannel(outputContainers);
    
    public TreeComponent() {
        if (log.isEnabled(Level.INFO)) {
            log.info("Load tree component");
        }
    }

    /**
     * The state is set to Canceled before the proxy is told, so an iterator used afterwards sees a
     * state other than Init or Ready and does not start a build.
     */
    public void cancel() {
        if (log.isEnabled(Level.INFO)) {
            log.info("Cancel tree component's execution");
        }

        treeState = TreeConstants.State.Canceled;
        if (null != proxyImplExtension) {
            try {
                proxyImplExtension.cancelExecute();
            } catch (ComponentFrameworkException cfEx) {                
                if(log.isEnabled(Level.ERROR)) log.error("ERROR: ", cfEx);
                Throwable cause = cfEx.getCause();
                // A ComponentException cause is rethrown on its own so callers see the component
                // error; any other framework exception is rethrown unchanged, which compiles only
                // because it is unchecked.
                if (cause != null && cause instanceof ComponentException) {
                    throw (ComponentException) cause;
                } else {
                    throw cfEx;
                }
            }
        }
    }

    public ContainerChannel getContainerChannel() {
        return cc;
    }

    public ComponentDescriptor getDescriptor() {
        return treeComponentDescriptor;
    }

    /**
     * A new proxy is created on every init, and clearing recordChannel means no build can start
     * until setInputData is called again.
     */
    public void init(ComponentContext context, Parameters parameters) {
        proxyImplExtension = new ComponentFrameworkProxyImplExtension();
        
        this.context = context;
        this.parameters = parameters;
        this.recordChannel = null;
        outputContainers.clear();
    }

    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        //not needed
    }

    /**
     * Only the first remaining channel is used; when none remain a ComponentException is thrown
     * and the state is left as it was.
     */
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext()) {
            recordChannel = new RecordChannelListToPrimitiveTranslatorWithoutCache().translate(it.next());
            treeState = TreeConstants.State.Ready;
            return;
        } else {
            throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA));
        }
    }

    /**
     * The proxy is set to null only after close returns normally; getDescriptor returns null after
     * this call.
     */
    public void release() {
        context = null;
        treeComponentDescriptor = null;
        parameters = null;
        recordChannel = null;
        if(null != proxyImplExtension) {
            try {
                proxyImplExtension.close();
            } catch (ComponentFrameworkException cfEx) {
                if(log.isEnabled(Level.ERROR)) log.error("ERROR: ", cfEx);
                Throwable cause = cfEx.getCause();
                if (cause != null && cause instanceof ComponentException) {
                    throw (ComponentException) cause;
                } else {
                    throw cfEx;
                }
            }
            proxyImplExtension = null;
        }
    }
    
    private final class TreeContainerChannel implements ContainerChannel {
        private final List<ReadableContainer> lrc;
        private TreeContainerChannel(List<ReadableContainer> lrc) {
            this.lrc = lrc;
        }

        /**
         * Each call returns a new iterator. Iterators made after a build, cancel or failure start
         * on the list at once, while those made in Init or Ready leave itc null until the build
         * has run.
         */
        public ContainerIterator getContainerIterator() {
            return new ContainerIterator() {
                
                private Iterator<ReadableContainer> itc;
                {
                    if(TreeComponent.this.treeState != TreeConstants.State.Init && 
                       TreeComponent.this.treeState != TreeConstants.State.Ready) {
                        itc = lrc.iterator();
                    }
                }
                // Does nothing when the state is Finished, when setInputData has not been called,
                // or when release has cleared the proxy. In the second case the state stays Init,
                // so each later hasNext tries again and iterates the still-empty list.
                private void launchExec() {
                    try {
                        if(TreeComponent.this.treeState != TreeConstants.State.Finished &&
                                TreeComponent.this.recordChannel != null &&
                                TreeComponent.this.proxyImplExtension != null ) {
                            // Running is set before the build so that hasNext or next calls made
                            // while it is running do not start a second build.
                            TreeComponent.this.treeState = TreeConstants.State.Running;
                            launchTree();
                            TreeComponent.this.treeState = TreeConstants.State.Finished;
                            // The iterator is created only after the build has added its
                            // containers to lrc.
                            itc = lrc.iterator();
                        }
                    } catch(MessageException message) {
                        // Failed is recorded and iteration is reset over whatever containers were
                        // already added, so later calls do not start the build again.
                        TreeComponent.this.treeState = TreeConstants.State.Failed;
                        itc = lrc.iterator();
                        if (log.isEnabled(Level.ERROR)) {
                            log.error("ERROR: ", message);
                        }
                        Throwable cause = message.getCause();
                        if (cause != null && cause instanceof ComponentException) {
                            throw (ComponentException) cause;
                        } else {
                            BridgeHelpers.makeException(message, Messages.CF_ERROR);
                        }
                    } catch (ComponentFrameworkException cfEx) {
                        // The state stays Running here. Because that is neither Init nor Ready,
                        // later calls also skip the build and iterate the list.
                        if (log.isEnabled(Level.ERROR)) {
                            log.error("ERROR: ", cfEx);
                        }
                        Throwable cause = cfEx.getCause();
                        if (cause != null && cause instanceof ComponentException) {
                            throw (ComponentException) cause;
                        } else {
                            throw cfEx;
                        }
                    }
                }
                
                public float getProgress() {
                    // Reads the fraction last stored by notifyProgress; it is 0.0 until the
                    // framework reports a positive step.
                    return TreeComponent.this.progress;
                }
                
                // Starts the build if needed, and falls back to a fresh list iterator when
                // launchExec left itc unset.
                public ReadableContainer next() {
                    if(TreeComponent.this.treeState == TreeConstants.State.Init || 
                       TreeComponent.this.treeState == TreeConstants.State.Ready) {
                        launchExec();
                    }
                    if (itc == null) itc = lrc.iterator();
                    return itc.next();
                }
                
                // Has the same lazy start as next, so calling either method first runs the build.
                public boolean hasNext() {
                    if(TreeComponent.this.treeState == TreeConstants.State.Init || 
                       TreeComponent.this.treeState == TreeConstants.State.Ready) {
                        launchExec();
                    }
                    if (itc == null) itc = lrc.iterator();
                    return itc.hasNext();
                }
                
            };
        }
        
        public String getName() {
            return "tree";
        }
    }
    
    /**
     * Declares the same two output ids, PMML and StatXML, that TreeComponentDescriptor lists in
     * the same order.
     */
    private Collection<Container> getCFOutputContainers() {
        List<Container> outContainers = new ArrayList<Container>();

        //add output containers information
        outContainers.add(new ContainerExtension(TreeConstants.PMML_ID, true));
        outContainers.add(new ContainerExtension(TreeConstants.STAT_XML_ID, true));

        return outContainers;
    }

    /**
     * prepare hands the framework its settings, a notification callback and a stream factory, and
     * then execute runs the build. launchExec treats the return of this method as completion and
     * then iterates outputContainers.
     */
    private void launchTree() {
        
        if(log.isEnabled(Level.INFO)) 
             log.info("Prepare the CF to build Tree model!");
        proxyImplExtension.prepare(
            //we init the info extension
            new InitInfoExtension() {  
                
                public String getExecutionId() {
                    return context.getExecutionId();
                }  
                
                public int getParallelSlots() {
                    return 0;
                }

                public int getMaxCompThreads() {
                    // Falls back to 2 when the property is absent; for example, an unset
                    // component.framework.max.threads gives 2 threads.
                    Integer threads = context.getProperties().getInt("component.framework.max.threads");
                    if (threads == null) {
                        return 2;
                    }
                    return threads.intValue();
                }

                public int getMaxKbMemCache() {
                    // Falls back to 10 when component.framework.max.cache is unset.
                    Integer maxCache = context.getProperties().getInt("component.framework.max.cache");
                    if (maxCache == null) {
                        return 10;
                    }
                    return maxCache.intValue();
                }

                public Path getContextPath() {
                    return new Path(context.resolvePath(""));
                }

                public String getExecutionXML() {
                    return BridgeHelpers.toCFExecutionXML(parameters, treeComponentDescriptor);
                }

                public boolean hasModelCapabilitiesSupport() {
                    return false; //no model capabilities support
                }

                public String getInputDataModel() {
                    // recordChannel is non-null here because launchExec checks it before calling
                    // launchTree.
                    return BridgeHelpers.toCFDataModelXML(recordChannel.getDataModel());
                }

                public Collection<Container> getInputContainers() {
                    return null;//this component has no input containers.
                }
                
                public Collection<Container> getOutputContainers() {
                    return getCFOutputContainers();
                }

                public int getContextSeed() {
                    return context.getContextSeed();
                }

                public Locale getLocale() {
                    // The framework always gets English, whatever the caller's locale.
                    return Locale.ENGLISH;
                }

                public RecordIterator getInputRecordIterator() {
                    return new RecordChannelToRecordIterator().translate(recordChannel);
                }
            },
        //callback for CF notifications
        new NotificationCallback() {
            
            public int getProgress() {
                // Always 0; the component's own progress comes from notifyProgress instead.
                return 0;
            }

            public void interactiveNotify(String event) {}

            public int invokeJob(ExecDistributedPlanSetting event) {
                return -1;
            }

            // Only the byte-stream overload below produces output containers.
            public void notifyContainer(String containerId, String containerPath) {
                //ignored
            }

            public void notifyContainer(String containerId, byte[] containerStream) {
                if (log.isEnabled(Level.DEBUG)) {
                    log.debug("containerId:" + containerId + ",containerStream length:" + containerStream.length);
                }

                // The container is named after containerId, both as its id and in its "name"
                // metadata, and it is opened before translation writes to it.
                WritableContainer outContainer = context.getContainerService().buildContainer(containerId, new MetaData(new Tuple2<String, String>("name", containerId)));
                outContainer.open();

                // Tracks whether the success path closed the container, so that the finally block
                // closes it only on failure.
                boolean isClose = false;
                try {
                    CFToAFContainerTranslator containerTranslator = new CFToAFContainerTranslator();
                    outContainer = containerTranslator.translate(containerStream, outContainer);
                    IOUtils.close(outContainer);
                    isClose = true;
                    // A container is added only after it has been translated and closed, so the
                    // iterator never returns a half-written one.
                    outputContainers.add(outContainer.asReadableContainer());
                } catch (TranslationException transEx) {
                    if (log.isEnabled(Level.ERROR)) {
                        log.error(transEx);
                    }
                    // A null, empty or one-byte stream is a container the framework did not produce.
                    if (containerStream != null && containerStream.length > 1) {
                        throw new ComponentException(new LocMsg(Messages.CF_ERROR, transEx.getMessage()), transEx);
                    }
                } finally {
                    if (!isClose) {
                        IOUtils.close(outContainer);
                    }
                }
            }

            public void notifyDataModel(String dataModel) {
                //ignored
            }

            public void notifyProgress(ComponentFrameworkEvent event) {
                // Updates only when both values are positive, which avoids dividing by zero; step
                // 3 of 12 gives 0.25.
                if (null != event && event.getCurrentStep() > 0.0 && event.getTotalSeps() > 0.0) {
                    TreeComponent.this.progress = (float) (event.getCurrentStep() / event.getTotalSeps());
                }
            }
        },
        new EmptyStreemFactoryCallback());
        
        if(log.isEnabled(Level.INFO)) 
            log.info("Build Tree model!");
        proxyImplExtension.execute(true);
        // proxyImplExtension is closed in release()
    }
}
