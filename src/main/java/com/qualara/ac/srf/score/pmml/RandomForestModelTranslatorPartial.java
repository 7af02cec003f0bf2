/*
 * Parses a MiningModel element into a RandomForestModelPartial, building only the Segment elements
 * whose position falls in the range given by an SRFScoreInstruction and skipping the rest.
 * parseModel reads the attributes first and registers the model in the optional SRFModelInfo. It
 * then lets the inherited element handling reach handleSegmentation and
 * handleRandomForestExtension. Every Segment is counted while reading, and that total goes to the
 * SRFModelInfo when one was supplied.
 */
package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.model.miningmodel.MultipleModelMethod;
import com.qualara.ac.acpmml.model.miningmodel.Segmentation;
import com.qualara.ac.acpmml.model.miningmodel.SegmentationMiningModel;
import com.qualara.ac.acpmml.translator.BaseTranslator;
import com.qualara.ac.acpmml.translator.MiningModelTranslator;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.srf.score.base.SRFScoreInstruction;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class RandomForestModelTranslatorPartial extends MiningModelTranslator {

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
    /**
     * Supplies the start index and segment count that bound which segments handleSegmentation
     * builds.
     */
    protected SRFScoreInstruction instruction;
    /**
     * May be null; each use checks for null, and when set it receives the model and the total
     * segment count.
     */
    protected SRFModelInfo modelInfo;
    /**
     * Constructor.
     */
    public RandomForestModelTranslatorPartial(SRFScoreInstruction instruction, SRFModelInfo modelInfo) {
        this.instruction = instruction;
        this.modelInfo = modelInfo;
    }
    
     
    /**
     * When the reader is on the Segmentation start tag, multipleModelMethod is read and an unknown
     * value throws INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD. Child tags are then read until the
     * matching end tag.
     */
    protected MiningModel handleSegmentation(XMLStreamReader xmlReader,
            MiningModel miningModel) {
        int segCount = 0;
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("Segmentation")) {
            String multipleModelMethodStr = BaseTranslator.getAttribute(
                    xmlReader, "multipleModelMethod");
            MultipleModelMethod multipleModelMethod = MultipleModelMethod
                    .fromString(multipleModelMethodStr);
            if (MultipleModelMethod.unknown == multipleModelMethod) {
                throw new ACException(
                    com.qualara.ac.acpmml.i18n.Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD);
            }
            Segmentation seg = new Segmentation(multipleModelMethod);
            miningModel.setSegmentation(seg);
        }
        // Half-open range [start, start + nSegments) over zero-based Segment positions. For
        // example, start 3 and nSegments 2 build segments 3 and 4 and skip all others.
        // The segments are parsed through a segmentation view sharing this model's Segmentation.
        SegmentationMiningModel segmentView = new SegmentationMiningModel(miningModel);
        segmentView.setSegmentation(miningModel.getSegmentation());
        int minIndex = instruction.getStartSegmentIndex();
        int maxIndex = instruction.getStartSegmentIndex() + instruction.getnSegments();
        try {
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (XMLStreamConstants.END_ELEMENT == event
                        && tag.equals("Segmentation"))
                    break;
                if (XMLStreamConstants.START_ELEMENT == event) {
                    if (tag.equals("Segment")){
                        // segCount counts each Segment whether built or skipped, so positions
                        // follow document order. skipTag consumes the skipped subtree, so the next
                        // nextTag lands after it.
                        if (segCount >= minIndex
                                && segCount < maxIndex) {
                            handleSegment(xmlReader, segmentView);
                        }else{
                            XMLHelper.skipTag(xmlReader);
                        }
                        segCount++;
                    } else {
                        XMLHelper.skipTag(xmlReader);
                    }
                }
            }
            if(null != modelInfo){
                // This is the total, not the number built: a Segmentation with 10 segments read
                // with start 3 and nSegments 2 builds 2 but records 10.
                modelInfo.setnSegment(segCount);
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        return miningModel;
    }

    /**
     * Marks the partial model as a scalable random trees model instead of wrapping it, so the
     * segments keep going into it.
     */
    @Override
    protected boolean handleRandomForestExtension(XMLStreamReader xmlReader, MiningModel miningModel) {
        // The cast holds for models made by this translator, because handleAttributes always
        // creates a RandomForestModelPartial.
        if (super.handleRandomForestExtension(xmlReader, miningModel)) {
            ((RandomForestModelPartial) miningModel).setIBMSRFModelTag(true);
        }
        // false is returned whatever the parent reported, so the parent's result only decides
        // whether the tag is set.
        return false;
    }
    

    @Override
    protected RandomForestModelPartial handleAttributes(XMLStreamReader xmlReader,
            ScoreModel parent) {
        // modelName and algorithmName may be null when absent; functionName goes through
        // getAttributeForced.
        String modelName = BaseTranslator.getAttribute(xmlReader, "modelName");
        String functionName = BaseTranslator.getAttributeForced(xmlReader, "functionName");
        String algorithmName = BaseTranslator.getAttribute(xmlReader,
                "algorithmName");
        boolean isScorable = true;
        String isScorableStr = BaseTranslator.getAttribute(xmlReader, "isScorable");
        // isScorable defaults to true when the attribute is missing. Boolean.valueOf gives true
        // only for "true" in any letter case, so a value such as "yes" gives false.
        if (null != isScorableStr)
            isScorable = Boolean.valueOf(isScorableStr);

        RandomForestModelPartial miningModelPartial = new RandomForestModelPartial(modelName,
                MiningFunction.fromString(functionName), algorithmName, isScorable, parent);
        return miningModelPartial;
    }
    
    
    /**
     * parse MiningModel and construct the segments selected by the instruction
     */
    @Override
    public RandomForestModelPartial parseModel(XMLStreamReader xmlReader,
            ScoreModel parent) {
        // Attributes are read first, while the reader is still on the MiningModel start tag, since
        // StAX exposes attributes only on a START_ELEMENT event.
        RandomForestModelPartial miningModelPartial = handleAttributes(xmlReader, parent);
        if(null != modelInfo){
            // The model is stored before its elements are parsed, so modelInfo holds it even
            // though segments are added afterwards.
            modelInfo.setPartialModel(miningModelPartial);
        }
        handleElements(xmlReader, miningModelPartial);
        return miningModelPartial;
    }
}
