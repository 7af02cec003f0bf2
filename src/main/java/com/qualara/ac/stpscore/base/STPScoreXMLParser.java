/*
 * Reads an STP model description and keeps what scoring needs: the data dictionary, factor and
 * covariate names, parameter positions, the time field and the location fields. The channel
 * constructor reads only the first container, because findSTPXML and parseSTPXML either succeed or
 * throw. findSTPXML finds STPXML.xml and counts its companion entries. parseSTPXML then walks the
 * root element's children with a StAX reader and fills the fields and flags as tags appear.
 * isValidSTPXML checks the collected state, and an incomplete model throws. enableScore is later
 * given the input data and checks that every field the model refers to is present.
 */
package com.qualara.ac.stpscore.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class STPScoreXMLParser {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private static final Logger logger = Logger
			.getLogger(STPScoreXMLParser.class);

	/**
	 * Filled from DataDictionary. parsePredictorList resolves predictor names through it, so
	 * DataDictionary must precede FactorList and CovariateList in the XML, or getVar is called on
	 * null.
	 */
	private VarList scoreDataDicts = null;
	/**
	 * Stays null when the model has no FactorList, and enableScore then skips it. The same holds
	 * for covariatesList.
	 */
	private List<String> factorsList = null;
	private List<String> covariatesList = null;

	/**
	 * Maps each Parameter name to its zero-based position in document order. It must be non-empty
	 * for the model to count as valid.
	 */
	private Map<String, Integer> parameterList = null;

	/**
	 * These flags are set just by the presence of their tags. isValidSTPXML requires every one of
	 * them.
	 */
	private boolean hasSpatialTemporalRegression = false;
	private boolean hasARModel = false;
	private String timeField = ""; //$NON-NLS-1$
	/**
	 * Holds the field attribute of each Coordinates element, in document order.
	 */
	private List<String> locations = new ArrayList<String>();
	/**
	 * Set when a Coordinates element is met, not when the TrainingInstances element is met.
	 */
	private boolean hasTrainingInstances = false;

	private boolean hasSpatialCovarianceST = false;

	public STPScoreXMLParser() {
	}

	/**
	 * A null stream leaves every field at its default and raises no error.
	 */
	public STPScoreXMLParser(InputStream stpXML) {
		// read from STPXML.xml
		if (stpXML != null) {
			parseSTPXML(stpXML);
		}
	}

	public STPScoreXMLParser(ContainerChannel containerChannel) {
		boolean isValid = false;
		if (containerChannel != null) {
			ContainerIterator iterator = containerChannel
					.getContainerIterator();
			if (iterator != null) {
				// parseSTPXML returns true or throws, so this loop never goes past the first
				// container.
				while (!isValid && iterator.hasNext()) {
					ReadableContainer container = iterator.next();
					// The container is opened before its entries are read. The finally block
					// closes both the entry stream and the container, even when finding or parsing
					// throws.
					container.open();
					InputStream stpXML = null;
					try {
						stpXML = findSTPXML(container);
						isValid = parseSTPXML(stpXML);
					} finally {
						IOUtils.close(stpXML, container);
					}
				}
			}
		}
	}

	protected boolean isValidSTPXML() {
		return scoreDataDicts != null && parameterList != null
				&& !parameterList.isEmpty()
				&& hasSpatialTemporalRegression && hasARModel
				&& hasTrainingInstances && !timeField.isEmpty()
				&& !locations.isEmpty() && hasSpatialCovarianceST;
	}

	/**
	 * Builds a comma-separated list of missing field names for the error message and returns true
	 * or throws. For example, with time field t, locations x and y, and input lacking t and y, the
	 * message lists "t, y". Null input, an empty time field or no locations also throw, without
	 * adding any name.
	 */
	public boolean enableScore(VarList inputData) {
		boolean enable = false;
		StringBuilder mised = new StringBuilder();
		if (inputData != null) {
			enable = true;
			if (timeField.isEmpty()) {
				enable = false;
			} else {
				if (!inputData.contains(timeField)) {
					enable = false;
					mised.append(timeField);
				}
			}
			if (locations.isEmpty()) {
				enable = false;
			} else {
				for (String location : locations) {
					if (!inputData.contains(location)) {
						enable = false;
						// A separator is added only between names, never before the first.
						if (mised.length() > 0) {
							mised.append(", "); //$NON-NLS-1$
						}
						mised.append(location);
					}
				}				
			}

			if (factorsList != null && !factorsList.isEmpty()) {
				for (String field : factorsList) {
					if (!inputData.contains(field)) {
						enable = false;
						if (mised.length() > 0) {
							mised.append(", "); //$NON-NLS-1$
						}
						mised.append(field);
					}
				}
			}
			if (covariatesList != null && !covariatesList.isEmpty()) {
				for (String field : covariatesList) {
					if (!inputData.contains(field)) {
						enable = false;
						if (mised.length() > 0) {
							mised.append(", "); //$NON-NLS-1$
						}
						mised.append(field);
					}
				}
			}
		}
		if (!enable) {
			throw new ACException(
					ACStemMessages.INPUT_DATA_NOT_FIT_STP_OR_PPM_MODEL,
					new Object[] { mised.toString() });
		}
		return enable;
	}

	public VarList getScoreDataDicts() {
		return scoreDataDicts;
	}

	public List<String> getFactorsList() {
		return factorsList;
	}

	public List<String> getCovariatesList() {
		return covariatesList;
	}

	public String getTimeField() {
		return timeField;
	}

	public List<String> getLocations() {
		return locations;
	}

	/**
	 * Counts entries whose names match the nine known files exactly and case-sensitively. A set
	 * holds each name once, so the count reaches 9 only when all nine are present. For example, a
	 * container missing BetaCovarianceMatrix.xml counts 8 and is rejected. A container with at
	 * most one entry skips the loop and fails as having no STPXML. The returned stream is left
	 * open for the caller to close.
	 */
	public InputStream findSTPXML(ReadableContainer container) {
		int requiredFiles = 0;
		InputStream stpXML = null;
		Set<String> keys = container.getEntriesSet();
		if (keys.size() > 1) {
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.compareTo("STPXML.xml") == 0) { //$NON-NLS-1$
					final ContainerReadEntry entry = container.getEntry(key);
					stpXML = entry.getData();
					logger.debug("find STPXML.xml"); //$NON-NLS-1$
					requiredFiles++;
				} else if (key
						.compareTo("TrainingInstances.csv") == 0) { //$NON-NLS-1$
					requiredFiles++;
				} else if (key
						.compareTo("TrainingInstances.xml") == 0) { //$NON-NLS-1$
					requiredFiles++;
				} else if (key
						.compareTo("SpatialCovarianceMatrix.csv") == 0) { //$NON-NLS-1$
					requiredFiles++;
				} else if (key
						.compareTo("SpatialCovarianceMatrix.xml") == 0) { //$NON-NLS-1$
					requiredFiles++;
				} else if (key
						.compareTo("InverseOfSpatialCovarianceMatrix.csv") == 0) { //$NON-NLS-1$
					requiredFiles++;
				} else if (key
						.compareTo("InverseOfSpatialCovarianceMatrix.xml") == 0) { //$NON-NLS-1$
					requiredFiles++;
				} else if (key
						.compareTo("BetaCovarianceMatrix.csv") == 0) { //$NON-NLS-1$
					requiredFiles++;
				} else if (key
						.compareTo("BetaCovarianceMatrix.xml") == 0) { //$NON-NLS-1$
					requiredFiles++;
				}
			}
		}
		// A missing STPXML.xml is reported before a wrong companion count.
		if (stpXML == null) {
			throw new ACException(ACMessages.PMML_NOT_EXISTING);
		}
		final int STP_REQUIRED_FILES = 9;
		if (requiredFiles != STP_REQUIRED_FILES) {
			String nm = "STP"; //$NON-NLS-1$
			throw new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL,
					new Object[] { nm });
		}
		return stpXML;
	}

	/**
	 * The reader must sit on the start of the given element. Otherwise an empty list is returned
	 * and the reader does not move. Tags are read up to the matching end tag, Extension subtrees
	 * are skipped, and each Predictor name is replaced by the name of the variable found in
	 * varList. Names come back in document order.
	 */
	protected List<String> parsePredictorList(XMLStreamReader xmlReader,
			VarList varList, String element) {
		List<String> predictors = new ArrayList<String>();
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(element)) {
			try {
				while (true) {
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if (event == XMLStreamConstants.END_ELEMENT
							&& tag.equals(element)) {
						break;
					}
					if (event == XMLStreamConstants.START_ELEMENT) {
						if (tag.equals("Extension")) { //$NON-NLS-1$
							XMLHelper.skipTag(xmlReader, tag);
						} else if (tag.equals("Predictor")) { //$NON-NLS-1$
							String name = XMLHelper.getAttributeValue(xmlReader,
									"name"); //$NON-NLS-1$
							predictors.add(varList.getVar(name).getName());
						}
					}
				}
			} catch (XMLStreamException e) {
				logger
						.error("Score error: A XML stream exception thrown { " + e + "}"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new ACException(ACMessages.XML_PARSE_ERROR);
			}
		}
		return predictors;
	}

	/**
	 * Logs which element lacks the attribute before throwing a parse error, so a missing required
	 * attribute never comes back as null.
	 */
	protected String getAttributeForced(XMLStreamReader xmlReader, String name) {
		String result = XMLHelper.getAttributeValue(xmlReader, name);
		if (result == null) {
			logger.error("Score error: the attribute " + name //$NON-NLS-1$
					+ " is required for " + xmlReader.getLocalName()); //$NON-NLS-1$
			throw new ACException(ACMessages.XML_PARSE_ERROR);
		}
		return result;
	}

	/**
	 * The counter advances for every Parameter, so a repeated name keeps its last position. For
	 * example, a, b, a gives a→2 and b→1.
	 */
	protected Map<String, Integer> parseParameterList(XMLStreamReader xmlReader) {
		Map<String, Integer> parameterList = new HashMap<String, Integer>();
		int index = 0;
		if (xmlReader.isStartElement()
				&& xmlReader.getLocalName().equals("ParameterList")) { //$NON-NLS-1$
			try {
				while (true) {
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if (event == XMLStreamConstants.END_ELEMENT
							&& tag.equals("ParameterList")) { //$NON-NLS-1$
						break;
					}
					if (event == XMLStreamConstants.START_ELEMENT) {
						if (tag.equals("Extension")) { //$NON-NLS-1$
							XMLHelper.skipTag(xmlReader, tag);
						} else if (tag.equals("Parameter")) { //$NON-NLS-1$
							String name = getAttributeForced(xmlReader, "name"); //$NON-NLS-1$
							parameterList.put(name, index++);
						}
					}
				}
			} catch (XMLStreamException e) {
				logger
						.error("Score error: A XML stream exception thrown { " + e + "}"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new ACException(ACMessages.XML_PARSE_ERROR);
			}
		}
		return parameterList;
	}

	/**
	 * Entity replacement and external entities are turned off on the factory before the reader is
	 * made. If the root element is not STPXML, nothing is filled and validation throws. Container
	 * tags such as SpatialTemporalRegression only set flags. Their content is not skipped, so tags
	 * nested inside them, like Coordinates, are handled by this same loop.
	 */
	protected boolean parseSTPXML(InputStream input) {
		XMLStreamReader xmlReader = null;

		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(
				"javax.xml.stream.isReplacingEntityReferences", false); //$NON-NLS-1$
		factory.setProperty(
				"javax.xml.stream.isSupportingExternalEntities", false); //$NON-NLS-1$
		try {
			xmlReader = factory.createXMLStreamReader(input, "UTF-8"); //$NON-NLS-1$
			if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
				XMLHelper.nextTag(xmlReader);
				String localName = xmlReader.getLocalName();
				if (localName.equals("STPXML")) { //$NON-NLS-1$
					String version = XMLHelper.getAttributeValue(xmlReader,
							"version"); //$NON-NLS-1$
					boolean finished = false;
					while (finished == false) {
						final int event = XMLHelper.nextTag(xmlReader);
						final String tag = xmlReader.getLocalName();

						if (event == XMLStreamConstants.END_ELEMENT
								&& tag.equals("STPXML")) { //$NON-NLS-1$
							finished = true;
						} else if (event == XMLStreamConstants.START_ELEMENT) {
							if (tag.equals("DataDictionary")) { //$NON-NLS-1$
								scoreDataDicts = PMMLHelper.createVarList(
										xmlReader, version);
							} else if (tag.equals("SpatialTemporalRegression")) { //$NON-NLS-1$
								hasSpatialTemporalRegression = true;
							} else if (tag.equals("FactorList")) { //$NON-NLS-1$
								factorsList = parsePredictorList(xmlReader,
										scoreDataDicts, "FactorList"); //$NON-NLS-1$
							} else if (tag.equals("CovariateList")) { //$NON-NLS-1$
								covariatesList = parsePredictorList(xmlReader,
										scoreDataDicts, "CovariateList"); //$NON-NLS-1$
							} else if (tag.equals("ParameterList")) { //$NON-NLS-1$
								parameterList = parseParameterList(xmlReader);
							} else if (tag.equals("ARModel")) { //$NON-NLS-1$
								hasARModel = true;
							} else if (tag.equals("TrainingInstances")) { //$NON-NLS-1$
								String time = XMLHelper.getAttributeValue(
										xmlReader, "timeField"); //$NON-NLS-1$
								// A missing timeField attribute is stored as an empty string,
								// which later fails validation.
								timeField = time == null ? "" : time; //$NON-NLS-1$
							} else if (tag.equals("Coordinates")) { //$NON-NLS-1$
								String location = XMLHelper.getAttributeValue(
										xmlReader, "field"); //$NON-NLS-1$
								locations.add(location);
								hasTrainingInstances = true;
							} else if (tag.equals("SpatialCovarianceStructure")) { //$NON-NLS-1$
								hasSpatialCovarianceST = true;
							}
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			logger.error("Score error: A XML stream exception thrown { " + e //$NON-NLS-1$
					+ "}"); //$NON-NLS-1$
			throw new ACException(ACMessages.XML_PARSE_ERROR);
		} finally {
			// Closing the StAX reader does not close the underlying input stream, which the caller
			// owns.
			if (xmlReader != null) {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					logger.error("Score error: A XML stream exception thrown { " + e //$NON-NLS-1$
							+ "}"); //$NON-NLS-1$
					throw new ACException(ACMessages.XML_PARSE_ERROR);
				}
			}
		}
		// Validation runs after the reader is closed. Fields already filled stay set even when it
		// throws.
		if (!isValidSTPXML()) {
			String nm = "STP"; //$NON-NLS-1$
			throw new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL,
					new Object[] { nm });
		}
		return true;
	}
}
