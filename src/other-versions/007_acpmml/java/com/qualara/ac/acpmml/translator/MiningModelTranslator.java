package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.predicate.FalsePredicate;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.common.predicate.TruePredicate;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.randomforest.MultipleModelMethod;
import com.qualara.ac.acpmml.model.randomforest.RandomForestModel;
import com.qualara.ac.acpmml.model.randomforest.Segment;
import com.qualara.ac.acpmml.model.randomforest.Segmentation;
import com.qualara.ac.acxml.XMLHelper;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * PMML compound model translator.
 */
public class MiningModelTranslator extends PMMLTranslator {

    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /*****************************************************************************************************************
     * Handle all required and optional attributes of the 'MiningModel' PMML element
     *
     * @param xmlReader   The PMML xml stream reader
     * @param parent      the parent model
     * @return the created random forest model
     *****************************************************************************************************************/
    private RandomForestModel handleAttributes(XMLStreamReader xmlReader, ScoreModel parent) {
        // Runs while the reader is still on the MiningModel start tag, before handleElements
        // advances it.
        String modelName = getAttribute(xmlReader, "modelName"); // optional
        String functionName = getAttributeForced(xmlReader, "functionName"); // required
        String algorithmName = getAttribute(xmlReader, "algorithmName"); // optional

        boolean isScorable = true;
        String isScorableStr = getAttribute(xmlReader, "isScorable"); // optional
        if (null != isScorableStr) {
            // Any text other than a case-insensitive "true" gives false.
            isScorable = Boolean.valueOf(isScorableStr);
        }

        RandomForestModel forest = new RandomForestModel(modelName,
                MiningFunction.fromString(functionName), algorithmName,
                isScorable, parent);
        return forest;
    }

    /*****************************************************************************************************************
     * Translates the 'Segment' XML element in the PMML document into a 'Segment' element.
     * 'Segment' contains tree model, including Node leaves, which might be large in size.
     *
     * @param xmlReader   The PMML xml stream reader
     * @param forest the random forest model
     *****************************************************************************************************************/
    private void handleSegment(XMLStreamReader xmlReader, RandomForestModel forest) {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Segment")) {
        }

        // 1.0 is used when the weight attribute is absent. A malformed weight throws
        // NumberFormatException.
        double weight = 1.0; // default to 1.0
        // May stay null, because id is optional.
        String id = null; // String type is accepted by PMML Schema
        Segmentation segmentation = forest.getSegmentation();

        // Requires handleSegmentation to have set the segmentation before any Segment is parsed.
        List<Segment> segments = segmentation.getSegments();
        String idStr = getAttribute(xmlReader, "id"); // optional
        String weightStr = getAttribute(xmlReader, "weight"); // optional
        id = idStr;
        if (null != weightStr) {
            weight = (double)Double.valueOf(weightStr);
        }
        Segment segment = new Segment(id, weight);

        // The predicate must appear before TreeModel. It is attached only when TreeModel is
        // parsed, so a predicate that follows TreeModel is not attached, and with none before it
        // null is attached.
        ScorePredicate predicate = null;
        try {
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                // The segment is added only at its closing tag. If parsing throws first, nothing
                // is added.
                if (XMLEvent.END_ELEMENT == event && tag.equals("Segment")) {
                    // done, add the segment
                    segments.add(segment);
                    return;
                } else if (XMLEvent.START_ELEMENT == event) {
                    if (tag.equals("TreeModel")) {
                        // parse the tree model associated with this segment
                        TreeModelTranslator treeModelTranslator = new TreeModelTranslator();
                        // The forest is passed as parent of the tree. A second TreeModel in the
                        // same Segment replaces the first.
                        BaseModel treeModel = (BaseModel) treeModelTranslator.parseModel(xmlReader, forest);
                        segment.setModelElement(treeModel);
                        segment.setPredicate(predicate);
                    } else if (tag.equals("True")) {
                        predicate = TruePredicate.TRUE;
                    } else if (tag.equals("False")) {
                        predicate = FalsePredicate.FALSE;
                    } else if (tag.equals("SimplePredicate")) {
                        predicate = parseSimplePredicate(xmlReader, forest);
                    } else if (tag.equals("CompoundPredicate")) {
                        predicate = parseCompoundPredicate(xmlReader, forest);
                    } else if (tag.equals("SimpleSetPredicate")) {
                        predicate = parseSimpleSetPredicate(xmlReader, forest);
                    } else {
                        // found an unknown tag
                        XMLHelper.skipTag(xmlReader);
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR, new Object[0]);
        }
    }

    /*****************************************************************************************************************
     * Translate the 'Segmentation' element
     *
     * @param xmlReader   The PMML xml stream reader
     * @param forest the random forest model
     *****************************************************************************************************************/
    private void handleSegmentation(XMLStreamReader xmlReader, RandomForestModel forest) {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Segmentation")) {
            // Read with getAttribute, so an absent attribute reaches fromString as null.
            String multipleModelMethodStr = getAttribute(xmlReader, "multipleModelMethod"); // required
            MultipleModelMethod multipleModelMethod = MultipleModelMethod.fromString(multipleModelMethodStr);
            // Only the unknown method is rejected. Every other parsed method is accepted.
            if (MultipleModelMethod.unknown == multipleModelMethod) {
                throw new ACException(Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD, new Object[]{});
            }
            // Replaces any segmentation already on the forest, so a second Segmentation element
            // discards the earlier segments.
            Segmentation seg = new Segmentation(multipleModelMethod);
            forest.setSegmentation(seg);
        }

        try {
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (XMLEvent.END_ELEMENT == event && tag.equals("Segmentation")) {
                    // done, this is the end of the current 'Segmentation' element in PMML
                    return;
                } else if (XMLEvent.START_ELEMENT == event) {
                    if (tag.equals("Segment")) {
                        handleSegment(xmlReader, forest);
                    } else { // found an unknown tag
                        // Unknown children are skipped whole, so nested Segment tags inside them
                        // are not parsed.
                        XMLHelper.skipTag(xmlReader);
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR, new Object[0]);
        }
    }

    /*****************************************************************************************************************
     * Handles sub elements of 'MiningModel'
     *
     * @param xmlReader   The PMML xml stream reader
     * @param forest  the random forest model
     *****************************************************************************************************************/
    private void handleElements(XMLStreamReader xmlReader, RandomForestModel forest) {
        try {
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (XMLEvent.END_ELEMENT == event && tag.equals("MiningModel")) {
                    // done
                    return;
                } else if (XMLEvent.START_ELEMENT == event) {
                    // The loop ends only at the MiningModel closing tag. Segments nested inside
                    // other unknown elements are skipped along with them.
                    if (tag.equals("MiningSchema")) {
                        // map fields for 'MiningModel'
                        handleMiningSchema(xmlReader, forest);
                    } else if (tag.equals("Segmentation")) {
                        handleSegmentation(xmlReader, forest);
                    } else { // found an unknown tag
                        // Skipping consumes the whole subtree, unlike the association translator,
                        // which lets unlisted children fall through.
                        XMLHelper.skipTag(xmlReader, tag);
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR, new Object[0]);
        }
    }

    /*****************************************************************************************************************
     * Parses a 'MiningModel' and returns a reference to the parsed model
     *
     * @param xmlReader   The PMML xml stream reader
     * @param parent the parent model
     * @return the parsed random forest model
     *****************************************************************************************************************/
    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        //read the attributes
        RandomForestModel forest = handleAttributes(xmlReader, parent);

        // handle sub elements
        handleElements(xmlReader, forest);

        return forest;
    }

}
