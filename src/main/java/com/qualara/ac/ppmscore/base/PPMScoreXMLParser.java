/*
 * Reads a PPM model description in XML, keeps the metadata it declares, and checks both the model
 * and later scoring input against it. A stream, or the first readable container of a channel, is
 * parsed by parsePPMXML, which walks the root's child elements and sets flags, lists and field
 * names on the instance. Once parsing ends, isValidPPMXML decides whether the collected state is a
 * complete model, and an incomplete one raises an ACException. enableScore then compares the same
 * state with the variables of the scoring data, and the getters expose it to the scoring code.
 */
package com.qualara.ac.ppmscore.base;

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

/**
 * Parse the PPM XML file used during scoring. This also contains
 * logic used to recognize valid models.
 * 
 * The class collects the fields from the PPM model while parsing.
 * Then it uses these to ensure the PPM XML file is a valid PPM model. If it
 * is valid, the collected metadata is used during scoring.
 */
public class PPMScoreXMLParser
{
    private static final Logger logger = Logger.getLogger(PPMScoreXMLParser.class);
    /**
     * Variables built from the DataDictionary element. They stay null until that element is read,
     * and they are the lookup table used to resolve predictor names.
     */
    private VarList             scoreDataDicts           = null;

    /**
     * Both predictor lists stay null when the model has no FactorList or CovariateList element;
     * enableScore skips a null or empty list.
     */
    private List<String>        factorsList              = null;
    private List<String>        covariatesList           = null;
    /**
     * Maps each Parameter name to its zero-based position in document order. A non-empty map is
     * one of the validity requirements.
     */
    private Map<String, Integer> parameterList            = null;

    /*
     * the following flags and fields record which PPM elements were found in PPMXML.xml.
     * timeField is the time field of TrainingInstances.
     * locations are the observed Coordinates fields.
     */
    private boolean             hasSpatialTemporalRegression = false;
    private boolean             hasARModel                   = false;
    /**
     * An empty string stands for "not declared"; both isValidPPMXML and enableScore test for
     * emptiness rather than null.
     */
    private String              timeField                    = "";
    private List<String>        locations                    = new ArrayList<String>();
    /**
     * Field of the Coordinates element whose feature is areaSize. isValidPPMXML does not require
     * it, but enableScore fails when it is empty.
     */
    private String              areaSize                     = "";

    /**
     * Set when an observed Coordinates element is read, not by the TrainingInstances element
     * itself, which only supplies timeField.
     */
    private boolean             hasTrainingInstances        = false;
    private boolean             hasSpatialCovarianceST       = false;

    /**
     * Leaves every field at its default, so isValidPPMXML is false and enableScore throws because
     * timeField is empty.
     */
    public PPMScoreXMLParser()
    {
    }

    /**
     * A null stream leaves the defaults in place. The constructor does not close the stream, so
     * the caller keeps ownership of it.
     */
    public PPMScoreXMLParser(InputStream ppmXML)
    {
        // parse the XML file
        if (ppmXML != null)
        {
            parsePPMXML(ppmXML);
        }
    }

    /**
     * Tries the containers of the channel in order and stops at the first one whose PPMXML.xml
     * parses as a valid model.
     */
    public PPMScoreXMLParser(ContainerChannel containerChannel)
    {
        boolean isValid = false;
        if (containerChannel != null)
        {
            ContainerIterator iterator = containerChannel.getContainerIterator();
            if (iterator != null)
            {
                // parsePPMXML either returns true or throws, so in practice the loop ends after
                // the first container. A failing container propagates its exception out of the
                // constructor once the finally block has run.
                while (!isValid && iterator.hasNext())
                {
                    ReadableContainer container = iterator.next();
                    container.open();
                    InputStream ppmXML = null;
                    try
                    {
                        ppmXML = findPPMXML(container);
                        isValid = parsePPMXML(ppmXML);
                    }
                    finally
                    {
                        // Runs even when findPPMXML or parsing throws; ppmXML may still be null at
                        // this point.
                        IOUtils.close(ppmXML, container);
                    }
                }
            }
        }
    }

    /**
     * Only structural elements are checked here; the predictor lists and areaSize are not part of
     * this test.
     */
    protected boolean isValidPPMXML()
    {
        // all of these elements are required
        if (scoreDataDicts != null     &&
            parameterList != null      &&
            !parameterList.isEmpty()   &&
            hasSpatialTemporalRegression && 
            hasARModel                 &&
            hasTrainingInstances              &&
            !timeField.isEmpty()                &&
            !locations.isEmpty()                 &&
            hasSpatialCovarianceST             
            ) 
        {
            return true;
        }
        return false;
    }

    /**
     * Requires that inputData contain the time field, every observed location, the area size field
     * and every factor and covariate. Each missing name is appended to a comma-separated list for
     * the error message. For example, time field t present, locations x and y with y absent, and
     * area field a absent give the message text "y, a".
     */
    public boolean enableScore(VarList inputData)
    {
        boolean enable = false;
        StringBuilder mised = new StringBuilder();
        if (inputData != null)
        {
            boolean found = true;

            if ( timeField.isEmpty() )
            {
                // An undeclared time field fails the check without adding a name, so the message
                // can be empty or omit it.
                found = false;
            } 
            else
            {
                if ( !inputData.contains(timeField) )
                {
                    found = false;
                    mised.append(timeField);
                }
            }

            if ( !locations.isEmpty() )
            {
                for (String location : locations)
                {
                    if (!inputData.contains(location))
                    {
                        found = false;
                        if (mised.length() > 0)
                        {
                            mised.append(", ");
                        }
                        mised.append(location);
                    }
                }
            }
            else
            {
                found = false;
            }

            if ( areaSize.isEmpty() )
            {
                found = false;
            }
            else
            {
                if ( !inputData.contains(areaSize) )
                {
                    found = false;
                    if (mised.length() > 0)
                    {
                        mised.append(", ");
                    }
                    mised.append(areaSize);
                } 
            }

            if (factorsList != null && !factorsList.isEmpty())
            {
                for (String field : factorsList)
                {
                    if (!inputData.contains(field))
                    {
                        found = false;
                        if (mised.length() > 0)
                        {
                            mised.append(", ");
                        }
                        mised.append(field);
                    }
                }
            }

            if (covariatesList != null && !covariatesList.isEmpty())
            {
                for (String field : covariatesList)
                {
                    if (!inputData.contains(field))
                    {
                        found = false;
                        if (mised.length() > 0)
                        {
                            mised.append(", ");
                        }
                        mised.append(field);
                    }
                }
            }
            
            // found starts true and is only ever cleared, so a single missing field is enough to
            // disable scoring.
            enable = found;
        }

        // The method returns true or throws, never false; a null inputData throws with an empty
        // list of names.
        if (!enable)
        {
            throw new ACException(ACStemMessages.INPUT_DATA_NOT_FIT_STP_OR_PPM_MODEL, mised.toString());
        }
        return enable;
    }

    public VarList getScoreDataDicts() {
        return scoreDataDicts;
    }
    
    public List<String> getFactorsList()
    {
        return factorsList;
    }

    public List<String> getCovariatesList()
    {
        return covariatesList;
    }
    
    public String getTimeField() {
        return timeField;
    }

    public List<String> getLocations() {
        // Returns the instance's own list, which parsePPMXML fills by appending.
        return locations;
    }    

    /**
     * Find the PPMXML.xml from the container.
     * 
     * @param container
     *            The container with the PPMXML.xml
     * @return the input stream to the PPMXML.xml file
     * @throws ACException
     *             if PPMXML.xml can not be found, or the required files are not all present.
     */
    public InputStream findPPMXML(ReadableContainer container)
    {
        // while going through the entries, count how many of the required files are present
        int requiredFiles = 0;
        InputStream ppmXML = null;
        // Entry names form a set, so each required name can be counted at most once.
        Set<String> keys = container.getEntriesSet();
        // With fewer than two entries nothing is searched, ppmXML stays null and the missing-model
        // exception is raised.
        if (keys.size() > 1)
        {
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                // compareTo returning zero means an exact, case-sensitive match of the entry name.
                if (key.compareTo("PPMXML.xml") == 0)
                {
                    ContainerReadEntry entry = container.getEntry(key);
                    // The stream is opened here and kept while the remaining entries are counted.
                    ppmXML = entry.getData();
                    logger.debug("find PPMXML.xml");
                    requiredFiles++;
                }
                else if (key.compareTo("TrainingInstances.csv") == 0) {
                    requiredFiles++;
                }
                else if (key.compareTo("TrainingInstances.xml") == 0) {
                    requiredFiles++;
                }
                else if (key.compareTo("SpatialCovarianceMatrix.csv") == 0) {
                    requiredFiles++;
                }
                else if (key.compareTo("SpatialCovarianceMatrix.xml") == 0) {
                    requiredFiles++;
                }
                else if (key.compareTo("InverseOfSpatialCovarianceMatrix.csv") == 0) {
                    requiredFiles++;
                }
                else if (key.compareTo("InverseOfSpatialCovarianceMatrix.xml") == 0) {
                    requiredFiles++;
                }
                else if (key.compareTo("BetaCovarianceMatrix.csv") == 0) {
                    requiredFiles++;
                }
                else if (key.compareTo("BetaCovarianceMatrix.xml") == 0) {
                    requiredFiles++;
                }
            }
        }
        if (ppmXML == null)
        {
            throw new ACException(ACMessages.PMML_NOT_EXISTING);
        }
        
        // PPMXML.xml plus eight companion files. Because names are distinct, a count of 9 means
        // every one is present; for example, a container without BetaCovarianceMatrix.xml counts 8
        // and is rejected.
        final int PPM_REQUIRED_FILES = 9;

        if ( requiredFiles != PPM_REQUIRED_FILES )
        {
            final String modelName = "PPM";
            throw new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL, modelName);
        }
        return ppmXML;
    }

    /**
     * Parse and copy the predictors (FactorList or CovariateList element) for
     * the execution.
     * 
     * @param xmlReader
     *            the xmlReader is positioned at the start of the given element
     * @param varList
     *            the VarList used to get the data variable from the predictor name
     * @param element
     *            the name of the predictor list element
     * @return the names of the predictors found in the element
     */
    protected List<String> parsePredictorList(XMLStreamReader xmlReader, VarList varList, String element)
    {
        // If the reader is not on the start tag of element, this empty list is returned without
        // reading anything.
        List<String> predictors = new ArrayList<String>();
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(element))
        {
            try
            {
                while (true)
                {
                    int event = XMLHelper.nextTag(xmlReader);
                    String tag = xmlReader.getLocalName();
                    // Stops at the matching end tag, which leaves the reader positioned there for
                    // the caller's loop.
                    if (event == XMLStreamConstants.END_ELEMENT && tag.equals(element))
                    {
                        break;
                    }
                    if (event != XMLStreamConstants.START_ELEMENT)
                    {
                        continue;
                    }
                    if (tag.equals("Extension"))
                    {
                        // Skipping the whole Extension subtree keeps any Predictor tags nested
                        // inside it from being collected.
                        XMLHelper.skipTag(xmlReader, tag);
                        continue;
                    }
                    if (tag.equals("Predictor"))
                    {
                        String name = XMLHelper.getAttributeValue(xmlReader, "name");
                        // The name is resolved through varList and the variable's own name is
                        // stored, so the DataDictionary must already have been parsed into
                        // varList.
                        predictors.add(varList.getVar(name).getName());
                    }
                }
            }
            catch (XMLStreamException e)
            {
                logger.error("Score error: A XML stream exception thrown { " + e + "}");
                throw new ACException(ACMessages.XML_PARSE_ERROR);
            }
        }
        return predictors;
    }

    /**
     * Returns the attribute value, or logs the element name and throws an XML parse error when the
     * attribute is absent.
     */
    protected String getAttributeForced(XMLStreamReader xmlReader, String name)
    {
        String result = XMLHelper.getAttributeValue(xmlReader, name);
        if (result == null)
        {
            logger.error("Score error: the attribute " + name + " is required for " + xmlReader.getLocalName());
            throw new ACException(ACMessages.XML_PARSE_ERROR);
        }
        return result;
    }

    protected Map<String,Integer> parseParameterList(XMLStreamReader xmlReader)
    {
        Map<String,Integer> parameterList = new HashMap<String,Integer>();
        // Running counter for positions: the first Parameter gets 0, the next 1, and so on.
        int index = 0;
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ParameterList"))
        {
            try
            {
                while (true)
                {
                    int event = XMLHelper.nextTag(xmlReader);
                    String tag = xmlReader.getLocalName();
                    if (event == XMLStreamConstants.END_ELEMENT && tag.equals("ParameterList"))
                    {
                        break;
                    }
                    if (event != XMLStreamConstants.START_ELEMENT)
                    {
                        continue;
                    }
                    if (tag.equals("Extension"))
                    {
                        XMLHelper.skipTag(xmlReader, tag);
                        continue;
                    }
                    if (tag.equals("Parameter"))
                    {
                        String name = getAttributeForced(xmlReader, "name");
                        // A repeated name overwrites its earlier entry, so a, b, a yields a→2 and
                        // b→1, and the map has fewer entries than Parameter tags.
                        parameterList.put(name,index++);
                    }
                }
            }
            catch (XMLStreamException e)
            {
                logger.error("Score error: A XML stream exception thrown { " + e + "}");
                throw new ACException(ACMessages.XML_PARSE_ERROR);
            }
        }
        return parameterList;
    }

    protected boolean parsePPMXML(InputStream input)
    {
        XMLStreamReader xmlReader = null;
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Entity references are not replaced and external entities are not resolved while the
        // model is read.
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try
        {
            xmlReader = factory.createXMLStreamReader(input,"UTF-8");
            if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT)
            {
                XMLHelper.nextTag(xmlReader);
                String localName = xmlReader.getLocalName();
                // A root element with another name collects nothing, so the validity check below
                // throws.
                if (localName.equals("PPMXML"))
                {
                    // The root's version attribute is passed on to PMMLHelper when the
                    // DataDictionary is turned into a VarList.
                    String version = XMLHelper.getAttributeValue(xmlReader, "version");
                    boolean finished = false;
                    while (!finished)
                    {
                        int event = XMLHelper.nextTag(xmlReader);
                        String tag = xmlReader.getLocalName();
                        if (event == XMLStreamConstants.END_ELEMENT && tag.equals("PPMXML"))
                        {
                            finished = true;
                            continue;
                        }
                        if (event != XMLStreamConstants.START_ELEMENT)
                        {
                            continue;
                        }
                        if (tag.equals("DataDictionary"))
                        {
                            scoreDataDicts = PMMLHelper.createVarList(xmlReader, version);
                        }
                        else if ( tag.equals("SpatialTemporalRegression") )
                        {
                            // The regression counts only when its algorithmName attribute is
                            // exactly "PPM engine".
                            if ( XMLHelper.getAttributeValue(xmlReader, "algorithmName").equals("PPM engine"))
                            {
                                hasSpatialTemporalRegression = true;
                            }
                        }
                        else if (tag.equals("FactorList"))
                        {
                            // Passes scoreDataDicts as it stands at this point, so predictor lists
                            // depend on the DataDictionary appearing earlier in the document.
                            factorsList = parsePredictorList(xmlReader, scoreDataDicts, "FactorList");
                        }
                        else if (tag.equals("CovariateList"))
                        {
                            covariatesList = parsePredictorList(xmlReader, scoreDataDicts, "CovariateList");
                        }
                        else if (tag.equals("ParameterList"))
                        {
                            parameterList = parseParameterList(xmlReader);
                        }
                        else if ( tag.equals("ARModel") )
                        {
                            hasARModel = true;
                        }
                        else if ( tag.equals("TrainingInstances") ) 
                        {
                            String time = XMLHelper.getAttributeValue(xmlReader, "timeField");
                            // A missing timeField attribute becomes an empty string, which the
                            // later checks treat as absent.
                            timeField = time == null ? "" : time;
                        }
                        else if ( tag.equals("Coordinates") ) 
                        {
                            // Only the observed and areaSize features are recorded; Coordinates
                            // with any other feature are ignored.
                            if ( XMLHelper.getAttributeValue(xmlReader, "feature").equals("observed") )
                            {
                                String location = XMLHelper.getAttributeValue(xmlReader, "field");
                                // Each observed Coordinates element appends one field, so several
                                // elements give several location fields.
                                locations.add(location);
                                hasTrainingInstances = true;
                            }
                            else if ( XMLHelper.getAttributeValue(xmlReader, "feature").equals("areaSize") )
                            {
                                areaSize = XMLHelper.getAttributeValue(xmlReader, "field");
                            }
                        }
                        else if ( tag.equals("SpatialCovarianceStructure"))
                        {
                            hasSpatialCovarianceST = true;
                        }

                    }
                }
            }
        }
        catch (XMLStreamException e)
        {
            logger.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(ACMessages.XML_PARSE_ERROR);
        }
        finally
        {
            if (xmlReader != null)
            {
                try
                {
                    // Closing the reader here releases it whether parsing finished normally or
                    // threw.
                    xmlReader.close();
                }
                catch (XMLStreamException e)
                {
                    logger.error("Score error: A XML stream exception thrown { " + e + "}");
                    throw new ACException(ACMessages.XML_PARSE_ERROR);
                }
            }
        }
        // Validation runs only after the whole document has been read, because the required
        // elements may appear in any order.
        if (!isValidPPMXML())
        {
            final String modelName = "PPM";
            throw new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL, modelName);
        }
        // Reached only for a valid model, so callers never receive false from this method.
        return true;
    }
}
