/*
 * Combines several base models into one ensemble PMML model and a matching statistics XML, which
 * it offers to the framework as two output containers. init reads the model cap and the
 * categorical and continuous combination methods, and keeps the context that is later used to
 * build containers. setInputContainers sorts the incoming containers by their "aeName" metadata
 * into the two reference documents and the base-model lists. It then pairs the base lists into a
 * sorted, size-capped model set and passes that set to EnsembleGenerator. The serialized results
 * become the "OutputPMML" and "OutputStatXML" containers, which getContainerChannel iterates, so
 * it must be called after setInputContainers.
 */
package com.qualara.ac.ensembler;

import com.qualara.ac.ensembler.i18n.Messages;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;
import com.qualara.xml.XmlElem;
import com.qualara.xml.XmlWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Component to perform ensemble of multiple models
 * 
 */
public class EnsemblerComponent implements AnalyticComponent, ContainerProducer {

	private static final Logger log = LogManager.getLogger(EnsemblerComponent.class);
	/**
	 * Slack added to numberOfModels before the model set is trimmed during loading, so trimming
	 * does not run on every addition while few models have arrived.
	 */
	private static final int CONTAINER_CHECK_TRASHOLD = 10;

	/**
	 * TreeSet keeps the models in BaseModel's natural order, and models that compare equal are
	 * kept only once, so the cap keeps the first models in that order.
	 */
	private Set<BaseModel> models = new TreeSet<BaseModel>();
	/**
	 * Default cap of 10, which init replaces when the MAX_BASE_MODEL_NUM parameter is present.
	 */
	private int numberOfModels = 10;
	private String ensembleCatMethod = "";
	private String ensembleConMethod = "";
	/**
	 * Filled by writeSimpleContainer and read by the channel returned from getContainerChannel.
	 */
	private final List<ReadableContainer> ensembledContainer = new ArrayList<ReadableContainer>();
	private XmlElem referencePmml;
	private XmlElem referenceStatXml;

	/**
	 * Set in init and used by writeSimpleContainer, so init must run before setInputContainers.
	 */
	private ComponentContext context;

	public ComponentDescriptor getDescriptor() {
		return new EnsemblerComponentDescriptor();
	}

	/**
	 * Initialize component with parameters: number of models, ensemble methods
	 * for categorical and continuos variables
	 */
	public void init(final ComponentContext context, final Parameters parameters) {
		this.context = context;
		Parameter param = parameters.getParameter(EnsemblerComponentDescriptor.MAX_BASE_MODEL_NUM);
		if (param != null) {
			// The parameter value is unboxed to long and then narrowed to int, so a value outside
			// the int range wraps.
			numberOfModels = (int) (long) ((IntParamValue) param.getValue()).getValue();
		}

		param = parameters.getParameter(EnsemblerComponentDescriptor.ENSEMBLE_CAT_METHOD);
		if (param != null) {
			ensembleCatMethod = ((StringParamValue) param.getValue()).getValue();
		}

		param = parameters.getParameter(EnsemblerComponentDescriptor.ENSEMBLE_CON_METHOD);
		if (param != null) {
			ensembleConMethod = ((StringParamValue) param.getValue()).getValue();
		}

		if (log.isEnabled(Level.DEBUG)) {
			log.debug(toString());
		}
	}

	/**
	 * Set input containers with models.
	 * 
	 * Input containers can be: "REFPMML", "REFSTATXML", "BASEPMML*",
	 * "BASESTATXML*"
	 */
	public void setInputContainers(final TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first channel produced by the builder is read.
		ContainerChannel inContainers = inputContainers.build().next();

		List<ReadableContainer> pmmlContainers = new ArrayList<ReadableContainer>();
		List<ReadableContainer> statXmlContainers = new ArrayList<ReadableContainer>();

		final ContainerIterator contIt = inContainers.getContainerIterator();

		while (contIt.hasNext()) {
			ReadableContainer container = contIt.next();

			try {
				container.open();

				// The "aeName" attribute decides the role; any other name, or a missing one, is
				// logged and the container is skipped.
				final String aeName = container.getMetaData().getAttribute("aeName");

				if ("REFPMML".equals(aeName)) {
					ContainerReadEntry entry = container.getEntry("MAIN");
					// The reference XML is parsed here, before the finally block closes the
					// container.
					referencePmml = XmlElem.fromReader(new InputStreamReader(entry.getData(), StandardCharsets.UTF_8)).asElem();
				} else if ("REFSTATXML".equals(aeName)) {
					ContainerReadEntry entry = container.getEntry("MAIN");
					referenceStatXml = XmlElem.fromReader(new InputStreamReader(entry.getData(), StandardCharsets.UTF_8)).asElem();
				} else if (aeName != null && aeName.startsWith("BASEPMML")) {
					pmmlContainers.add(container);
				} else if (aeName != null && aeName.startsWith("BASESTATXML")) {
					statXmlContainers.add(container);
				} else {
					if (log.isEnabled(Level.ERROR)) {
						log.error("Unknown container " + container.getName());
					}
				}

			} finally {
				IOUtils.close(container);
			}
		}

		// Both reference documents are required; without either one nothing is generated and the
		// component fails.
		if (referencePmml == null || referenceStatXml == null) {
			if (log.isEnabled(Level.ERROR)) {
				log.error("Reference model is missing: pmml(" + referencePmml + "); statxml(" + referenceStatXml + ")");
			}
			throw new ComponentException(new LocMsg(Messages.REFERENCE_MODELS_NOT_FOUND));
		}

		processingModelsContainers(pmmlContainers, statXmlContainers);

		XmlElem ensemblePMML = EnsembleGenerator.ensemblePMML(models, referencePmml);

		XmlElem ensembleStatXml = EnsembleGenerator.ensembleStatXml(models, ensembleCatMethod, ensembleConMethod,
				ensemblePMML, referenceStatXml);
		
		// If either generator returns null, no output container is written and the channel yields
		// nothing.
		if (ensemblePMML != null && ensembleStatXml != null) {

			StringWriter swPmml = new StringWriter();
			XmlWriter writer = new XmlWriter(swPmml, false);
			ensemblePMML.toXml(writer);
			writer.close();
			String rawPmml = swPmml.toString();
			// Rewrites the first "xmlns:=" emitted by the writer into a plain default-namespace
			// declaration "xmlns=".
			rawPmml = rawPmml.replaceFirst("xmlns:=", "xmlns=");
			StringWriter swStatXml = new StringWriter();
			writer = new XmlWriter(swStatXml, false);
			ensembleStatXml.toXml(writer);
			writer.close();
			String rawStatXml = swStatXml.toString();
			rawStatXml = rawStatXml.replaceFirst("xmlns:=", "xmlns=");

			try {
				writeSimpleContainer("OutputPMML", rawPmml.getBytes("UTF-8"), new Tuple2<String, String>("mime-type",
						MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType()));
				writeSimpleContainer("OutputStatXML", rawStatXml.getBytes("UTF-8"), new Tuple2<String, String>(
						"mime-type", MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType()));
			} catch (UnsupportedEncodingException e) {
				if (log.isEnabled(Level.ERROR)) {
					log.error(e);
				}
				throw new ComponentException(new LocMsg(Messages.INTERNAL_ERROR_OCCURED));
			}
		}
	}

	/**
	 * Function to write in container result of ensembler
	 * 
	 * @param containerName
	 *            Output container name.
	 * @param raw
	 *            Data to write.
	 * @param metaData
	 *            Container metadata.
	 */
	private void writeSimpleContainer(final String containerName, final byte[] raw,
			Tuple2<String, String> metaData) {
		
		// Each container is named after containerName and records that name in its own metadata.
		WritableContainer outContainer = context.getContainerService().buildContainer(containerName,
				new MetaData(new Tuple2<String, Object>("name", containerName)));

		outContainer.open();

		// Marks whether the container was closed on the success path, so the finally block closes
		// it only after a failure.
		boolean isClose = false;
		try {
			ContainerEntry entry = new ContainerEntry("MAIN", new MetaData(metaData));

			OutputStream os = outContainer.createEntry(entry);
			// The entry stream is closed before the container, so the data is written before the
			// container is sealed and turned into a readable one.
			os.write(raw);
			os.close();
			outContainer.close();

			isClose = true;

			ensembledContainer.add(outContainer.asReadableContainer());
		} catch (IOException ioEx) {
			if (log.isEnabled(Level.ERROR)) {
				log.error(ioEx);
			}
			throw new ComponentException(new LocMsg(Messages.IO_ERROR_OCCURED, EnsemblerComponent.class
					.getClassLoader()));
		} finally {
			if (!isClose) {
				IOUtils.close(outContainer);
			}
		}
	}

	/**
	 * Create models form pmml and statxml containers.
	 * 
	 * @param pmmlChannel
	 *            List of pmml containers.
	 * @param statXmlChannel
	 *            List of statxml containers.
	 */
	private void processingModelsContainers(List<ReadableContainer> pmmlChannel,
			List<ReadableContainer> statXmlChannel) {
		// At least one base PMML container and one base statistics container are required.
		if (!(pmmlChannel.size() > 0 && statXmlChannel.size() > 0)) {
			throw new ComponentException(new LocMsg(Messages.ENSEMBLING_MODELS_NOT_FOUND));
		}

		int containersNo = 0;
		Iterator<ReadableContainer> pmmlIt = pmmlChannel.iterator();
		Iterator<ReadableContainer> statXmlIt = statXmlChannel.iterator();

		while (pmmlIt.hasNext()) {
			// Pairs the i-th PMML container with the i-th statistics container in arrival order,
			// so the two lists must match one to one.
			models.add(new BaseModel(pmmlIt.next(), statXmlIt.next(), false));
			containersNo++;

			// check max elements in the set
			if (containersNo >= (numberOfModels + CONTAINER_CHECK_TRASHOLD)) {
				models = getFirstN(numberOfModels, models);
			}
		}
		// The final trim caps the result at numberOfModels when fewer containers arrived than the
		// threshold needs.
		models = getFirstN(numberOfModels, models);
	}

	public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
		// We don't use input data
	}

	public void release() {
		// Trivial
	}

	public void cancel() {
		// Trivial
	}

	public ContainerChannel getContainerChannel() {
		return new ContainerChannel() {

			private Iterator<ReadableContainer> contIter = null;
			private int contIterCount;

			{
				// The iterator is taken when the channel is created, so ensembledContainer must
				// already be filled. Every ContainerIterator from this channel shares it, so a
				// second iterator sees only what the first left.
				contIter = ensembledContainer.iterator();
				contIterCount = 0;
			}

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {

					public boolean hasNext() {
						return contIter.hasNext();
					}

					public ReadableContainer next() {
						contIterCount++;
						return contIter.next();
					}

					public float getProgress() {
						// Progress depends only on how many containers were taken. With the two
						// outputs, it reads 0 before the first, 0.1 after it, and 1.0 after the
						// second.
						switch (contIterCount) {
						case 0:
							return 0.0f;
						case 1:
							return 0.1f;
						default:
							return 1.0f;
						}
					}
				};
			}

			public String getName() {
				return "ensembledModelChannel";
			}
		};
	}

	@Override
	public String toString() {
		return "EnsemblerComponent [numberOfModels=" + numberOfModels + ", ensembleCatMethod=" + ensembleCatMethod
				+ ", ensembleConMethod=" + ensembleConMethod + "]";
	}
	
	/**
	 * Function to get n first elements from Set. The result keeps the
	 * elements sorted so later additions are still ordered.
	 * 
	 * @param num Number if elements to get
	 * @param set Set to get elements from
	 *  
	 * @return Reference of number elements 
	 */
	private <T> Set<T> getFirstN(int num, Set<T> set) {
	    // Copies the first num elements in the source set's iteration order into a new TreeSet; if
	    // num is zero or less, the result is empty.
	    Set<T> target = new TreeSet<T>();
	    Iterator<T> iterator = set.iterator();
	    for (int pos = 0; iterator.hasNext() && pos < num; pos++) {
	        target.add(iterator.next());
	    }
	    return target;
	}
}
