/*
 * Turns an external component-framework model build into an analytic component that yields its
 * results as containers. After init, setInputData takes the first non-custom record channel and
 * marks the component Ready. The first hasNext or next on the container channel's iterator runs
 * launchALM. launchALM hands the proxy the init info and callbacks, then executes the build. Each
 * container the build reports through notifyContainer is copied into a container from the
 * context's service and appended to outputContainers, which the iterator then walks. The build
 * reads almState, recordChannel, proxyImplExtension and outputContainers, all shared by the outer
 * class and its callbacks.
 */
package com.qualara.ac.legacy.alm;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.EmptyStreemFactoryCallback;
import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.translators.containers.CFToAFContainerTranslator;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelListToPrimitiveTranslatorWithoutCache;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelToRecordIterator;
import com.qualara.ac.legacy.alm.i18n.Messages;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SuppressWarnings("static-access")
public class ALMComponent implements AnalyticComponent, ContainerProducer, MultiDataPass {
	private static final Logger log = Logger.getLogger(ALMComponent.class);
	/**
	 * Returned by getDescriptor and also fed into the execution XML; release sets it to null, so
	 * getDescriptor returns null afterwards.
	 */
	private ALMComponentDescriptor almComponentDescriptor = new ALMComponentDescriptor();
	private Parameters parameters;
	private ComponentContext context;
	/**
	 * Lifecycle flag: Ready after setInputData, Running during the build, then Finished or Failed;
	 * cancel sets Canceled. Iterators launch the build only while it is Init or Ready.
	 */
	private ALMConstants.State almState = ALMConstants.State.Init;
	private RecordChannel recordChannel;
	/**
	 * Written by the notifyProgress callback and read by every iterator's getProgress.
	 */
	private float progress = 0f;
	private ComponentFrameworkProxyImplExtension proxyImplExtension;
	/**
	 * Filled by notifyContainer during the build; cc holds this same list, so clearing it in init
	 * also empties what the channel iterates.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	private ContainerChannel cc = new ALMContainerChannel(outputContainers);

	public ALMComponent() {
		if (log.isEnabledFor(Level.INFO))
			log.info("Load alm component");
	}

	@Override
	public void cancel() {
		if (log.isEnabledFor(Level.INFO))
			log.info("Cancel alm component's execution");
		// Set before the proxy is cancelled, so an iterator touched afterwards no longer launches
		// a build, because Canceled is neither Init nor Ready.
		almState = ALMConstants.State.Canceled;
		// The proxy is null before init and after release; then cancel only changes the state.
		if (proxyImplExtension != null) {
			try {
				proxyImplExtension.cancelExecute();
			} catch (ComponentFrameworkException cfEx) {
				if (log.isEnabledFor(Level.ERROR))
					log.error("ERROR: ", cfEx);
				// A wrapped ComponentException is rethrown as itself so callers see the component
				// error; otherwise the framework exception propagates unchanged.
				Throwable cause = cfEx.getCause();
				if (cause != null && cause instanceof ComponentException)
					throw (ComponentException) cause;
				throw cfEx;
			}
		}
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return almComponentDescriptor;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
		recordChannel = null;
		outputContainers.clear();
		// Each init gets a new proxy, and launchExec needs it to be non-null.
		proxyImplExtension = new ComponentFrameworkProxyImplExtension();
	}

	@Override
	public void release() {
		context = null;
		almComponentDescriptor = null;
		parameters = null;
		recordChannel = null;
		if (proxyImplExtension != null) {
			try {
				proxyImplExtension.close();
			} catch (ComponentFrameworkException cfEx) {
				if (log.isEnabledFor(Level.ERROR))
					log.error("ERROR: ", cfEx);
				Throwable cause = cfEx.getCause();
				if (cause != null && cause instanceof ComponentException)
					throw (ComponentException) cause;
				throw cfEx;

			}
			// Reached only when close succeeds; if close throws, the field keeps the old proxy.
			proxyImplExtension = null;
		}
	}

	/**
	 * Input containers are ignored; the model is built from record data only.
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom record channels are dropped and only the first remaining channel is used; any
		// further channels are ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if (it.hasNext()) {
			RecordChannelListToPrimitiveTranslatorWithoutCache t = new RecordChannelListToPrimitiveTranslatorWithoutCache();
			recordChannel = t.translate(it.next(), new Object[0]);
			almState = ALMConstants.State.Ready;
		} else {
			// With no usable channel the call fails with INVALID_INPUT_DATA, and recordChannel and
			// almState are left unchanged.
			throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA, new Object[0]));
		}
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return cc;
	}

	/**
	 * Names the four containers the build is asked to produce, each flagged true; a new collection
	 * is built on every call.
	 */
	private Collection<Container> getCFOutputContainers() {
		List<Container> outContainers = new ArrayList<Container>();
		outContainers.add(new ContainerExtension("PMML", true));
		outContainers.add(new ContainerExtension("StatXML", true));
		outContainers.add(new ContainerExtension("MergedXML", true));
		outContainers.add(new ContainerExtension("AdpPMML", true));
		return outContainers;
	}

	private final class ALMContainerChannel implements ContainerChannel {
		private final List<ReadableContainer> lrc;

		public ALMContainerChannel(List<ReadableContainer> lrc) {
			this.lrc = lrc;
		}

		@Override
		public ContainerIterator getContainerIterator() {
			return new ContainerIterator() {
				private Iterator<ReadableContainer> itc;

				{
					// If the build has already started or ended, the iterator snapshots the list
					// at once; otherwise itc stays null until hasNext or next launches the build.
					if (almState != ALMConstants.State.Init && almState != ALMConstants.State.Ready) {
						itc = lrc.iterator();
					}
				}

				@Override
				public boolean hasNext() {
					// The first call in Init or Ready state runs the whole build on the caller's
					// thread before anything is returned.
					if (almState == ALMConstants.State.Init || almState == ALMConstants.State.Ready) {
						launchExec();
					}
					// itc is still null when launchExec skipped the build, for example with no
					// record channel; the current list, possibly empty, is then iterated.
					if (itc == null)
						itc = lrc.iterator();
					return itc.hasNext();
				}

				@Override
				public ReadableContainer next() {
					if (almState == ALMConstants.State.Init || almState == ALMConstants.State.Ready) {
						launchExec();
					}
					if (itc == null)
						itc = lrc.iterator();
					// Past the last container this follows the list iterator and throws
					// NoSuchElementException.
					return itc.next();
				}

				// Builds the model on first access and exposes the produced containers
				private void launchExec() {
					try {
						// Without a record channel or proxy nothing runs and the state stays Init
						// or Ready, so the next hasNext tries again.
						if (almState != ALMConstants.State.Finished && recordChannel != null
								&& proxyImplExtension != null) {
							// Running is neither Init nor Ready, so other iterators used during
							// the build do not start a second one.
							almState = ALMConstants.State.Running;
							launchALM();
							almState = ALMConstants.State.Finished;
							// The iterator is recreated after the build so it covers every
							// container that notifyContainer added.
							itc = lrc.iterator();
						}
					} catch (MessageException message) {
						// A failed build still exposes whatever containers were collected before
						// the failure.
						almState = ALMConstants.State.Failed;
						itc = lrc.iterator();
						if (log.isEnabledFor(Level.ERROR))
							log.error("ERROR: ", message);
						Throwable cause = message.getCause();
						if (cause != null && cause instanceof ComponentException)
							throw (ComponentException) cause;
						BridgeHelpers.makeException(message, Messages.CF_ERROR);
					} catch (ComponentFrameworkException cfEx) {
						if (log.isEnabledFor(Level.ERROR))
							log.error("ERROR: ", cfEx);
						Throwable cause = cfEx.getCause();
						if (cause != null && cause instanceof ComponentException)
							throw (ComponentException) cause;
						throw cfEx;
					}
				}

				@Override
				public float getProgress() {
					return progress;
				}
			};
		}

		@Override
		public String getName() {
			return "alm";
		}

	}

	/**
	 * prepare registers the input description and callbacks, and execute then runs the build;
	 * results arrive only through notifyContainer.
	 */
	private void launchALM() {
		if (log.isEnabledFor(Level.INFO))
			log.info("Prepare the CF to build ALM model!");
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
				// The cache limit in KB comes from the context property, or 10 when the property
				// is unset.
				Integer maxCache = context.getProperties().getInt("component.framework.max.cache");
				if (maxCache == null) {
					return 10;
				}
				return maxCache;
			}

			@Override
			public int getMaxCompThreads() {
				// The thread count comes from the context property, or 2 when the property is
				// unset.
				Integer threads = context.getProperties().getInt("component.framework.max.threads");
				if (threads == null) {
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
				// The framework receives the input schema as XML built from the translated record
				// channel's data model.
				return BridgeHelpers.toCFDataModelXML(recordChannel.getDataModel());
			}

			@Override
			public Collection<Container> getInputContainers() {
				return null;
			}

			@Override
			public String getExecutionXML() {
				// Parameters and descriptor are combined into the execution XML that drives the
				// build.
				return BridgeHelpers.toCFExecutionXML(parameters, almComponentDescriptor);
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
				// The context path is resolved from an empty relative path, which gives the
				// context's own base location.
				return new Path(context.resolvePath(""));
			}

			@Override
			public RecordIterator getInputRecordIterator() {
				// Each call wraps recordChannel in a new record iterator for the framework to
				// read.
				RecordChannelToRecordIterator t = new RecordChannelToRecordIterator();
				return t.translate(recordChannel, new Object[0]);
			}

		}, new NotificationCallback() {

			@Override
			public int invokeJob(ExecDistributedPlanSetting execSetting) {
				// A -1 result signals that no distributed job is started.
				return -1;
			}

			@Override
			public void interactiveNotify(String message) {

			}

			@Override
			public void notifyProgress(ComponentFrameworkEvent cfEvent) {
				// Events with a non-positive step or total are ignored and leave the last progress
				// value in place.
				if (cfEvent != null && cfEvent.getCurrentStep() > 0 && cfEvent.getTotalSeps() > 0) {
					progress = (float) (cfEvent.getCurrentStep() / cfEvent.getTotalSeps());
				}

			}

			@Override
			public void notifyDataModel(String dataModel) {

			}

			@Override
			public void notifyContainer(String containerId, byte[] containerStream) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("containerId:" + containerId + ",containerStream length:" + containerStream.length);
				// Each reported id gets its own container from the context service, named by the
				// same id in its metadata, and it is opened before any data is written.
				WritableContainer outContainer = context.getContainerService().buildContainer(containerId,
						new MetaData(new Tuple2("name", containerId)));
				outContainer.open();
				boolean isClose = false;
				try {
					CFToAFContainerTranslator containerTranslator = new CFToAFContainerTranslator();
					// The translator writes the framework byte stream into the open container and
					// returns the container that is then closed and read.
					outContainer = containerTranslator.translate(containerStream, outContainer, new Object[0]);
					IOUtils.close(outContainer);
					// The flag records the successful close so the finally block does not close
					// the container a second time.
					isClose = true;
					// A container joins the output list only after it has been written and closed.
					outputContainers.add(outContainer.asReadableContainer());
				} catch (TranslationException transEx) {
					// A null, empty or one-byte stream counts as a container that was not
					// generated and is logged as a warning. Other translation failures are logged
					// as errors and fail the build. In both cases nothing is added to the output list.
					if (containerStream == null || containerStream.length == 0 || containerStream.length == 1) {
						if (log.isEnabledFor(Level.WARN))
							log.warn("Container " + containerId + " was not generated.");
					} else {
						if (log.isEnabledFor(Level.ERROR))
							log.error(transEx);
						// Wrapping the error as a ComponentException with CF_ERROR stops the build
						// at this container.
						throw new ComponentException(new LocMsg(Messages.CF_ERROR, transEx.getMessage()), transEx);
					}
				} finally {
					// On every failure path the container is still closed.
					if (!isClose)
						IOUtils.close(outContainer);
				}
			}

			@Override
			public void notifyContainer(String containerId, String containerPath) {

			}

			@Override
			public int getProgress() {
				// The callback itself reports 0; the component's real progress is tracked
				// separately in progress.
				return 0;
			}
		}, new EmptyStreemFactoryCallback());
		if (log.isEnabledFor(Level.INFO))
			log.info("Build ALM model!");
		// execute(true) runs the build; every container produced along the way comes back through
		// notifyContainer.
		proxyImplExtension.execute(true);
	}

}
