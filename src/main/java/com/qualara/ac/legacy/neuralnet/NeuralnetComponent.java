/*
 * Runs a neural-network model build through a component framework proxy and serves the resulting
 * containers through a pull-style container channel. After init and setInputData, the first
 * hasNext or next on a container iterator starts the job: a heartbeat thread starts, the proxy is
 * prepared with execution settings and a callback, and execute runs it. The callback turns each
 * delivered container stream into a readable container and appends it to the shared output list,
 * which iterators then walk. The state field decides whether an iterator launches the job or only
 * reads the list, so later iterators replay the same outputs; release stops the heartbeat and
 * closes the proxy.
 */
package com.qualara.ac.legacy.neuralnet;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.EmptyStreemFactoryCallback;
import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.translators.containers.CFToAFContainerTranslator;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelListToPrimitiveTranslatorWithoutCache;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelToRecordIterator;
import com.qualara.ac.legacy.neuralnet.i18n.Messages;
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
import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.api.MsgType;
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

public class NeuralnetComponent implements AnalyticComponent, ContainerProducer, MultiDataPass {
	
	/*
	 * Logger for this class 
	 */
	private static final Logger log = LogManager
			.getLogger(NeuralnetComponent.class);

	private NeuralnetComponentDescriptor nnComponentDescriptor = new NeuralnetComponentDescriptor();
	private ComponentContext context;
	private Parameters parameters;
	private RecordChannel recordChannel;
	/**
	 * The same list instance is handed to the container channel below, so it must be declared
	 * before cc for that initializer to see a non-null list; notifyContainer appends to it and
	 * iterators read it.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	/**
	 * Written by the callback's notifyProgress and returned by every iterator's getProgress.
	 */
	private float progress = 0.0f;
	/**
	 * Init at construction, Ready after setInputData, Running, Finished or Failed inside
	 * launchExec, and Canceled from cancel; only Init and Ready let an iterator launch the job.
	 */
	private NeuralnetConstants.State nnState=NeuralnetConstants.State.Init;
	
	/**
	 * Null whenever no heartbeat thread is running, which lets destroyKeepAliveThread return
	 * early.
	 */
	private Thread keepAliveThread=null;
   
	private ComponentFrameworkProxyImplExtension proxyImplExtension;

	/* since we support multi-data pass, getContainerChannel just returns the 
     cc, then getContainerIterator will hasNext()/next() loop through the list,
     the first time will do all the work.
	 *(non-Javadoc)
	 * @see com.qualara.analyticframework.componentapi.AnalyticComponent#getContainerChannel()
	 */
	private ContainerChannel cc = new NeuralnetContainerChannel(outputContainers);

	/*
	 * User cancel NN component
	 */
	public void cancel() {

		if(log.isEnabled(Level.INFO))
			log.info("Cancel neuralnet component's execution");

		// The state is set before the proxy call, so even if cancelExecute throws, later iterators
		// no longer try to launch the job.
		nnState = NeuralnetConstants.State.Canceled;
		if(proxyImplExtension != null) {
			try{
			proxyImplExtension.cancelExecute();
			} catch (ComponentFrameworkException cfEx) {
				if(log.isEnabled(Level.ERROR))
					log.error("ERROR: ", cfEx);
				// A framework exception that wraps a ComponentException is rethrown as that cause;
				// any other is rethrown as is, so both must be unchecked because cancel declares
				// none.
				Throwable cause = cfEx.getCause();
				if(cause != null && cause instanceof ComponentException)
					throw (ComponentException)cause;
				throw cfEx;
			}
		}
	}


	public ContainerChannel getContainerChannel() {
		return cc;
	}

	public ComponentDescriptor getDescriptor() {
		return nnComponentDescriptor;
	}

	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
		// Clearing the channel keeps launchExec from starting a job until setInputData supplies
		// input.
		this.recordChannel = null;
		// Drops containers from an earlier run so iterators only see this run's outputs.
		outputContainers.clear();
	  // Each init gets a fresh proxy, which release later closes.
	  this.proxyImplExtension = new ComponentFrameworkProxyImplExtension();
	}

	/**
	 * Input containers are ignored; the job's init info and the descriptor both report none.
	 */
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first channel left after custom channels are filtered out is used; any further
		// channels are ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if(it.hasNext()) {
		  this.recordChannel = new RecordChannelListToPrimitiveTranslatorWithoutCache().translate(it.next());
		  // With no usable channel the exception below is thrown and the state is left unchanged.
		  nnState = NeuralnetConstants.State.Ready;
		}
		else
			throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA));
	}
	

	public void release() {
		// The heartbeat thread is joined before context is cleared, so it stops sending messages
		// through a context that is going away.
		destroyKeepAliveThread();
		context  = null;
		nnComponentDescriptor = null;
		parameters = null;
		recordChannel = null;
		if(proxyImplExtension != null) {
			try {
				proxyImplExtension.close();
			} catch(ComponentFrameworkException cfEx) {
				if(log.isEnabled(Level.ERROR))
					log.error("ERROR: ", cfEx);
				Throwable cause = cfEx.getCause();
				if(cause != null && cause instanceof ComponentException)
					throw (ComponentException)cause;
				throw cfEx;
			}
			// The field is cleared only after a successful close; if close throws, the proxy
			// reference stays set.
			proxyImplExtension=null;
		}
	}

	public NeuralnetComponent() {
		if(log.isEnabled(Level.INFO))
			log.info("Load neuralnet component");
	}


	/**
	 * Get a collection of output containers.
	 * 
	 * @return the PMML, StatXML and SaveXML containers
	 */
	private Collection<Container> getCFOutputContainers(){
		// Same three ids, in the same order, as the descriptor's getOutputContainers.
		List<Container> outContainers = new ArrayList<Container>();
		outContainers.add(new ContainerExtension(NeuralnetConstants.PMML_ID,true));
		outContainers.add(new ContainerExtension(NeuralnetConstants.STAT_XML_ID,true));
		outContainers.add(new ContainerExtension(NeuralnetConstants.SAVE_XML_ID,true));
		return outContainers;
	}
	
	
	/**
	 * Sends a TRACE heartbeat message every 30 seconds while context and its message service are
	 * non-null, and stops when interrupted.
	 */
	private void createKeepAliveThread() {

		keepAliveThread = new Thread(new Runnable() {
			public void run() {
				if(log.isEnabled(Level.DEBUG)) {
					log.debug("starting neuralnet keepalive thread");
				}
				// Thread.interrupted clears the flag as it checks it, so an interrupt that arrives
				// between sleeps ends the loop here.
				while(!Thread.interrupted()) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						// An interrupt during sleep throws and clears the flag, so the loop
						// condition would not see it; returning is the only exit on that path.
						return;
					}
					if(context!=null && context.getMessageService() != null) {
						context.getMessageService().sendMessage(new Message() {
							public LocMsg getLocMsg() { return new LocMsg(Messages.HEARTBEAT); }
							public MsgType getMsgType() { return MsgType.TRACE; }
						});
						if(log.isEnabled(Level.DEBUG)) {
							log.debug("neuralnet keepalive thread sent hearbeat");
						}
					}
				}
			}
		}, "NeuralNet KeepAlive Thread");
			
			keepAliveThread.start();
		}

	private void destroyKeepAliveThread() {
		
		if(log.isEnabled(Level.DEBUG)) {
			log.debug("stopping neuralnet keepalive thread");
		}
		// no thread was started if the model was never built
		if(keepAliveThread == null) {
			return;
		}
		// ask heartbeat thread to stop
		keepAliveThread.interrupt();
		// wait to join 
		try {
			keepAliveThread.join();
			if(log.isEnabled(Level.DEBUG)) {
				log.debug("stopped neuralnet keepalive thread");
			}
		} catch (InterruptedException e) {
			if(log.isEnabled(Level.WARN)) {
				log.warn("Interrupted while waiting for keep-alive thread to terminate: ", e);
			}
		}
		// Cleared on both the normal and the interrupted path, so a second call returns early.
		keepAliveThread = null;
	}
	
	private void launchNN() throws MessageException{
		//Launch NN job
		if(log.isEnabled(Level.INFO))
			log.info("Prepare the CF to build NN model!");
    // Started before prepare, so heartbeats keep flowing during both prepare and execute.
    createKeepAliveThread();
		// Supplies the job settings: execution id, execution XML from the parameters and
		// descriptor, data model from the input channel, context path, seed, English locale and
		// thread and cache limits.
		proxyImplExtension.prepare(new InitInfoExtension() {
			public Collection<Container> getInputContainers() {
				return null;
			}

			public Collection<Container> getOutputContainers() {
				return getCFOutputContainers();
			}

			public String getExecutionId() {
				return context.getExecutionId();
			}

			public String getExecutionXML() {
				return BridgeHelpers.toCFExecutionXML(parameters, nnComponentDescriptor);
			}

			public String getInputDataModel() {
				return BridgeHelpers.toCFDataModelXML(recordChannel.getDataModel());
			}

			public Path getContextPath() {
				return new Path(context.resolvePath(""));
			}

			public int getContextSeed() {
				return context.getContextSeed();
			}

			public Locale getLocale() {
				return Locale.ENGLISH;
			}

			public int getParallelSlots() {
				return 0;
			}

			public int getMaxCompThreads() {
				Integer threads = context.getProperties().getInt("component.framework.max.threads");
				// With the property unset, the job gets 2 threads.
				if(threads == null)
					return 2;
				return threads;
			}

			public int getMaxKbMemCache() {
				Integer maxCache = context.getProperties().getInt("component.framework.max.cache");
				// With the property unset, the cache limit is 10.
				if(maxCache == null)
					return 10;
				return maxCache;
			}

			public RecordIterator getInputRecordIterator() {
				// Each call builds a new iterator over the same input channel.
				return new RecordChannelToRecordIterator().translate(recordChannel);
			}

			public boolean hasModelCapabilitiesSupport() {
				return false;
			}

		}, new NotificationCallback() {

			public int invokeJob(ExecDistributedPlanSetting event){
				return -1;
			}

			public void notifyProgress(ComponentFrameworkEvent event) {
				// Ignores null events and events with a zero step or total, so the division never
				// has a zero divisor and progress keeps its last value.
				if(event != null && event.getCurrentStep() > 0 && event.getTotalSeps() > 0) {
				  progress = (float) (event.getCurrentStep() / event.getTotalSeps());
				}
			}

			public void notifyDataModel(String dataModel){

			}

			public int getProgress(){
				return 0;
			}

			// Each stream becomes one named container appended to the output list, so iterators
			// yield containers in the order they are delivered.
			public void notifyContainer(String containerId, byte[] containerStream){
				if(log.isEnabled(Level.DEBUG))
					log.debug("containerId:" + containerId + ",containerStream length:" + containerStream.length);
				WritableContainer outContainer = context.getContainerService().buildContainer(containerId, new MetaData(new Tuple2("name",containerId)));
				outContainer.open();
				//Translate the CF container stream (PMML, SaveXML or StatXML) into the AF container
				boolean isClose=false;
				try {
					 CFToAFContainerTranslator containerTranslator = new CFToAFContainerTranslator();
				 	 outContainer = containerTranslator.translate(containerStream, outContainer);
				 	 IOUtils.close(outContainer);
				 	isClose=true;
					 outputContainers.add(outContainer.asReadableContainer());
				 } catch(TranslationException transEx) {
					// On failure nothing is added to the output list for this id.
					if(log.isEnabled(Level.ERROR))
					  log.error(transEx);
					// A null, empty or one-byte stream is a container the framework did not produce.
					if(containerStream != null && containerStream.length > 1)
						throw new ComponentException(new LocMsg(Messages.CF_ERROR, transEx.getMessage()), transEx);
				 } finally {
					if(!isClose)
						IOUtils.close(outContainer);
				 }

			}

			// Path-based deliveries are ignored; only byte streams produce output containers.
			public void notifyContainer(String containerId, String containerPath){}

			public void interactiveNotify(String event){


			}
		}, new EmptyStreemFactoryCallback());

		if(log.isEnabled(Level.INFO))
			log.info("Build NN model!");
		//Runs the actual execution
	    this.proxyImplExtension.execute(true);

	}


	/**
	 * Channel over the output containers; the first iteration
	 * launches the NN job.
	 */
	private final class NeuralnetContainerChannel implements ContainerChannel {
		/**
		 * Shares the component's output list, so containers appended by the callback are visible
		 * to iterators created afterwards.
		 */
		private final List<ReadableContainer> lrc;

		private NeuralnetContainerChannel(List<ReadableContainer> lrc) {
			this.lrc = lrc;
		}

		/**
		 * Each call returns a new iterator, so after the job has run every pass replays the output
		 * list from the start.
		 */
		public ContainerIterator getContainerIterator() {
			return new ContainerIterator() {
				private Iterator<ReadableContainer> itc;

				{

					// Once the job has left Init or Ready, the iterator reads the list right away;
					// otherwise itc stays null until launchExec or the fallback in hasNext and
					// next sets it.
					if(nnState != NeuralnetConstants.State.Init && nnState != NeuralnetConstants.State.Ready)
						itc = lrc.iterator();
				}

				private void launchExec() {
					try{
						// If setInputData was never called, recordChannel is null, nothing runs
						// and the state stays Init, so hasNext falls through to the empty list and
						// returns false.
						if(nnState != NeuralnetConstants.State.Finished && recordChannel!= null && proxyImplExtension!=null) {
							// Set before launching so a reentrant hasNext or next, which only
							// launches from Init or Ready, does not start a second job.
							nnState = NeuralnetConstants.State.Running;
							launchNN();
							nnState = NeuralnetConstants.State.Finished;
							// Created after the job so the iterator covers every container
							// delivered during execution.
							itc = lrc.iterator();
						}
					} catch (MessageException message) {
						// The iterator still covers any containers delivered before the failure.
						nnState = NeuralnetConstants.State.Failed;
						itc = lrc.iterator();
						if(log.isEnabled(Level.ERROR))
							log.error("ERROR: ", message);
						Throwable cause = message.getCause();
						if(cause != null && cause instanceof ComponentException)
							throw (ComponentException)cause;
						BridgeHelpers.makeException(message, Messages.CF_ERROR);
					} catch(ComponentFrameworkException cfEx) {
						if(log.isEnabled(Level.ERROR))
							log.error("ERROR: ", cfEx);
						Throwable cause = cfEx.getCause();
						if(cause != null && cause instanceof ComponentException)
							throw (ComponentException)cause;
						throw cfEx;
					}
				}

				public float getProgress() {
					return progress;
				}

				/**
				 * getContainerChannel is called, then this method is called.
				 * If we don't have output container yet, we have to launch the NN job
				 */
				public ReadableContainer next() {
					// Both next and hasNext can launch, so whichever the caller uses first runs
					// the job.
					if(nnState == NeuralnetConstants.State.Init || nnState == NeuralnetConstants.State.Ready) {
						launchExec();
					}
					// Covers the cases where launchExec did not run the job or left itc unset.
					if (itc == null)
						itc = lrc.iterator();
					return itc.next();
				}

				public boolean hasNext() {
					if(nnState == NeuralnetConstants.State.Init || nnState == NeuralnetConstants.State.Ready) {
						launchExec();
					}
					if (itc == null)
						itc = lrc.iterator();
					return itc.hasNext();
				}
			};
		}

		public String getName() {
			return "neralnet";
		}
	}

}
