/*
 * Builds a RandomForestModelPartial from a PMML stream by pulling it through a StAX reader. The
 * first createModel checks the root element, builds the parent ScoreModel with the inherited
 * createPMMLModel, then hands the reader to the second createModel, which accepts only a
 * MiningModel element and passes parsing to RandomForestModelTranslatorPartial. parseModelInfo
 * follows the same path only to fill an SRFModelInfo with the partial model and the total segment
 * count. XML failures surface as ACException.
 */
package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.srf.score.base.SRFScoreInstruction;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.InputSource;

public class RandomForestModelPartialFactory extends ModelFactory {
    
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
    /**
     * Each call parses the stream once, and only the segments chosen by instruction are built. The
     * reader is closed in the finally block, but closing an XMLStreamReader does not close its
     * underlying input, so the caller still owns pmmlStream.
     */
    public static RandomForestModelPartial createModel(InputStream pmmlStream,
                                                       ScoreSettings inputSettings, SRFScoreInstruction instruction) {
        RandomForestModelPartial partialModel = null;
            
        // Get an input source factory
            javax.xml.stream.XMLInputFactory factory = javax.xml.stream.XMLInputFactory.newInstance();
            // With these two properties the parser neither expands entity references nor resolves
            // external entities while reading the document.
            factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            // Get a processor for the XML input
            XMLStreamReader xmlReader = null;

            try {
                xmlReader = factory.createXMLStreamReader(pmmlStream, "UTF-8");
                //Find the root pmml object
                if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                    XMLHelper.nextTag(xmlReader); // move to the root element
                    String localName = xmlReader.getLocalName();
                    if (localName.equals("PMML") || localName.equals("STPXML")
                            || localName.equals("PPMXML")) {

                        ScoreModel modelParent = createPMMLModel(xmlReader,
                                inputSettings);
                        // The overload throws rather than returning null, so a null partialModel
                        // below means only that the root check failed. A null modelInfo makes the
                        // translator record nothing.
                        partialModel = createModel(xmlReader, modelParent, instruction, null);
                    } 
                }

            } catch (XMLStreamException e) {
                throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
            }catch(ACException e){
                throw e;
            } finally {
                // A failure while closing is also reported as a PMML parse error.
                if (xmlReader != null) {
                    try {
                        xmlReader.close();
                    } catch (XMLStreamException e) {
                        throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
                    }
                }
            }
            if(partialModel == null) {
                throw new ACException(
                    com.qualara.ac.acpmml.i18n.Messages.MODEL_NOT_RECOGNIZED, 
                    "XML");
            }
            return partialModel;
    }
    

    /**
     * Expects the reader on the model's start element; any other event, or a tag other than
     * MiningModel, ends in MODEL_NOT_RECOGNIZED. After parsing, finishSetup must return true or
     * MODEL_SETUP_ERROR is thrown.
     */
    public static RandomForestModelPartial createModel(XMLStreamReader xmlReader,
                                                       ScoreModel modelParent, SRFScoreInstruction instruction, SRFModelInfo modelInfo) {
        if(xmlReader.isStartElement()) {
            String tag = xmlReader.getLocalName();
            ModelType type = ModelType.fromString(tag);
            if (type == ModelType.MiningModel){
                try {
                    RandomForestModelTranslatorPartial partialTranslater = new RandomForestModelTranslatorPartial(instruction, modelInfo);
                    RandomForestModelPartial result = partialTranslater.parseModel(xmlReader, modelParent);
                    if(! result.finishSetup())
                        throw new ACException(com.qualara.ac.acpmml.i18n.Messages.MODEL_SETUP_ERROR);
                    return result;
                } catch (ACException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ACException(com.qualara.ac.acpmml.i18n.Messages.MODEL_NOT_SUPPORTED, tag);
                }
            }
        }
        throw new ACException(com.qualara.ac.acpmml.i18n.Messages.MODEL_NOT_RECOGNIZED,"XML");
    }
    
    /**
     * Runs the same root check and parse with a fixed SRFScoreInstruction(0, 1), so the translator
     * stores the partial model and the count of all Segment elements into modelInfo; then the same
     * object is returned. Unlike createModel, an unrecognized root throws nothing and modelInfo
     * comes back unchanged.
     */
    public static SRFModelInfo parseModelInfo(InputStream pmmlStream,
            ScoreSettings inputSettings, SRFModelInfo modelInfo){
         
        // Get an input source factory
        javax.xml.stream.XMLInputFactory factory = javax.xml.stream.XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Get a processor for the XML input
        XMLStreamReader xmlReader = null;
                       
        try {
            xmlReader = factory.createXMLStreamReader(pmmlStream, "UTF-8");
            //Find the root pmml object
            if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                XMLHelper.nextTag(xmlReader); // move to the root element
                String localName = xmlReader.getLocalName();
                if (localName.equals("PMML") || localName.equals("STPXML")
                        || localName.equals("PPMXML")) {
            
                    ScoreModel modelParent = createPMMLModel(xmlReader,
                            inputSettings);
                    createModel(xmlReader, modelParent, new SRFScoreInstruction(0, 1), modelInfo);
                } 
            }
                
            } catch (XMLStreamException e) {
                throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
            }catch(ACException e){
                throw e;
            } finally {
                if (xmlReader != null) {
                    try {
                        xmlReader.close();
                    } catch (XMLStreamException e) {
                        throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
                    }
                }
            }
        return modelInfo;
    }
}
