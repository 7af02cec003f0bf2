package com.qualara.ac.acpmml.util;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.ppm.PPMModel;
import com.qualara.ac.acpmml.model.stp.STPModel;
import com.qualara.ac.acpmml.model.tcm.TCMModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.ac.acpmml.translator.BaseTranslator;
import com.qualara.ac.acpmml.translator.PMMLTranslator;
import com.qualara.ac.acpmml.translator.ScoreTranslator;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.utilities.io.IOUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is a factory class that is responsible for creating model
 * instances of {@link com.qualara.ac.acpmml.model.ScoreModel}. It takes responsibility to dispatching
 * model instance by an XML stream reader. 
 */
public class ModelFactory {

    /**
     * Returns a String which describes copyright information for this class.
     * @return the copyright string.
     */
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

    private static final Logger log = Logger.getLogger(ModelFactory.class);

    /** PMML translator class package name */
    private static final String PACKAGE_OF_TRANSLATOR = "com.qualara.ac.acpmml.translator";
    /** PMML translator class name suffix */
    private static final String SUFFIX_OF_TRANSLATOR = "Translator";

    /**
     * Creates a {@code ScoreModel} instance according to the specified model XML file.
     * @param xmlFile the path of PMML model XML file.
     * @param setting model based settings of scoring.
     * @return a model instance of {@code ScoreModel}.
     * @throws FileNotFoundException if the xmlFile is not found.
     */
    public static ScoreModel createModel(String xmlFile, ScoreSettings setting) throws FileNotFoundException {
    	if(log.isDebugEnabled()) {
    		if(log.isEnabledFor(Level.DEBUG))
    			log.debug("Score creates model with the xml file: " + xmlFile);
    		if(log.isEnabledFor(Level.DEBUG))
    			log.debug("Score input settings are: " + setting);
    	}
		FileInputStream in = new FileInputStream(xmlFile);
		try {
			return createModel(in, setting);
		}
		finally {
			IOUtils.close(in);
		}
    }
    
    /**
     * Creates a {@code ScoreModel} instance according to the specified model XML {@code InputStream}.
     * @param inputStream the input stream of model XML file.
     * @param setting model based settings of scoring.
     * @return a model instance of {@code Model}.
     */
    public static ScoreModel createModel(InputStream inputStream, ScoreSettings setting) {
        ScoreModel result = null;

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Entity references are reported as they stand instead of being expanded, and external
        // entities named in a DOCTYPE are not resolved.
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLStreamReader xmlReader = null;
        try {
            xmlReader = factory.createXMLStreamReader(inputStream, "UTF-8");
            // If the document does not start here or the root is not one of the three accepted
            // names, result stays null and MODEL_NOT_RECOGNIZED is thrown after the reader is
            // closed.
            if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                /** Skip tags <?xml?> and <!DOCTYPE... */
                XMLHelper.nextTag(xmlReader);
                String localName = xmlReader.getLocalName();
                if (localName.equals("PMML") || localName.equals("STPXML") || localName.equals("PPMXML")) {
                    long startTime = System.currentTimeMillis();
                    // Order matters: createPMMLModel consumes Header, the optional
                    // MiningBuildTask, DataDictionary and TransformationDictionary, leaving the
                    // reader at the model element that createModel dispatches on.
                    ScoreModel modelParent = createPMMLModel(xmlReader, setting);
                    result = createModel(xmlReader, modelParent);
                    if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
                        log.debug("ElapsedTime of parser model : "+(System.currentTimeMillis()-startTime));
                }
            }
        } 
        catch (XMLStreamException e) {
        	if(log.isEnabledFor(Level.ERROR))
        		log.error("Score error: A XML stream exception thrown { " + e + "}");
        	throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        catch (ACException e) {
            // ACExceptions pass through unwrapped. The finally block still closes the reader, and
            // a failing close replaces whatever exception is in flight.
            throw e;
        }
        finally {
            if (xmlReader != null) {
                try {
                    xmlReader.close();
                } 
                catch (XMLStreamException e) {
                	if(log.isEnabledFor(Level.ERROR))
                		log.error("Score error: A XML stream exception thrown { " + e + "}");
                    throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
                }
            }
        }
        if (result == null) {
        	if(log.isEnabledFor(Level.ERROR))
    			log.error("Score error: This model is not recognized.");
            throw new ACException(Messages.MODEL_NOT_RECOGNIZED, "XML");
        }
        
        return result;
    }

    /**
     * Creates a {@code ScoreModel} instance according to the specified model XML {@code InputStream}s.
     * @param inputStreams an array of input streams of model XML file.
     * @param setting model based settings of scoring.
     * @return a model instance of {@code Model}.
     */
    public static ScoreModel createModel(InputStream[] inputStreams, ScoreSettings setting) {
    	if(log.isDebugEnabled()) {
    		if(log.isEnabledFor(Level.DEBUG))
    			log.debug("Score creates model with multiple " + inputStreams.length + " input streams: ");
    		if(log.isEnabledFor(Level.DEBUG))
    			log.debug("Score input settings are: " + setting);
    	}
        ScoreModel result = null;

        return result;
    }

    /**
     * Creates a {@code ScoreModel} instance according to the multiple {@code InputStream}s.
     * @param inputStreams input streams map of model XML file.
     * @param setting model based settings of scoring.
     * @return a model instance of {@code ScoreModel}.
     */
    public static ScoreModel createModel(Map<String, InputStream> inputStreams, ScoreSettings setting) {
    	if(log.isDebugEnabled()) {
    		if(log.isEnabledFor(Level.DEBUG))
    			log.debug("Score creates model with multiple " + inputStreams.size() + " input streams: ");
    		if(log.isEnabledFor(Level.DEBUG))
    			log.debug("Score input settings are: " + setting);
    	}
        ScoreModel model = null;
 
        // STPXML.xml wins when both model files are present. With neither, null is returned.
        if(inputStreams.containsKey("STPXML.xml"))
        	model = createSTemModel(inputStreams, setting, 1);
        else if(inputStreams.containsKey("PPMXML.xml"))
        	model = createSTemModel(inputStreams, setting, 2);
        
        return model;
    }
        
    /**
     * Creates a {@code ScoreModel} instance according to the specified model {@code ReadableContainer}.
     * @param cont the input container of model.
     * @param p the parameters for Score model.
     * @return a model instance of {@code Model}.
     */
    public static ScoreModel createModel(ReadableContainer cont, Parameters p) {

        ScoreModel result = null;
 
        if( isSTPorPPMXML(cont) ) {
        	//for STP/PPM model
            Set<String> keys = cont.getEntriesSet();
            if( keys.size() > 1 ) {
            	//multiple key
            	if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
            		log.debug("multiple key: " + keys);
            	
            	long startTime = System.currentTimeMillis();
            	
	            int count = keys.size();
	    		Map<String, InputStream> inputStreams = new HashMap<String, InputStream>( count ); 
	    		
	    		Iterator<String> iter = keys.iterator();
			    while( iter.hasNext() ) {
			    	String key = iter.next();
			    	ContainerReadEntry entry = cont.getEntry( key );
			    	
			    	inputStreams.put(key, entry.getData());
				}
			    
			    result = createModel(inputStreams, new ScoreSettings(p));
	
	            if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
	                log.debug("ElapsedTime of ready for score : "+(System.currentTimeMillis()-startTime));
            }
        }
       return result;
    }
    
    /**
     * Creates a TCM Model instance according to the specified model {@code ReadableContainer} and {@code Parameters}.
     * @param cont the input container of model.
     * @param parms the parameters for model.
     * @param context the context of component.
     * @return a model instance of {@code TCMModel}.
     */
    public static ScoreModel createModel(ReadableContainer cont, Parameters parms, ComponentContext context) {
        ScoreModel result = null;
 
        if( isTCMModel(cont) ) {
        	//for TCM model
        	Parameters tcmPrms = null;
			ExpectParamGenerator tcmParams = new ExpectParamGenerator();
        	Parameter tcmParam = parms.getParameter( "TimeSeriesSettings" );
        	if( tcmParam != null ) {
				// The members of the TimeSeriesSettings struct are flattened into top-level
				// parameters for the model.
				StructParamValue sv = tcmParam.getValueAs( StructParamValue.class );
				Iterator<Parameter> iter = sv.iterator();
				while( iter.hasNext() ) {
					Parameter param = iter.next();
					tcmParams.addParam( param );
				}
				
				// isOutputInputData is only passed on when TimeSeriesSettings is present. Without
				// it the model gets an empty parameter set.
				Parameter isOutputInputData = parms.getParameter( "isOutputInputData" );
				if( isOutputInputData != null ) {
					tcmParams.addParam( isOutputInputData );
				}
        	}        		
        	tcmPrms = tcmParams.getParameters();

			//close the container before handing it to the model, then reopen it.
			IOUtils.close(cont);
			result = new TCMModel(context, tcmPrms, cont);
			cont.open();            
        }
    	return result;
    }
    
    /**
     * Creates a {@code ScoreModel} instance according to the specified {@code XMLStreamReader} and its parent model instance.
     * @param xmlReader the XML stream reader that points at a model start element.
     * @param modelParent the parent model instance that has been processed.
     * @return a model instance of {@code ScoreModel}.
     */
    public static ScoreModel createModel(XMLStreamReader xmlReader, ScoreModel modelParent) {
    	if(log.isDebugEnabled()) {
    		if(log.isEnabledFor(Level.DEBUG))
    			log.debug("Score creates model with the XML stream reader: eventType=" + xmlReader.getEventType() + ", tagName=" + xmlReader.getLocalName());
    		if(log.isEnabledFor(Level.DEBUG))
    			log.debug("Score the input parent model: " + modelParent);
    	}
        if (xmlReader.isStartElement()) {
            final String tag = xmlReader.getLocalName();
            ModelType type = ModelType.fromString(tag);
            if (type != ModelType.Unknown) {
                // The translator is found by naming convention. For example, tag "TreeModel" loads
                // com.qualara.ac.acpmml.translator.TreeModelTranslator, which needs a public no-arg
                // constructor and must implement ScoreTranslator.
                final String className = tag + SUFFIX_OF_TRANSLATOR;
                try {
					ScoreTranslator translator = (ScoreTranslator) Class.forName(PACKAGE_OF_TRANSLATOR + "." + className).newInstance();
                    ScoreModel result = translator.parseModel(xmlReader, modelParent);
                    // A failed setup is raised as an ACException, which the next catch rethrows
                    // unchanged instead of turning it into MODEL_NOT_SUPPORTED.
                    if (!result.finishSetup()) {
                    	if(log.isEnabledFor(Level.ERROR))
                    		log.error("Score error: Model setup failed, modelType=" + type);
                        throw new ACException(Messages.MODEL_SETUP_ERROR);
                    }
                    return result;
                }
                catch(ACException e) {
                	throw e;
                }
                catch(Exception e) {
                	// Every other failure, including a missing or mistyped translator class, is
                	// reported as MODEL_NOT_SUPPORTED for the tag. Only the message of the cause
                	// is logged.
                	if(log.isEnabledFor(Level.ERROR))
                		log.error("Score error: Doesn't support " + tag + " model, or there are unkown errors, errorMessage=" + e.getMessage());
                    throw new ACException(Messages.MODEL_NOT_SUPPORTED, tag);
                } 
            }
        }
    	// Reached when the reader is not at a start element or the tag maps to ModelType.Unknown.
    	if(log.isEnabledFor(Level.ERROR))
    		log.error("Score error: The cursor XML stream reader doesn't point a valid model start element.");
        throw new ACException(Messages.MODEL_NOT_RECOGNIZED, "XML");
    }
    
    private static List<String[]> parseSameEncodingExtension(XMLStreamReader xmlReader) {
    	List<String[]> sameEncodeingExtension = null;
    	try {
			// Expects the reader at the MiningBuildTask start element. Returns null unless its
			// first child is an Extension with the expected extender and name.
			int event = XMLHelper.nextTag(xmlReader);
        	String tag = xmlReader.getLocalName();
        	if (event == XMLStreamConstants.START_ELEMENT && tag.equals("Extension")) {
        		String name = xmlReader.getAttributeValue("", "name");
    	    	String extender = xmlReader.getAttributeValue("", "extender");
    	    	if("qualara.com".equals(extender) && "Same Encoding".equals(name)) {
    	    		sameEncodeingExtension = new ArrayList<String[]>();
    	    		boolean done = false;
    	    		// Only the end tag of Extension stops the loop. Array children are collected
    	    		// in document order and other children are skipped.
    	    		while(!done) {
    	    			event = XMLHelper.nextTag(xmlReader);
    	    			tag = xmlReader.getLocalName();
    	    			if (event == XMLStreamConstants.END_ELEMENT && tag.equals("Extension"))
    	    				done = true;
    	    			else if (event == XMLStreamConstants.START_ELEMENT && tag.equals("Array")) {
    	    				String[]strValues = PMMLTranslator.parseArray(xmlReader);
    	    				sameEncodeingExtension.add(strValues);
    	    			}
    	    		}
    	    	}
    	    	event = XMLHelper.nextTag(xmlReader);
        	}
        	// Moves on to the MiningBuildTask end tag, so the caller's next step reaches
        	// DataDictionary.
        	while (!(event == XMLStreamConstants.END_ELEMENT && xmlReader.getLocalName().equals("MiningBuildTask")))
        		event = XMLHelper.nextTag(xmlReader);
    	}
		catch (XMLStreamException e) {
        	if(log.isEnabledFor(Level.ERROR))
        		log.error("Score error: A XML stream exception thrown { " + e + "}");
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
    	return sameEncodeingExtension;
    }
    
    /**
     * Parses a PMML model, including {@code Header}, {@code DataDictionary} and {@code TransformationDictionary} parts.
     * @param xmlReader the XML stream reader that has point at a PMML tag.
     * @param inputSettings model settings for model scoring.
     * @return an instance of {@code ScoreModel} parsed from the PMML model.
     */
    @SuppressWarnings("serial")
	protected static ScoreModel createPMMLModel(final XMLStreamReader xmlReader, final ScoreSettings inputSettings) {
    	ScoreModel modelParent = null;
        try {
        	List<String[]> sameEncodingExtension = null;
        	// The version is read before moving on, because attributes are only readable while the
        	// reader is at the PMML start element.
        	final String versionOfPMML = BaseTranslator.getAttributeForced(xmlReader, "version");
            XMLHelper.nextTag(xmlReader);

            final Header headerInfo = PMMLTranslator.parseHeader(xmlReader);

            XMLHelper.nextTag(xmlReader);
            if (xmlReader.getLocalName().equals("MiningBuildTask")) {
            	sameEncodingExtension = parseSameEncodingExtension(xmlReader);
	            XMLHelper.nextTag(xmlReader);
            }

            // DataDictionary must directly follow Header, or MiningBuildTask when present.
            // Anything else is rejected.
            if (!xmlReader.getLocalName().equals("DataDictionary")) {
            	if(log.isEnabledFor(Level.ERROR))
            		log.error("Score error: DataDictionary is required.");
                throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "PMML", "DataDictionary");
            }

            final VarList dataDictionary = PMMLHelper.createVarList(xmlReader, versionOfPMML);
            
            XMLHelper.nextTag(xmlReader);
            final Transformations transDictionary = PMMLTranslator.parseTramsformationDictionary( xmlReader, dataDictionary ); 
            
            if (xmlReader.getLocalName().equals("TransformationDictionary")) {}                    
            
            BaseModel baseModel = null;
            // An anonymous subclass fills the inherited fields in an instance initializer. The
            // class-level annotation silences the serial-version warning this subclass raises.
            modelParent = baseModel = new BaseModel() {
            	{
            	settings = inputSettings;
            	version = versionOfPMML;
            	header = headerInfo;
            	varList = dataDictionary;
            	transDict = transDictionary;
            	}
            	    	
            };
            // This may be null when MiningBuildTask is absent or carries no matching extension.
            baseModel.setSameEncodingExtension(sameEncodingExtension);
        } 
        catch (XMLStreamException e) {
        	if(log.isEnabledFor(Level.ERROR))
        		log.error("Score error: A XML stream exception thrown { " + e + "}");
        	throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    	return modelParent;
    }
    
    private static ScoreModel createSTemModel(Map<String, InputStream> inputStreams, ScoreSettings setting, int model) {
    	ScoreModel scoreModel = null;
    	
    	// 1 selects STP and 2 selects PPM. Any other value returns null.
    	switch(model) {
    		case 1:
    			//for STP
    			scoreModel = createModel( inputStreams.get("STPXML.xml"), setting );
    			if( scoreModel != null ) {    				
    				// The cast assumes the translator chosen for STPXML.xml produced an STPModel.
    				// Another model type fails with ClassCastException.
    				STPModel stpModel = (STPModel)scoreModel;
    				// fillModel gets the whole map, including the model-file stream that has
    				// already been parsed.
    				if (!stpModel.fillModel(inputStreams)) {
    					throw new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL, "STP");
    				}
    			}
    			break;
    		case 2:
    			//for PPM
    			scoreModel = createModel( inputStreams.get("PPMXML.xml"), setting );
    			if( scoreModel != null ) {    				
    				PPMModel ppmModel = (PPMModel)scoreModel;
    				if (!ppmModel.fillModel(inputStreams)) {
    					throw new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL, "PPM");
    				}
    			}
    			break;
    		default:
    			break;
    	}

    	return scoreModel;
    }

    private static boolean isSTPorPPMXML(ReadableContainer cont) {
    	boolean result = false;
	    
	    int requiredFiles = 0;
	    // Nine is one model file (STPXML.xml or PPMXML.xml) plus the eight auxiliary entries
	    // listed below: four matrices, each in .csv and .xml form. For example, STPXML.xml plus
	    // all eight gives 9, while STPXML.xml plus only the four .csv files gives 5 and throws.
	    final int STP_REQUIRED_FILES = 9;
	    Set<String> keys = cont.getEntriesSet();
	    boolean isSTP = true;
	    
	    // Containers with zero or one entry are never treated as STP/PPM.
	    if( keys.size() > 1 ) {
    		Iterator<String> iter = keys.iterator();
		    while( iter.hasNext() ) {
		    	String key = iter.next();

		    	if( key.compareTo( "STPXML.xml" ) == 0 || key.compareTo( "PPMXML.xml" ) == 0 ) {
		    		//has STP or PPM model file.
		    		ContainerReadEntry entry = cont.getEntry( key );		    		
		    		// isSTP only picks the name in the error message. If both model files are
		    		// present, the count is at least 10 and the error names PPM.
		    		if( key.compareTo( "PPMXML.xml" ) == 0 )
		    			isSTP = false;

		    		if( entry.getData() != null ) {
		    			result = true;
		    			requiredFiles++;
		    			
		    			if(log.isEnabledFor(Level.DEBUG))
			    			log.debug("find " + key );
		    		}
		    	}
		    	else {
		    		// Auxiliary entries count by name alone, unlike the model file, whose data
		    		// must be non-null.
		    		if( key.compareTo( "TrainingInstances.csv" ) == 0 ||
		    			key.compareTo( "TrainingInstances.xml" ) == 0 ||
		    			key.compareTo( "SpatialCovarianceMatrix.csv" ) == 0 ||
		    			key.compareTo( "SpatialCovarianceMatrix.xml" ) == 0 ||
		    			key.compareTo( "InverseOfSpatialCovarianceMatrix.csv" ) == 0 ||
		    			key.compareTo( "InverseOfSpatialCovarianceMatrix.xml" ) == 0 ||
		    			key.compareTo( "BetaCovarianceMatrix.csv" ) == 0 ||
		    			key.compareTo( "BetaCovarianceMatrix.xml" ) == 0 ) {
		    			requiredFiles++;
		    		}
		    	}
		    }
	    }
	    
	    // The count is only checked once a model file with data was found. Otherwise the method
	    // returns false without throwing, even if auxiliary files are present.
	    if( result ) {	
	    	if(requiredFiles!=STP_REQUIRED_FILES) {
		    	if(log.isEnabledFor(Level.ERROR))
			    	log.error("can't find required files of STP or PPM model.");
				String mn = "PPM";
				if(isSTP)
					mn = "STP";
		    	throw new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL, mn);
	    	}
	    }
	    return result;
    }
    
    private static boolean isTCMModel(ReadableContainer cont) {
    	boolean isTCMModel = false;
    	
    	Set<String> keys = cont.getEntriesSet();
	    // More than three entries are required even though only three names are checked. A
	    // container holding exactly those three is not a TCM model.
	    if( keys.size() > 3 ) {
	    	ContainerReadEntry entry = cont.getEntry( "TCMGraph.json" );
	    	if( entry != null ) {
	    		entry = cont.getEntry( "StatXML.xml" );
	    		if( entry != null ) {
    	    		entry = cont.getEntry( "TSDPOutput.json" );
    	    		if( entry != null ) {
    	    			isTCMModel = true;
    	    		}
	    		}
	    	}
	    }
	    
    	return isTCMModel;
    }
}
