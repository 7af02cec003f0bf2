/*
 * Reads a StatXML document from a stream with a StAX reader, keeping the BuildSettings parameters
 * and the DataModel found under the StatXML root element, then builds a variable list from the
 * two. The "toSegment" and "toAggregate" list parameters are also turned into boolean arrays, one
 * entry per non-null list value. All work happens in parse, called directly or through the stream
 * constructor; the getters only return the fields parse has set, which are null before it runs.
 */
package com.qualara.ac.htcm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.xml.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <br>
 * A Helper class to parse and get the param values from the StatXML of TCM
 *
 */
public class StatXMLParser {

    public String copyright() { return"Copyright IBM Corp. 2011"; }

	private static final Logger log = Logger.getLogger(StatXMLParser.class);

	/* Constructor */
	public StatXMLParser() {};

	/* Constructor */
	public StatXMLParser(InputStream instream) {
		// Parsing runs inside the constructor, so an ACException from a bad stream escapes the
		// construction itself.
		parse(instream);
	}

	/* DataModel from parsed statXML */
	private DataModel dataModel;

	/* Parameters in stat XML parsed */
	private Parameters parameters;

	/* Variable list in AC */
	private VarList varList;

	/* A input stream to input statXML of TCM*/
	public void parse(InputStream instream) {
		// only parse build setting of parameters and dataModel currently
        XMLStreamReader xmlReader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// StatXML needs no DTDs or external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

			// Bytes are decoded as UTF-8. Closing this reader in the finally block frees the
			// reader only; the caller's stream is not closed by it.
			xmlReader = factory.createXMLStreamReader(instream, "UTF-8");

			// The element loop runs only when the reader starts at START_DOCUMENT; otherwise only
			// createVarList below runs, with the fields still null.
			if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                XMLHelper.nextTag(xmlReader);

                String localName = xmlReader.getLocalName();

                // The first tag must be the StatXML root; any other root name is reported as a
                // missing StatXML.
                if (!localName.equals("StatXML")) {
                	
                	if (log.isEnabledFor(Level.ERROR))
                	log.error("The StatXML of TCM is missing.");
                	
                    throw new ACException(ACMessages.STATXML_NOT_EXISTING);
                }
                
                boolean done = false;
                
                // Walks tags until the closing StatXML tag. Only BuildSettings and DataModel start
                // tags are acted on; all other tags are ignored by this loop.
                while (done == false) {
                	int event = XMLHelper.nextTag(xmlReader);
                	String tag = xmlReader.getLocalName();
                	
                	if ( event == XMLStreamConstants.END_ELEMENT && tag.equals("StatXML")) {
                		done = true;
                		continue;
                	}
                	if (event == XMLStreamConstants.START_ELEMENT) {
                		if (tag.equals("BuildSettings")) {
                			// Collects each Parameter child of BuildSettings through the builder
                			// below, which reads one Parameter element per call.
                			final List<Parameter> list = XmlUtils.extractElements(xmlReader,
    			                    "BuildSettings",
    			                    "Parameter",
    			                    new XmlUtils.ElementBuilder<Parameter>() {
    			                @Override
    			                public Parameter build(XMLStreamReader xmlReader)
    			                    throws XMLStreamException {
    			                    return StatXMLHelper.readParameterElement(xmlReader);
    			                }
    			            });			 
    	        	parameters = new Parameters(list);
    	        	
                		} else if ((tag.equals("DataModel")) ) {
                			
                			// A fresh DataModel reads itself from the reader, which is positioned
                			// on the DataModel start tag.
                			dataModel = new DataModel();
                			dataModel.read(xmlReader);
                		}
                		
                	}
                	
                }
                
                // for segmentation
                List<String> toSegmentList = getListStringValue(parameters.getParameter("toSegment").getValue());
                // An empty list leaves toSegment null, so callers of getToSegment must handle
                // null.
                if ( toSegmentList != null && toSegmentList.size() >0 ) {
                	toSegment = getArrayBool(toSegmentList);
                }
                
                // for aggregate                
                List<String> toAggregateList = getListStringValue(parameters.getParameter("toAggregate").getValue());
                if ( toAggregateList != null && toAggregateList.size() >0 ) {
                	toAggregate = getArrayBool(toAggregateList);
                }
                
			}
			
			// Runs after the loop with whatever was found; dataModel or parameters is still null
			// if its element was absent.
			varList = VarListHelper.createVarList(dataModel,parameters);
		} catch (XMLStreamException e) {
			if (log.isEnabledFor(Level.ERROR))
			log.error("Failed to parse StatXML of TCM.");
			
            // The XMLStreamException is logged and reported only as XML_PARSE_ERROR; its message
            // is not passed on.
            throw new ACException(ACMessages.XML_PARSE_ERROR);
		}
		finally{
			// The reader is null when the factory or createXMLStreamReader failed, so there is
			// nothing to close.
			if(xmlReader!=null){
				try{
					xmlReader.close();
				}catch(XMLStreamException e){
					if (log.isEnabledFor(Level.ERROR))
					log.error("Failed to close the XML reader.");
					
					throw new ACException(ACMessages.XML_PARSE_ERROR);
				}
				
			}
		}
	}
	
	/* get the variable list */
	public VarList getVarList() {
		return varList;
	}
	public DataModel getDataModel() {
		return dataModel;
	}
	
	/* to Segment array */
	private boolean[] toSegment = null;
	/**
	 * Returns the stored array itself, so changes by a caller are seen by later callers.
	 */
	public boolean[] getToSegment() {
		return toSegment;
	}
	private boolean[] toAggregate = null;
	public boolean[] getToAggregate() {
		return toAggregate;
	}
	
	
	/*
	 * get parsed selected variable list from parameters
	 */
    private List<String> getListStringValue(ParamValue param) {
        // Always returns a list, empty when param is null, so callers only need the size check.
        List<String> ss = new ArrayList<String>();
        if (param != null) {
            // The parameter must hold a list value; any other kind of ParamValue makes this cast
            // throw ClassCastException.
            ListParamValue listParamVal = (ListParamValue) param;
            for (ParamValue paramVal : listParamVal) {
                // The build writes the flags as Bool values, a hand-written StatXML may hold Strings.
                Object varName = paramVal.getRawValue();
                // Null raw values are skipped, so the result can be shorter than the parameter
                // list and later positions shift down.
                if (varName != null) ss.add(varName.toString());
            }
        }
        
        return ss;
    }
    
    private boolean[] getArrayBool(List<String> valueList) {
    	boolean[] values = new boolean[valueList.size()];
    	for ( int i=0;i<valueList.size();i++) {
    		// Exact, case-sensitive match: ["true", "TRUE", "yes"] gives {true, false, false}.
    		if ( valueList.get(i).equals("true")) values[i]= true;
    		else values[i] = false;
    	}
    	return values;
    	
    }

}
