/*
 * Parses a TCMXML document from a stream with a StAX reader and adds the scoring models it finds
 * to the lists the caller passes in. The root element must be TCMXML. Inside it, Header elements
 * go to TCMXMLTranslator.parseHeader, and reading stops at the first TemporalCausalModeling
 * element that the translator turns into a non-null model. The AR models built alongside that
 * model are merged into arModels by name, so the same list can gather models across calls without
 * duplicates. Stream failures are rethrown as TCMScoreException(3), and the reader is closed
 * whenever it was created.
 */
package com.qualara.ac.tcm.score.util;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.tcm.score.model.ARScoreModel;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.ac.tcm.score.translator.TCMScoreException;
import com.qualara.ac.tcm.score.translator.TCMXMLTranslator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ModelFactory {
    public String copyright(){return "Copyright IBM Corp. 2011";}
    private final static Logger log = Logger.getLogger(ModelFactory.class);

    /**
     * Same as the five-argument overload with allinfo set to false.
     */
    public static void createModels(InputStream inputStream, VarList builtModelVarList,
                                    List<TCMScoreModel> tcmModels, List<ARScoreModel> arModels) {
        createModels(inputStream,builtModelVarList,tcmModels, arModels,false);
    }
    public static void createModels(InputStream inputStream, VarList builtModelVarList,
                                    List<TCMScoreModel> tcmModels, List<ARScoreModel> arModels, boolean allinfo) {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("start createModel");
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Entity references are left unexpanded and external entities are not resolved, so the
        // parser never fetches outside resources named in the document.
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        XMLStreamReader xmlReader = null;
        try {
            xmlReader = factory.createXMLStreamReader(inputStream, "UTF-8");
            // If the reader is not at the document start, or the root tag is not TCMXML, the
            // method returns and leaves both lists unchanged.
            if (xmlReader.getEventType() == XMLEvent.START_DOCUMENT) {
                XMLHelper.nextTag(xmlReader);  //first tag should be TCMXML
                if (xmlReader.getLocalName().equals("TCMXML")) {
                    boolean done = false;
                    while (!done) {
                        // nextTag skips whitespace and comments and throws XMLStreamException on
                        // any other text content, which ends up as TCMScoreException.
                        int event = xmlReader.nextTag();
                        String tag = xmlReader.getLocalName();
                        if (event == XMLEvent.END_ELEMENT && "TCMXML".equals(tag)) { //end of the TCMXML element
                            done = true;
                        } else if (event == XMLEvent.START_ELEMENT && "Header".equals(tag)) { //Header part, its info is not used
                            TCMXMLTranslator.parseHeader(xmlReader);
                        } else if (event == XMLEvent.START_ELEMENT && "TemporalCausalModeling".equals(tag)) { //find out the model
                            // A fresh list for each model, so its AR models can be checked against
                            // arModels before they are merged.
                            List<ARScoreModel> tmpArmodels = new ArrayList<ARScoreModel>(0);
                            TCMScoreModel result = TCMXMLTranslator.createTCMXMLModel(xmlReader, builtModelVarList,
                                    tmpArmodels,allinfo);
                            // A null result keeps the loop reading tags, so a later
                            // TemporalCausalModeling element can still supply the model.
                            if (result != null) {
                                done = true;
                                tcmModels.add(result);
                                // add only the AR models not already present
                                for (int i = 0; i < tmpArmodels.size(); i++) {
                                    FieldID name = tmpArmodels.get(i).getName();
                                    int j;
                                    for (j = 0; j < arModels.size(); j++) {
                                        if (arModels.get(j).getName().equals(name)) {
                                            break;
                                        }
                                    }
                                    if (j == arModels.size()) {
                                        arModels.add(tmpArmodels.get(i));
                                    }
                                }
                            }
                        }
                    }//end of while
                }
            }
        } catch (XMLStreamException e) {
            if (log.isEnabledFor(Level.DEBUG))
                log.debug("Score error: A XML stream exception thrown { " + e + "}");
            // The original exception is only logged at debug level. Callers see just the error
            // code.
            throw new TCMScoreException(3);
        } finally {
            if (xmlReader != null) {
                try {
                    // Closing a StAX reader does not close the underlying InputStream, which stays
                    // the caller's to close.
                    xmlReader.close();
                } catch (XMLStreamException e) {
                    if (log.isEnabledFor(Level.DEBUG))
                        log.debug("Unable to close XML stream reader { " + e + "}");
                }
            }
        }
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("end createModel");
    }

}
