/*
 * Wraps a model-building run of the component framework as an analytic component that produces
 * containers. The host calls init, then setInputContainers to capture the serialized PMML and
 * StatXML input containers as byte arrays, then setInputData to convert the first non-custom
 * record channel and move the state to Ready. Nothing runs until the output channel's iterator is
 * asked for hasNext or next. That first call invokes launchMe, which prepares the framework proxy
 * with an InitInfoExtension answering from the stored context, parameters, bytes and records, then
 * executes it. Containers the framework reports back are translated, closed and appended to the
 * shared outputContainers list, which the iterator then walks.
 */
package com.qualara.ac.legacy.me;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.EmptyStreemFactoryCallback;
import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.translators.containers.AFToCFContainerTranslator;
import com.qualara.ac.afcfbridge.translators.containers.CFToAFContainerTranslator;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelListToPrimitiveTranslatorWithoutCache;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelToRecordIterator;
import com.qualara.ac.legacy.me.i18n.Messages;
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
import com.qualara.analyticframework.api.container.ContainerReadEntry;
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
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;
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

public class MeComponent implements AnalyticComponent, ContainerProducer
{
    /**
     * Run lifecycle: Init until input data arrives, Ready once a record channel is set, Running
     * during launchMe, then Finished or Failed; cancel sets Canceled, which is neither Init nor
     * Ready, so the output iterator will not start a run afterwards.
     */
    public enum MeState { Init, Ready, Running, Finished, Canceled, Failed };
    private static final Logger log = LogManager.getLogger(MeComponent.class);

    private MeComponentDescriptor meComponentDescriptor = new MeComponentDescriptor();
    private ComponentContext context;
    private Parameters parameters;
    private RecordChannel recordChannel;
    /**
     * Filled by the notification callback during execution and read through outContChannel. The
     * channel holds this same list instance, so init clears it rather than replacing it; a new
     * list would leave the channel reading the old one.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    /**
     * Ratio of current to total steps from the last progress event that had both counts above
     * zero; read by the output iterator's getProgress.
     */
    private float progress;
    private MeState meState = MeState.Init;
    private ComponentFrameworkProxyImplExtension proxyImplExtension;
    private ContainerChannel outContChannel = new MeContainerChannel(outputContainers); 
    /**
     * Serialized framework form of the input containers holding the PMML and StatXML entries. The
     * scan in setInputContainers stops as soon as both are non-null, and init does not reset them.
     */
    private byte[] inputPmmlContainerBytes = null;
    private byte[] inputStatXmlContainerBytes = null;

    public MeComponent()
    {
        if(log.isEnabled(Level.INFO))
        {
            log.info("Load me component");
        }
    }

    /**
     * Marks the run Canceled and, if init has created the proxy, asks it to cancel execution. A
     * framework exception is logged and rethrown, unwrapped to its ComponentException cause when
     * it has one.
     */
    public void cancel()
    {
        if(log.isEnabled(Level.INFO))
        {
            log.info("Cancel me component's execution");
        }
        meState = MeState.Canceled;
        if(proxyImplExtension != null)
        {
            try
            {
                proxyImplExtension.cancelExecute();
            }
            catch(ComponentFrameworkException cfEx)
            {
                if(log.isEnabled(Level.ERROR))
                {
                    log.error("ERROR: ", cfEx);
                }
                Throwable cause = cfEx.getCause();
                if(cause != null && cause instanceof ComponentException)
                {
                    throw (ComponentException)cause;
                }
                throw cfEx;
            }
        }
    }

    @Override
    public ContainerChannel getContainerChannel()
    {
        return outContChannel;
    }

    @Override
    public ComponentDescriptor getDescriptor()
    {
        return meComponentDescriptor;
    }

    /**
     * Stores the context and parameters that the callbacks in launchMe read, and starts a fresh
     * proxy. The record channel is dropped, so setInputData must run again before the output
     * iterator can launch anything.
     */
    @Override
    public void init(ComponentContext context, Parameters parameters)
    {      
        this.context = context;
        this.parameters = parameters;
        this.recordChannel = null;
        outputContainers.clear();
        proxyImplExtension = new ComponentFrameworkProxyImplExtension();
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
    {
        // A null builder skips both the scan and the missing-document checks, leaving the stored
        // byte arrays as they are, possibly null.
        if(inputContainers != null)
        {
            Traversable<ContainerChannel> inputs = inputContainers.build();
            // Only the first container channel is read; any further channels are ignored.
            ContainerChannel channel = inputs.next();
            ContainerIterator containerIterator = channel.getContainerIterator();

           // Scans containers until both a PMML-bearing and a StatXML-bearing container are
           // captured. If one container holds both entries, its bytes land in both fields and the
           // loop ends after that single container. With two containers, the first supplying only
           // PMML, the loop runs a second time for the StatXML one.
           while((inputPmmlContainerBytes == null || inputStatXmlContainerBytes == null)
                   && containerIterator.hasNext())
           {
               ReadableContainer container = containerIterator.next();
               container.open();
               ContainerReadEntry pmmlEntry = container.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
               ContainerReadEntry statXmlEntry = container.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType());
               if (pmmlEntry == null)
               {
                   // for backward compatibility: pmml document with 'old' mime type
                   pmmlEntry = container.getEntryByMimeType(MeComponentDescriptor.LEGACY_APPLICATION_VND_SPSS_PMML_XML);
               }
               // The entries were needed only for the mime-type checks; the whole container, not
               // just the matched entry, is translated below.
               IOUtils.close(container);

               if (pmmlEntry != null)
               {
                   inputPmmlContainerBytes = new AFToCFContainerTranslator().translate(container);
               }

               if (statXmlEntry != null)
               {
                   inputStatXmlContainerBytes = new AFToCFContainerTranslator().translate(container);
               }
            }

            // Checked after the channel is exhausted or both were found; PMML is checked first, so
            // a channel missing both reports the PMML error.
            if (inputPmmlContainerBytes == null)
            {
                throw new ComponentException(new LocMsg(Messages.INPUT_PMML_NOT_FOUND));
            }

            if (inputStatXmlContainerBytes == null)
            {
                throw new ComponentException(new LocMsg(Messages.INPUT_STATXML_NOT_FOUND));
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        // Custom record channels are filtered out and only the first remaining one is used. It is
        // translated to primitive values and later feeds the framework through
        // getInputRecordIterator.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext())
        {
            recordChannel = new RecordChannelListToPrimitiveTranslatorWithoutCache().translate(it.next());
            // Ready is what lets the output iterator launch the run on its first use.
            meState = MeState.Ready;
        }
        else
        {
            throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA));
        }
    }

    /**
     * Drops the references and closes the proxy. Once recordChannel and proxyImplExtension are
     * null, launchExec's guard stops any later run. A close failure is logged and rethrown in the
     * same way as in cancel.
     */
    @Override
    public void release()
    {      
        context = null;
        meComponentDescriptor = null;   
        parameters = null;
        recordChannel = null;

        if (proxyImplExtension != null)
        {
            try
            {
                proxyImplExtension.close();
            }
            catch(ComponentFrameworkException cfEx)
            {
                if(log.isEnabled(Level.ERROR))
                {
                    log.error("ERROR: ", cfEx);
                }
                Throwable cause = cfEx.getCause();
                if(cause != null && cause instanceof ComponentException)
                {
                    throw (ComponentException)cause;
                }
                throw cfEx;
            }

            proxyImplExtension = null;
        }

    }

    /**
     * Declares the two output container ids the framework is asked to produce; each result comes
     * back through notifyContainer.
     */
    private Collection<Container>  getCFOutputContainers()
    {
        List<Container>  outContainers = new ArrayList<Container>(); 
        outContainers.add(new ContainerExtension(MeComponentDescriptor.OUT_PMML_ID, true));
        outContainers.add(new ContainerExtension(MeComponentDescriptor.OUT_STAT_XML_ID, true));

        return outContainers;
    }   

    /**
     * Runs the framework in the caller's thread: prepare receives the init info, the notification
     * callback and an empty stream factory, then execute starts the build. launchExec treats the
     * return of execute as the end of the run and sets Finished right after it.
     */
    private void launchMe()
    {
        if(log.isEnabled(Level.INFO))
        {
            log.info("Prepare the CF to build NN model!");
        }      
        proxyImplExtension.prepare(new InitInfoExtension()
        {
            @Override
            public boolean hasModelCapabilitiesSupport()
            {
                return false;
            }

            @Override
            public int getParallelSlots()
            {
                return 0;
            }

            @Override
            public Collection<Container> getOutputContainers()
            {
                return MeComponent.this.getCFOutputContainers();
            }

            @Override
            public int getMaxKbMemCache()
            {
                // Read from the context properties on each call; an absent property gives the
                // default of 10.
                Integer maxCache =  context.getProperties().getInt("component.framework.max.cache");
                if (maxCache == null)
                    return 10;
                else
                    return maxCache;
            }

            @Override
            public int getMaxCompThreads()
            {
                // Same lookup as the cache size; an absent property gives the default of 2
                // threads.
                Integer threads = context.getProperties().getInt("component.framework.max.threads");
                if (threads == null)
                    return 2;
                else
                    return threads;
            }

            @Override
            public Locale getLocale()
            {
                // Framework messages are requested in English whatever the host locale.
                return Locale.ENGLISH;
            }

            @Override
            public String getInputDataModel()
            {
                return BridgeHelpers.toCFDataModelXML(recordChannel.getDataModel());
            }

            @Override
            public Collection<Container> getInputContainers()
            {
                ArrayList<Container> list = new ArrayList<Container>(2);
                // Input containers are passed in memory as the byte arrays captured by
                // setInputContainers, under the ids the descriptor declares.
                list.add(new ContainerExtension(MeComponentDescriptor.IN_PMML_ID, true).withStream(MeComponent.this.inputPmmlContainerBytes));
                list.add(new ContainerExtension(MeComponentDescriptor.IN_STAT_XML_ID, true).withStream(MeComponent.this.inputStatXmlContainerBytes));
                return list;
            }

            @Override
            public String getExecutionXML()
            {
                return BridgeHelpers.toCFExecutionXML(parameters, meComponentDescriptor);
            }

            @Override
            public String getExecutionId()
            {
                return context.getExecutionId();
            }

            @Override
            public int getContextSeed()
            {
                return context.getContextSeed();
            }

            @Override
            public Path getContextPath()
            {
                // The context path is whatever the context resolves the empty relative path to.
                return new Path(context.resolvePath(""));
            }

            @Override
            public RecordIterator getInputRecordIterator()
            {
                // Builds a new iterator on every call, over the same stored record channel.
                RecordChannelToRecordIterator channelToRecordIterator = new RecordChannelToRecordIterator();
                return channelToRecordIterator.translate(recordChannel); 
            }

        }, new NotificationCallback()
        {
            @Override
            public void notifyProgress(ComponentFrameworkEvent event)
            {
                // Null events and events with a zero or negative count leave progress unchanged.
                // For example, step 3 of 12 sets progress to 0.25.
                if(event != null && event.getCurrentStep() > 0.0 && event.getTotalSeps() > 0.0)
                    progress = (float) (event.getCurrentStep() / event.getTotalSeps());
            }

            @Override
            public void notifyDataModel(String dataModel)
            {
            }

            @Override
            public void notifyContainer(String containerId, String containerPath)
            {
            }

            @Override
            public void notifyContainer(String containerId, byte[] containerStream)
            {
                if(log.isEnabled(Level.DEBUG))
                {
                    log.debug("containerId:" + containerId + ",containerStream length:" + containerStream.length);
                }
                // Each produced container is built under its id, filled by translating the
                // framework stream, closed, and then added to outputContainers in arrival order,
                // which is the order the iterator yields them.
                WritableContainer outContainer = context.getContainerService().buildContainer(containerId,  
                        new MetaData(new Tuple2("name", containerId)));
                outContainer.open();
                // Tracks whether the container was already closed, so the finally block closes it
                // exactly once, including after a translation failure.
                boolean isClose = false;     
                try
                {
                      CFToAFContainerTranslator containerTranslator = new CFToAFContainerTranslator();
                      outContainer = containerTranslator.translate(containerStream, outContainer);
                      IOUtils.close(outContainer);
                      isClose = true;
                      outputContainers.add(outContainer.asReadableContainer());  
                }
                catch(TranslationException transEx)
                {
                    if(log.isEnabled(Level.ERROR))
                    {
                        log.error(transEx);
                    }
                    // A null, empty or one-byte stream is a container the framework did not produce.
                    if(containerStream != null && containerStream.length > 1)
                        throw new ComponentException(new LocMsg(Messages.CF_ERROR, transEx.getMessage()), transEx);
                }
                finally
                {
                    if(!isClose)
                        IOUtils.close(outContainer);                   
                }
            }

            @Override
            public void interactiveNotify(String event)
            {
            }

            // The framework is always told 0; the component's own progress is exposed through the
            // iterator's getProgress instead.
            @Override
            public int getProgress()
            {
                return 0;
            }

            @Override
            public int invokeJob(ExecDistributedPlanSetting event)
            {
                // Returns -1 for every distributed plan request.
                return -1;
            }

        }, new EmptyStreemFactoryCallback());

        if(log.isEnabled(Level.INFO))
        {
            log.info("Build Me model!");
        }      
        proxyImplExtension.execute(true);
    }   

    /**
     * Output channel over the list shared with MeComponent. Each iterator it hands out starts the
     * run on its first hasNext or next while the component is still Init or Ready.
     */
    private final class MeContainerChannel implements ContainerChannel
    {
        private final  List<ReadableContainer> lilsOutputContainer;

        private MeContainerChannel(List<ReadableContainer>  lrc)
        {
            lilsOutputContainer = lrc;
        }      

        @Override
        public ContainerIterator getContainerIterator()
        {
            return new ContainerIterator()
            {
                // Set in the initializer only when the state is already past Ready; otherwise it
                // stays null until launchExec or the first access assigns it.
                private Iterator<ReadableContainer> itc;                
                {
                    if(meState != MeState.Init && 
                            meState != MeState.Ready )
                        itc = lilsOutputContainer.iterator();
                }

                // Runs only when the state is not Finished and both a record channel and a proxy
                // exist. With no record channel it does nothing, and the iterator then reads the
                // list as it is. On failure the state becomes Failed, itc points at whatever
                // containers arrived before the failure, and a ComponentException cause is
                // rethrown directly.
                private void launchExec()
                {
                    try
                    {
                        if  (meState != MeState.Finished &&
                                recordChannel != null &&
                                proxyImplExtension != null)
                        {
                            meState = MeState.Running;
                            launchMe();
                            meState = MeState.Finished;
                            // A fresh iterator is taken after the run because an ArrayList
                            // iterator created before containers were added would fail on its next
                            // use.
                            itc = lilsOutputContainer.iterator();
                        }
                    }
                    catch(MessageException mEx)
                    {
                        meState = MeState.Failed;
                        itc = lilsOutputContainer.iterator();
                        if(log.isEnabled(Level.ERROR))
                        {
                            log.error("ERROR: ", mEx);
                        }
                        Throwable cause = mEx.getCause();
                        if(cause != null && cause instanceof ComponentException)
                        {
                            throw (ComponentException)cause;
                        }
                        BridgeHelpers.makeException(mEx, Messages.CF_ERROR);
                    }
                    catch(ComponentFrameworkException cfEx)
                    {
                        meState = MeState.Failed;
                        itc = lilsOutputContainer.iterator();
                        if(log.isEnabled(Level.ERROR))
                        {
                            log.error("ERROR: ", cfEx);
                        }
                        Throwable cause = cfEx.getCause();
                        if(cause != null && cause instanceof ComponentException)
                        {
                            throw (ComponentException)cause;
                        }
                        // Any framework exception without a ComponentException cause propagates as
                        // is.
                        throw cfEx;
                    }                    
                }

                @Override
                public float getProgress()
                {
                    return progress;
                }

                @Override
                public ReadableContainer next()
                {
                    // Both next and hasNext can start the run, so whichever the caller uses first
                    // does the work. After the state leaves Init and Ready, they only walk the
                    // list.
                    if (meState == MeState.Init || 
                            meState == MeState.Ready )
                    {
                        launchExec();
                    }
                    // Covers the case where launchExec did nothing, for example when no record
                    // channel has been set yet.
                    if (itc == null)
                        itc = lilsOutputContainer.iterator();
                    return  itc.next();                   
                }

                @Override
                public boolean hasNext()
                {
                    if(meState == MeState.Init || 
                            meState == MeState.Ready )
                    {
                        launchExec();
                    }
                    if (itc == null)
                        itc = lilsOutputContainer.iterator();
                    return itc.hasNext();
                }
            };
        }

        @Override
        public String getName()
        {
            // Matches the component id the descriptor reports.
            return "me";
        }      
    }
}
