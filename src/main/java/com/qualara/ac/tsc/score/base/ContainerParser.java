/*
 * Reads a scoring input container and sorts its time-series models by target. The constructor
 * opens the container and reads TSDPOutput.json and datamodel.xml; if either is missing, an
 * ACException is thrown. It then streams model XML entries through parseTSModelElement, which
 * hands each model element to parseESARIMAModel and collects predictor fields through
 * parseMiningSchema. ARIMA targets end up in arimaModels with their active predictor names, and
 * other models in esModels. A MiningModel sets the top-N flag and records its segment count, and
 * the container is closed in a finally block before any getter is used.
 */
package com.qualara.ac.tsc.score.base;

import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ContainerParser {

    private static Logger log = Logger.getLogger(ContainerParser.class);
    private ReadableContainer inputContainer = null;
    private TSDPOutput tsdpOutput = null;
    private DataModel dataModel = null;
    /*
     * contains target name and e-s only
     */
    private List<String> esModels = new ArrayList<String>();
    /*
     * contains target name and variable list
     */
    private Map<String, ArrayList<String>> arimaModels = new HashMap<String, ArrayList<String>>();
    /**
     * Built on first call from arimaModels, which the constructor has already filled, by splitting
     * targets on empty versus non-empty predictor lists; they are not rebuilt afterwards.
     */
    private List<String> NoPredictorArimaTargetList = null;
    private List<String> predictorArimaTargetList = null;
    /**
     * Set once any parsed entry contains a MiningModel; from then on, later ARIMA schemas for a
     * target that is already known are merged into its list rather than replacing it.
     */
    private boolean isTopN = false;
    /**
     * Segment count per target, read from the numberOfSegments name/value pair that follows a
     * MiningModel's schema.
     */
    private Map<String, Integer> targetModelNum = new HashMap<String, Integer>();
    
    
    public ContainerParser(ReadableContainer inputContainer) {
        this.inputContainer = inputContainer;
        parser();
    }

    /*
     * parser model in targetsList only
     */
    public ContainerParser(ReadableContainer inputContainer, List<String> targetsList) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("ContainerParser: target list :" + targetsList);
        }
        this.inputContainer = inputContainer;
        // Reads only the entries named after the listed targets, instead of scanning every entry
        // in the container.
        parser(targetsList);
    }

    private void parser(List<String> targetsList) {

        inputContainer.open();
        // The TSDP output and the data model are read before any model, so a missing required
        // entry fails first; the finally block closes the container even when that ACException
        // propagates.
        try {
            parseTSDPOutput();
            parseDataModel();
            parseTSModels(targetsList);
        } finally {
            IOUtils.close(new Closeable[]{inputContainer});
        }

    }

    private void parser() {
    	
        inputContainer.open();
        try {
            parseTSDPOutput();
            parseDataModel();
            // Model entries are scanned only when parsing datamodel.xml produced a data model.
            if(dataModel !=null){
            	parseTSModels();
            }
        } finally {
            IOUtils.close(new Closeable[]{inputContainer});
        }

    }

    public TSDPOutput getTsdpOutput() {
        return tsdpOutput;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public List<String> getEsModelTargetList() {
        return this.esModels;
    }

    public List<String> getArimaModelTargetList() {
        // Returns a new list built from the key set, so changing it does not change arimaModels.
        return new ArrayList<String>(this.arimaModels.keySet());
    }

    public Map<String, ArrayList<String>> getArimaModel() {
        return arimaModels;
    }

    public List<String> getNoPredictorArimaModelTargetList() {
        // Computed on the first call and then reused, e.g. targets with lists [] and [x] put only
        // the first target here.
        if (this.NoPredictorArimaTargetList == null) {
            List<String> ret = new ArrayList<String>();

            for (String t : arimaModels.keySet()) {
                if (arimaModels.get(t).size() == 0) {
                    ret.add(t);
                }
            }

            this.NoPredictorArimaTargetList = ret;
        }
        return this.NoPredictorArimaTargetList;
    }

    public List<String> getPredictorArimaModelTargetList() {
        if (this.predictorArimaTargetList == null) {
            List<String> ret = new ArrayList<String>();

            for (String t : arimaModels.keySet()) {
                if (arimaModels.get(t).size() != 0) {
                    ret.add(t);
                }
            }

            this.predictorArimaTargetList = ret;
        }
        return this.predictorArimaTargetList;
    }

    public boolean hasEsModel() {
        return esModels.size() > 0;
    }

    public boolean hasArimaModel() {
        return arimaModels.size() > 0;
    }

    public boolean isMiningModel() {
        return isTopN;
    }
    
    public Map<String, Integer> getTargetModelNum(){
    	return targetModelNum;
    }

    private void parseDataModel() {

        // datamodel.xml is required; an absent entry or absent data throws ACException, which
        // aborts construction.
        ContainerReadEntry ent = inputContainer.getEntry("datamodel.xml");

        InputStream is = null;
        if ((ent != null) && (ent.getData() != null)) {
            is = ent.getData();
            dataModel = ScoreUtils.parseDataModel(is);
        } else {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER, new Object[0]);
        }
    }

    private void parseTSDPOutput() {

        ContainerReadEntry ent = inputContainer.getEntry("TSDPOutput.json");
        InputStream is = null;
        if ((ent != null) && (ent.getData() != null)) {
            is = ent.getData();
            tsdpOutput = new TSDPOutput(is, true, true);
            // The stream is closed as soon as TSDPOutput has consumed it.
            IOUtils.close(new Closeable[]{is});
        } else {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER, new Object[0]);
        }
    }

    private void parseTSModels(List<String> targetsList) {
        // A null list reads no model entries, and null names inside the list are skipped.
        if (targetsList == null) {
            return;
        }
        InputStream is = null;
        for (int i = 0; i < targetsList.size(); i++) {
            String entryName = targetsList.get(i);
            if (entryName == null) {
                continue;
            }
            // Each target name becomes its entry name, e.g. target "12" reads entry "12.xml".
            entryName = entryName + ".xml";
            XMLStreamReader xmlReader = null;
            try {
                is = ContainerUtils.getContainerEntry(inputContainer, entryName);
                XMLInputFactory factory = XMLInputFactory.newInstance();
                // External entities are disabled so model XML cannot pull in resources from
                // outside the container.
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                xmlReader = factory.createXMLStreamReader(is, "UTF-8");
                parseTSModelElement(xmlReader, entryName);
            } catch (XMLStreamException ex) {
                log.error("Failed to parse model entry " + entryName, ex);
            } catch (FactoryConfigurationError ex) {
                log.error("Failed to parse model entry " + entryName, ex);
            } finally {
                // The reader and the stream are closed for each entry; an error while closing the
                // reader is ignored, so the stream close still runs.
                if (xmlReader != null) {
                    try {
                        xmlReader.close();
                    } catch (XMLStreamException ex) {
                    }
                }
                IOUtils.close(new Closeable[]{is});
            }
        }
    }

    private void parseTSModels() {
    	
        InputStream is = null;
        for (String entryName : inputContainer.getEntriesSet()) {
            // The digit-first rule skips TSDPOutput.json and datamodel.xml, and .es.xml entries
            // are never read in this full scan.
            if (!isModelXML(entryName)) {
                continue;
            }
            if (isESModel(entryName)) {
                continue;
            }
            XMLStreamReader xmlReader = null;
            try {
                is = ContainerUtils.getContainerEntry(inputContainer, entryName);
                XMLInputFactory factory = XMLInputFactory.newInstance();
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                xmlReader = factory.createXMLStreamReader(is, "UTF-8");
                parseTSModelElement(xmlReader, entryName);
            } catch (XMLStreamException ex) {
                log.error("Failed to parse model entry " + entryName, ex);
            } catch (FactoryConfigurationError ex) {
                log.error("Failed to parse model entry " + entryName, ex);
            } finally {
                if (xmlReader != null) {
                    try {
                        xmlReader.close();
                    } catch (XMLStreamException ex) {
                    }
                }
                IOUtils.close(new Closeable[]{is});
            }

        }
    }

    private void parseTSModelElement(XMLStreamReader xmlReader, String entryName) {
        try {
            // Strips the four-character ".xml" suffix to get the target name, e.g. "12.xml" gives
            // "12".
            String targetName = entryName.substring(0, entryName.length() - 4);
            while (xmlReader.hasNext()) {
                // Walks tag events until the document ends; each branch below reacts only to a
                // start tag.
                int tagStatus = XMLHelper.nextTag(xmlReader);
                if (tagStatus == XMLStreamConstants.END_DOCUMENT) {
                    break;
                }
                String localName = xmlReader.getLocalName();
                // A MiningModel start marks top-N output. The next tag is taken as its schema, and
                // the active fields become the target's predictor list. The reader then moves two
                // tags on and stores a numberOfSegments value, and the loop ends, so later
                // segments in this entry are not visited.
                if (localName.equals("MiningModel") && tagStatus == XMLStreamConstants.START_ELEMENT) {
                    this.isTopN = true;
                    XMLHelper.nextTag(xmlReader);
                    ArrayList<String> predList = new ArrayList<String>();
                    parseMiningSchema(xmlReader, predList);
                    this.arimaModels.put(targetName, predList);
                    XMLHelper.nextTag(xmlReader);
                    XMLHelper.nextTag(xmlReader);
                    if ("numberOfSegments".equals(XMLHelper.getAttributeValue(xmlReader, "name"))){
                        int segNum = Integer.parseInt(XMLHelper.getAttributeValue(xmlReader, "value"));
                        this.targetModelNum.put(targetName, segNum);
                    }
                    break;
                } else if (localName.equals("Segment") && tagStatus == XMLStreamConstants.START_ELEMENT) {
                    // The first child's local name decides the segment, and only a child named
                    // True leads on to the model. If the next tag is that child's end, one more
                    // tag is read so the reader sits on the model element.
                    XMLHelper.nextTag(xmlReader);
                    String predictFlag = xmlReader.getLocalName();
                    if (XMLHelper.nextTag(xmlReader) == XMLStreamConstants.END_ELEMENT) {
                        XMLHelper.nextTag(xmlReader);
                    }
                    if (predictFlag != null && predictFlag.equals("True")) {
                        parseESARIMAModel(xmlReader, entryName.substring(0, entryName.length() - 4));
                    }
                } else if (localName.equals("TimeSeriesModel") && tagStatus == XMLStreamConstants.START_ELEMENT) {
                    // The reader is left on the TimeSeriesModel start so that parseESARIMAModel
                    // can read its bestFit attribute.
                    parseESARIMAModel(xmlReader, entryName.substring(0, entryName.length() - 4));
                }
            }

        } catch (XMLStreamException e) {
            log.error("Failed to parse model entry " + entryName, e);
        }
    }

    private boolean isESModel(String entryName) {
        return (entryName != null) && (entryName.endsWith(".es.xml"));
    }

    private boolean isModelXML(String entryName) {

        // Entry names must start with a digit and end in .xml; a non-empty name is required
        // because charAt(0) is read.
        return (Character.isDigit(entryName.charAt(0)) && (entryName.endsWith(".xml")));
    }

    /**
     * only parser Arima predictor or es model (with no predictors from ES)
     *
     * @param xmlReader
     */
    private void parseESARIMAModel(XMLStreamReader xmlReader, String targetName) {

        // Reads bestFit from the element the reader is on. Only the value ARIMA sends the target
        // to arimaModels; any other value, or no value, sends it to esModels.
        boolean isArima = false;
        String bestFit = XMLHelper.getAttributeValue(xmlReader, "bestFit");
        if (bestFit != null && bestFit.equals("ARIMA")) {
            isArima = true;
        }

        String localName = null;
        String parentName = "TimeSeriesModel";
        ArrayList<String> predictor = new ArrayList<String>();
        try {
            while (xmlReader.hasNext()) {
                XMLHelper.nextTag(xmlReader);
                localName = xmlReader.getLocalName();

                // Scanning stops at an ExponentialSmoothing start, at the TimeSeriesModel end tag
                // or at the end of input, so a schema after ExponentialSmoothing is not read.
                if (xmlReader.isStartElement()) {
                    if (localName.equals("ExponentialSmoothing")) {
                        break;
                    } else if (localName.equals("ARIMA")) {
                    } else if (localName.equals("MiningSchema")) {
                        parseMiningSchema(xmlReader, predictor);
                        if (isArima) {
                            // With top-N output a target can have several ARIMA segments, so their
                            // lists are merged as a set union, e.g. existing [a, b] plus new [b,
                            // c] gives a, b and c in no fixed order. Without top-N output, the
                            // latest schema replaces the entry.
                            if (this.isTopN) {
                                if (this.arimaModels.containsKey(targetName)) {
                                    ArrayList<String> list = this.arimaModels.get(targetName);
                                    HashSet<String> tmp = new HashSet<String>();
                                    tmp.addAll(list);
                                    tmp.addAll(predictor);
                                    this.arimaModels.put(targetName, new ArrayList<String>(tmp));
                                } else {
                                    this.arimaModels.put(targetName, predictor);
                                }
                            } else {
                                this.arimaModels.put(targetName, predictor);
                            }
                        } else {
                            // The target is added each time a non-ARIMA schema is seen, so the
                            // same name can appear more than once.
                            this.esModels.add(targetName);
                        }
                    }
                } else if (xmlReader.isEndElement() && localName.equals(parentName)) {
                    break;
                }
            }
        } catch (XMLStreamException ex) {
            log.error("Failed to parse time series model for target " + targetName, ex);
        }
    }

    /**
     * Appends to the caller's list the name of every MiningField whose usageType is missing or
     * "active", so any other usage type is left out. It returns at the MiningSchema end tag.
     */
    private void parseMiningSchema(XMLStreamReader xmlReader, List<String> predictor) {
        String localName = null;
        String parentName = "MiningSchema";
        try {
            while (xmlReader.hasNext()) {
                XMLHelper.nextTag(xmlReader);
                localName = xmlReader.getLocalName();

                if (xmlReader.isStartElement()) {
                    if (localName.equals("MiningField")) {
                        String varName = XMLHelper.getAttributeValue(xmlReader, "name");
                        String usageType = XMLHelper.getAttributeValue(xmlReader, "usageType");
                        if (usageType == null || usageType.equals("active")) {
                            predictor.add(varName);
                        }
                    }
                } else if (xmlReader.isEndElement() && localName.equals(parentName)) {
                    break;
                }
            }
        } catch (XMLStreamException ex) {
        }
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
}
