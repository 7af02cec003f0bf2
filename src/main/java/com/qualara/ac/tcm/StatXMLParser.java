package com.qualara.ac.tcm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used to parse the StatXML of TCM model building.
 */

public class StatXMLParser {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /** Logger reference */
    private static final Logger log = Logger.getLogger(StatXMLParser.class);
    /** DataModel of TCM */
    private DataModel dataModel;
    /** Parameters of TCM building task */
    private Parameters parameters;
    /** Variable list of TCM input data */
    private VarList varList;
    /** The TSDP output information */
    private TSDPOutput tsdpOutput;
    /** The element count of the list value field */
    private int t;
    /** The index of different fields. */
    private int[] dimMetricFieldIndex;
    /** maxLag */
    private int lag;

    /**
     * Constructor
     */
    public StatXMLParser() {
    }

    /**
     * Constructor
     *
     * @param inputStream StatXML stream
     */
    public StatXMLParser(InputStream inputStream) {
        // Parsing runs inside the constructor, so a parse failure surfaces as an ACException from
        // "new".
        parse(inputStream);
    }

    /**
     * Parse the StatXML stream.
     *
     * @param inputStream StatXML stream
     */
    @SuppressWarnings({"unchecked"})
    public void parse(InputStream inputStream) {
        // Declared outside the try so the finally block can close it; it stays null if the reader
        // is never created.
        XMLStreamReader xmlReader = null;
        try {
            // create an instance of XMLInputFactory
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // do not resolve DTDs or external entities
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

            // use the factory to create a stream reader
            xmlReader = factory.createXMLStreamReader(
                    inputStream, "UTF-8");

            // check if current event is START_DOCUMENT
            if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                // check if next tag is root element
                XMLHelper.nextTag(xmlReader);
                // The first element must be StatXML; any other root is rejected before any field
                // is set.
                String localName = xmlReader.getLocalName();
                if (!localName.equals("StatXML")) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("The StatXML of TCM is missing.");
                    }
                    throw new ACException(ACMessages.STATXML_NOT_EXISTING);
                }
                // read until the ending element tag
                boolean done = false;
                // Only BuildSettings and DataModel are read, and everything else is skipped. If
                // either appears twice, the later one replaces the earlier.
                while (!done) {
                    // This local variable hides the field t of the same name.
                    int t = XMLHelper.nextTag(xmlReader);
                    localName = xmlReader.getLocalName();
                    if (t == XMLStreamConstants.END_ELEMENT && localName.equals("StatXML")) {
                        done = true;
                        continue;
                    } else if (t == XMLStreamConstants.START_ELEMENT) {
                        if (localName.equals("BuildSettings")) {
                            List<Parameter> list = XmlUtils.extractElements(
                                xmlReader, "BuildSettings", "Parameter",
                                new XmlUtils.ElementBuilder<Parameter>() {
                                    @Override
                                    public Parameter build(
                                            XMLStreamReader xmlReader)
                                            throws XMLStreamException {
                                        return StatXMLHelper.readParameterElement(xmlReader);
                                    }
                                });
                            parameters = new Parameters(list);
                        } else if (localName.equals("DataModel")) {
                            dataModel = new DataModel();
                            dataModel.read(xmlReader);
                        }
                    }
                }
            }
            // If the stream did not start at START_DOCUMENT, nothing was read, and dataModel and
            // parameters still hold their earlier values (null on a fresh instance).
            varList = VarListHelper.createVarList(dataModel, parameters);

            // maxLag is optional; when absent, lag keeps its previous value (0 on a fresh
            // instance). Its struct member "value" holds decimal text, e.g. "3" gives 3.
            // Non-numeric text throws NumberFormatException, which is not translated here.
            Parameter param = parameters.getParameter("maxLag");
            if (param != null) {
                StructParamValue paramValue = param
                        .getValueAs(StructParamValue.class);
                Parameter paramLag = paramValue.get("value");
                // The build writes the value as an Int, a hand-written StatXML may hold a String.
                lag = Integer
                        .parseInt(String.valueOf(paramLag.getValue().getRawValue()));
            }
        } catch (XMLStreamException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Failed to parse StatXML of TCM.");
            }
            throw new ACException(ACMessages.XML_PARSE_ERROR);
        } finally {
            // An exception thrown while closing replaces any exception already propagating from
            // the try block.
            if (xmlReader != null) {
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

    /**
     * Get TSDP Output information.
     *
     * @return TSDP Output information
     */
    public TSDPOutput getTsdpOutput() {
        return tsdpOutput;
    }

    /**
     * Set TSDP Output information, which is the structure of IO series.
     *
     * @param tsdpOutput TSDP Output information
     */
    public void setTsdpOutput(TSDPOutput tsdpOutput) {
        this.tsdpOutput = tsdpOutput;

        // Requires parse to have run first, because the value field is looked up in varList.
        Variable var = varList.getVar(tsdpOutput.getValueField());
        // t is set only for a list-valued field; otherwise it keeps its previous value (0 on a
        // fresh instance).
        if (var.isList()) {
            ListEncoder encoder = (ListEncoder) var.getEncoder();
            t = encoder.getElementCount();
        }

        dimMetricFieldIndex = Utility.getDimMetricFieldIndex(varList,
                tsdpOutput.getDimFields(), tsdpOutput.getMetricField());
    }

    /**
     * Get DataModel of IO series.
     * 
     * @return dataModel
     */
    public DataModel getDataModel() {
        return dataModel;
    }

    /**
     * Get Parameters.
     * 
     * @return parameters 
     */
    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Get varList.
     * 
     * @return varList
     */
    public VarList getVarList() {
        return varList;
    }

    /**
     * Returns null until setTsdpOutput has been called.
     */
    public List<String> getDimFields() {
        return tsdpOutput != null ? tsdpOutput.getDimFields() : null;
    }

    public String getMetricField() {
        return tsdpOutput != null ? tsdpOutput.getMetricField() : null;
    }

    public String getValueField() {
        return tsdpOutput != null ? tsdpOutput.getValueField() : null;
    }

    /**
     * Get the element count of the list value field.
     * 
     * @return t
     */
    public int getT() {
        return t;
    }

    public int[] getDimMetricFieldIndex() {
        return dimMetricFieldIndex;
    }

    /**
     * Get lag.
     * 
     * @return lag
     */
    public int getLag() {
        return lag;
    }

}
