/*
 * Reads a StatXML.xml entry from each container of an input channel, pulls the DataModel element
 * out with a StAX reader, and builds a VarList from that model and the constructor's parameters.
 * The result methods then copy encoder details and per-field stats out of that VarList, position
 * by position with the index lists in the settings. parseXML must run first, since varList is null
 * until a parse completes. Each container holding the entry overwrites dataModel and varList, so
 * the last one parsed wins.
 */
package com.qualara.ac.sdp.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.ac.sdp.datasummary.BasicUniStats;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StatXMLParser {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(StatXMLParser.class);

    /**
     * Source of containers; parseXML walks it with a fresh iterator on each call.
     */
    private ContainerChannel inputContainer;

    /**
     * Set from the last DataModel element read. It keeps its earlier value (null at first) if a
     * document has none.
     */
    private DataModel dataModel;

    private Parameters parameters;

    /**
     * Rebuilt at the end of every parse. Both result methods read it, so it must be set before
     * they are called.
     */
    private VarList varList;

    public StatXMLParser(ContainerChannel inputContainer, Parameters parameters) {
        this.inputContainer = inputContainer;
        this.parameters = parameters;
    }

    /**
     * Opens each container in turn and parses its StatXML.xml entry if there is one. Containers
     * without the entry are skipped but still closed.
     */
    public void parseXML() {
        ContainerIterator it = inputContainer.getContainerIterator();
        while (it.hasNext()) {
            ReadableContainer container = it.next();
            container.open();
            try {
                ContainerReadEntry readerEntry = container.getEntry("StatXML.xml");
                if (readerEntry != null) {
                    InputStream inputStream = readerEntry.getData();
                    parse(inputStream);
                }
            } finally {
                // Closing in finally releases the container even when parse throws an ACException.
                IOUtils.close(container);
            }
        }
    }

    /**
     * Builds a DataDetectionResult whose per-type lists line up by position with the index lists
     * from the settings. The var at every scalar-list, categorical-list and map index must carry a
     * ListEncoder, or the cast throws ClassCastException.
     */
    public DataDetectionResult getDataDetectionResult(DataSummarySettings dsSettings) {
        DataDetectionResult dtResult = new DataDetectionResult();
        List<Integer> scaListIndexList = dsSettings.getScaListIndexList();
        List<Integer> catListIndexList = dsSettings.getCatListIndexList();
        List<Integer> mapIndexList = dsSettings.getMapIndexList();
        List<Integer> maxLenPerConList = new ArrayList<Integer>();
        List<Integer> maxLenPerCatList = new ArrayList<Integer>();
        List<CategoricalEncoder> valuesPerCatList = new ArrayList<CategoricalEncoder>();
        List<List<String>> subFieldsPerMapField = new ArrayList<List<String>>();
        // for Scalar List
        for (int index : scaListIndexList) {
            ListEncoder listEncoder = (ListEncoder) varList.getVar(index).getEncoder();
            int elemCount = listEncoder.getElementCount();
            maxLenPerConList.add(elemCount);
        }
        // for Categorical List
        for (int index : catListIndexList) {
            ListEncoder listEncoder = (ListEncoder) varList.getVar(index).getEncoder();
            // Categorical lists also keep the sub encoder itself, added in the same order as its
            // element count.
            CategoricalEncoder subEncoder = (CategoricalEncoder) listEncoder.getSubEncoder();
            int elemCount = listEncoder.getElementCount();
            maxLenPerCatList.add(elemCount);
            valuesPerCatList.add(subEncoder);
        }
        // for Map
        for (int index : mapIndexList) {
            ListEncoder listEncoder = (ListEncoder) varList.getVar(index).getEncoder();
            // Each category code of the sub encoder is decoded into a field-name string. For a sub
            // encoder with 3 categories, codes 0, 1 and 2 give a list of three names in code
            // order.
            CategoricalEncoder subEncoder = (CategoricalEncoder) listEncoder.getSubEncoder();
            List<String> subFields = new ArrayList<String>(subEncoder.getNumOfCategories());
            for (int i = 0; i < subEncoder.getNumOfCategories(); i++) {
                String fieldName = subEncoder.decode(i).toString();
                subFields.add(fieldName);
            }
            subFieldsPerMapField.add(subFields);
        }
        // The settings' index lists are stored as given, so each stays paired by position with the
        // list built from it.
        dtResult.setScaListIndexList(scaListIndexList);
        dtResult.setMaxLenPerConList(maxLenPerConList);
        dtResult.setCatListIndexList(catListIndexList);
        dtResult.setMaxLenPerCatList(maxLenPerCatList);
        dtResult.setValuesPerCatList(valuesPerCatList);
        dtResult.setMapIndexList(mapIndexList);
        dtResult.setSubFieldsPerMapField(subFieldsPerMapField);
        dtResult.setVarList(varList);
        return dtResult;
    }

    /**
     * For each scalar index, the var's stats must be ContinuousStats. Its mean and standard
     * deviation become one BasicUniStats, in the same order as scaIndexList.
     */
    public DataSummaryResult getDataSummaryResult(DataSummarySettings dsSettings) {
        DataSummaryResult dsResult = new DataSummaryResult();
        List<Integer> scaIndexList = dsSettings.getScaIndexList();
        List<BasicUniStats> scaUniStatList = new ArrayList<BasicUniStats>();
        for (int index : scaIndexList) {
            ContinuousStats stats = (ContinuousStats) varList.getVar(index).getStats();
            double mean = stats.getMean();
            double stdDev = stats.getStdDev();
            BasicUniStats uniStat = new BasicUniStats(mean, stdDev);
            scaUniStatList.add(uniStat);
        }
        dsResult.setScaIndexList(scaIndexList);
        dsResult.setScaUniStatList(scaUniStatList);
        dsResult.setVarList(varList);
        return dsResult;
    }

    /**
     * Reads one document: the root must be StatXML, any DataModel child is read into dataModel,
     * other elements are passed over, and the loop stops at the StatXML end tag. varList is
     * rebuilt afterwards even when no DataModel was found.
     */
    private void parse(InputStream inputStream) {
        XMLStreamReader xmlReader = null;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Do not resolve external entities
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xmlReader = factory.createXMLStreamReader(inputStream, "UTF-8");
            if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                // Check existence of StatXML
                XMLHelper.nextTag(xmlReader);
                String localName = xmlReader.getLocalName();
                // A document whose first element is not StatXML is rejected with an ACException
                // rather than searched further.
                if (!localName.equals("StatXML")) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("The StatXML of Descriptive is missing.");
                    }
                    throw new ACException(ACMessages.STATXML_NOT_EXISTING);
                }
                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    String tag = xmlReader.getLocalName();
                    if (event == XMLStreamConstants.END_ELEMENT && tag.equals("StatXML")) {
                        done = true;
                    } else if (event == XMLStreamConstants.START_ELEMENT && tag.equals("DataModel")) {
                        dataModel = new DataModel();
                        dataModel.read(xmlReader);
                    }
                }
            }
            varList = VarListHelper.createVarList(dataModel, parameters);
        } catch (XMLStreamException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Failed to parse StatXML of Descriptive.");
            }
            throw new ACException(ACMessages.XML_PARSE_ERROR);
        } finally {
            if (xmlReader != null) {
                // A failure while closing throws from the finally block, which replaces any
                // exception already leaving the try block.
                try {
                    xmlReader.close();
                } catch (XMLStreamException e) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Failed to close the XML reader.");
                    }
                    throw new ACException(ACMessages.XML_PARSE_ERROR);
                }
            }
        }
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public VarList getVarList() {
        return varList;
    }
}
