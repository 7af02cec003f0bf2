/*
 * Builds a MiningModel object from a PMML MiningModel element read with a streaming XML reader.
 * parseModel reads the root attributes through handleAttributes, then handleElements walks the
 * child tags and hands each one to the mining-schema, transformation, segmentation, embedded-model
 * or extension handlers. As children reveal what kind of model this is, the working object can be
 * swapped for a SegmentationMiningModel, EmbeddedMiningModel or SPSSSRFMiningModel, so callers
 * always keep the returned reference. Each handler expects the shared reader to sit on its start
 * tag and leaves it further on, so the order of calls follows the document.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.ResultFields;
import com.qualara.ac.acpmml.common.predicate.FalsePredicate;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.common.predicate.TruePredicate;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.miningmodel.EmbeddedMiningModel;
import com.qualara.ac.acpmml.model.miningmodel.EmbeddedModels;
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.model.miningmodel.MiningModelType;
import com.qualara.ac.acpmml.model.miningmodel.MultipleModelMethod;
import com.qualara.ac.acpmml.model.miningmodel.SPSSSRFMiningModel;
import com.qualara.ac.acpmml.model.miningmodel.Segment;
import com.qualara.ac.acpmml.model.miningmodel.Segmentation;
import com.qualara.ac.acpmml.model.miningmodel.SegmentationMiningModel;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.acxml.XMLHelper;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * <code>Translator</code> to translate MiningModel. <br>
 *
 */
public class MiningModelTranslator extends PMMLTranslator {

    /**
     * Parse attributes of MiningModel.
     * 
     * @param xmlReader
     *            XMLStreamReader.
     * @param parent
     *            Parent model.
     * @return MiningModel object translated.
     */
    protected MiningModel handleAttributes(XMLStreamReader xmlReader, ScoreModel parent) {
        // functionName goes through getAttributeForced, while the other three attributes are read
        // with getAttribute and may be null.
        String modelName = getAttribute(xmlReader, "modelName");
        String functionName = getAttributeForced(xmlReader, "functionName");
        String algorithmName = getAttribute(xmlReader, "algorithmName");
        String isScoreableStr = getAttribute(xmlReader, "isScorable");

        // Only the trimmed literals "false" and "FALSE" reject the model; a missing attribute or
        // any other value, such as "False", lets parsing go on.
        if(null != isScoreableStr && ("false".equals(isScoreableStr.trim()) 
                || "FALSE".equals(isScoreableStr.trim()))) {
            throw new ACException(Messages.NOT_SCORABLE);
        }
        
        // The mining function is mapped from its text by MiningFunction.fromString before the
        // model is built.
        MiningModel miningModel = new 
                MiningModel(modelName, 
                        MiningFunction.fromString(functionName),
                        algorithmName,
                        true, parent);
        return miningModel;
    }

    /**
     * Parse Segment element for mining model.
     * 
     * @param xmlReader
     *            XMLStreamReader.
     * @param miningModel
     *            SegmentationMiningModel object.
     * @return Segment object parsed.
     */
    protected Segment handleSegment(XMLStreamReader xmlReader, SegmentationMiningModel miningModel) {

        if (xmlReader.isStartElement()) {
            if (xmlReader.getLocalName().equals("Segment")) {
            }
        }

        // The weight defaults to 1 when the attribute is absent; weight="0.5" gives 0.5, and a
        // non-numeric value makes Double.valueOf throw NumberFormatException.
        double weight = 1;
        String id = null;
        // The Segmentation must already be attached by handleSegmentation; the new segment is
        // added to its list only when the closing Segment tag is reached.
        Segmentation segmentation = miningModel.getSegmentation();
        List<Segment> segments = segmentation.getSegments();

        String idStr = getAttribute(xmlReader, "id");
        String weightStr = getAttribute(xmlReader, "weight");

        id = idStr;
        if (null != weightStr) {
            weight = Double.valueOf(weightStr);
        }

        Segment segment = new Segment(id, weight);

        // The predicate is carried across loop iterations and attached only when a model element
        // is met, so a predicate must come before the model. If the model comes first, the segment
        // gets a null predicate.
        ScorePredicate predicate = null;

        try {
            for (int event = XMLHelper.nextTag(xmlReader);; event = XMLHelper.nextTag(xmlReader)) {
                String tag = xmlReader.getLocalName();

                // If an XMLStreamException ends the loop early, the segment is never added to the
                // list.
                if ((XMLEvent.END_ELEMENT == event) && tag.equals("Segment")) {
                    segments.add(segment);
                    break;
                }

                // End tags of inner elements and other non-start events are passed over here.
                if (XMLEvent.START_ELEMENT != event) {
                    continue;
                }

                // Each predicate branch keeps only the most recent predicate, so a later predicate
                // element replaces an earlier one.
                if (tag.equals("True")) {
                    predicate = TruePredicate.TRUE;
                } else if (tag.equals("False")) {
                    predicate = FalsePredicate.FALSE;
                } else if (tag.equals("SimplePredicate")) {
                    predicate = parseSimplePredicate(xmlReader, miningModel);
                } else if (tag.equals("CompoundPredicate")) {
                    predicate = parseCompoundPredicate(xmlReader, miningModel);
                } else if (tag.equals("SimpleSetPredicate")) {
                    predicate = parseSimpleSetPredicate(xmlReader, miningModel);
                } else {
                    // Any start tag that is not a predicate is taken as the segment's nested
                    // model, and ModelFactory reads that whole element.
                    BaseModel model = (BaseModel) ModelFactory.createModel(xmlReader, miningModel);
                    segment.setModelElement(model);
                    segment.setPredicate(predicate);   
                }
            }
        }

        catch (XMLStreamException e) {
            // Stream errors are rethrown as an ACException carrying the PMML parse error message.
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }

        return segment;
    }

    /**
     * Parse Segmentation element for Mining model.
     * 
     * @param xmlReader
     *            XMLStreamReader.
     * @param miningModel
     *            MiningModel object.
     * @return MiningModel object parsed.
     */
    protected MiningModel handleSegmentation(XMLStreamReader xmlReader, MiningModel miningModel) {
        SegmentationMiningModel segmentationModel = null;

        if (xmlReader.isStartElement()) {
            if (xmlReader.getLocalName().equals("Segmentation")) {

                // A model whose type is still unknown is wrapped in a new SegmentationMiningModel;
                // otherwise it is cast, which throws ClassCastException if it is some other
                // subtype.
                if (miningModel.getMiningModelType() == MiningModelType.unknown) {
                    segmentationModel = new SegmentationMiningModel(miningModel);
                } else {
                    segmentationModel = (SegmentationMiningModel) miningModel;
                }

                String multipleModelMethodStr = getAttribute(xmlReader,
                        "multipleModelMethod");
                MultipleModelMethod multipleModelMethod = MultipleModelMethod
                        .fromString(multipleModelMethodStr);
                
                // A multipleModelMethod value that fromString cannot map is rejected before any
                // segment is read.
                if(MultipleModelMethod.unknown == multipleModelMethod) {
                    throw new ACException(Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD);
                }
                
                // The method must fit the mining function: weightedMedian, sum and weightedAverage
                // need regression, and max needs classification. For example, method "sum" on a
                // classification model throws here, while methods not listed pass unchecked.
                if( multipleModelMethod == MultipleModelMethod.weightedMedian && miningModel.getFunctionName() != MiningFunction.regression) {
                    throw new ACException(Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD);
                }
                if( multipleModelMethod == MultipleModelMethod.sum && miningModel.getFunctionName() != MiningFunction.regression) {
                    throw new ACException(Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD);
                }
                if( multipleModelMethod == MultipleModelMethod.max && miningModel.getFunctionName() != MiningFunction.classification) {
                    throw new ACException(Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD);
                }
                if( multipleModelMethod == MultipleModelMethod.weightedAverage && miningModel.getFunctionName() != MiningFunction.regression) {
                    throw new ACException(Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD);
                }
                
                // The Segmentation is attached before any Segment is parsed, because handleSegment
                // appends to its segment list.
                Segmentation segmentation = new Segmentation(multipleModelMethod);
                segmentationModel.setSegmentation(segmentation);
            }
        }

        try {
            // The loop ends only when the closing Segmentation tag returns the model; every
            // Segment and Extension inside is handled on the way.
            for (int event = XMLHelper.nextTag(xmlReader);; event = XMLHelper.nextTag(xmlReader)) {
                String tag = xmlReader.getLocalName();

                if ((XMLEvent.END_ELEMENT == event)
                        && tag.equals("Segmentation")) {
                    return segmentationModel;
                }

                if (XMLEvent.START_ELEMENT != event) {
                    continue;
                }

                if (tag.equals("Segment")) {
                    Segment seg = handleSegment(xmlReader, segmentationModel);
                    BaseModel model = seg.getModelElement();
                    // Under modelChain, each output variable of a segment's model is added to the
                    // mining model's Output and its variable list, and the Output is created the
                    // first time one is needed.
                    if (segmentationModel.getSegmentation().getMultipleModelMethod() == MultipleModelMethod.modelChain
                            && model.getOutput() != null) {                    	
                        if(miningModel.getOutput() == null){
                        	miningModel.setOutput(new Output());
                        }
                        for(Variable var : model.getOutput()){
                            miningModel.getOutput().addVar(var);
                            miningModel.getVarList().addVar(var);
                        }
                        
                    }
                } else if (tag.equals("Extension")) {
                    // This override runs after the function checks above, which were applied only
                    // to the attribute value.
                    if(handleWeightedMedianExtension(xmlReader)) {
                        segmentationModel.getSegmentation().setMultipleModelMethod(MultipleModelMethod.weightedMedian);
                    }
                } else {
                    // Child elements that are neither Segment nor Extension are skipped whole.
                    XMLHelper.skipTag(xmlReader);
                }
            }
        }

        catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Parse an embedded DecisionTree or Regression element for Mining model.
     * 
     * @param xmlReader
     *            XMLStreamReader.
     * @param miningModel
     *            MiningModel object.
     * @return MiningModel object parsed.
     */
    protected MiningModel handleEmbeddedModel(XMLStreamReader xmlReader, MiningModel miningModel) {
        EmbeddedMiningModel embeddedModel = null;
        
        // handleElements calls this only on a DecisionTree or Regression start tag, so the null
        // return further down arises only when it is called from elsewhere.
        if (xmlReader.isStartElement()) {
            if (xmlReader.getLocalName().equals("DecisionTree") ||
                    xmlReader.getLocalName().equals("Regression")) {
                // A model whose type is still unknown is wrapped in a new EmbeddedMiningModel;
                // otherwise it is cast.
                if (miningModel.getMiningModelType() == MiningModelType.unknown) {
                    embeddedModel = new EmbeddedMiningModel(miningModel);
                } else {
                    embeddedModel = (EmbeddedMiningModel) miningModel;
                }
               
                // The embedded model is parsed with the EmbeddedMiningModel as its parent, and
                // ModelFactory consumes the element.
                BaseModel model = (BaseModel) ModelFactory.createModel(xmlReader, embeddedModel);

                // The container is created on first use with selectAll as its default method.
                if(embeddedModel.getEmbeddedModels() == null) {
                    embeddedModel.setEmbeddedModels(new 
                            EmbeddedModels(MultipleModelMethod.selectAll));
                }
                
                embeddedModel.getEmbeddedModels().add(model);
                
                // If any embedded model exposes result fields, those fields are copied onto the
                // mining model and the method becomes modelChain. For example, with two trees
                // where only the second has result fields, the method is selectAll after the first
                // tree and modelChain after the second.
                if (model.getResultFields() != null) {
                    if(embeddedModel.getResultFields() == null){
                        embeddedModel.setResultFields(new ResultFields());
                    }
                    for(Variable var : model.getResultFields()){
                        embeddedModel.getResultFields().addVar(var);
                        embeddedModel.getVarList().addVar(var);
                        embeddedModel.getEmbeddedModels().setMultipleModelMethod(MultipleModelMethod.modelChain);      
                    }                           
                }        
                
            }
        }
        return embeddedModel;
       
    }

    /**
     * Parse XML elements of Mining model.
     * 
     * @param xmlReader
     *            XMLStreamReader.
     * @param miningModel
     *            MiningModel object.
     * @return MiningModel object parsed.
     */
    protected MiningModel handleElements(XMLStreamReader xmlReader, MiningModel miningModel) {
        try {
            // Reads children until the closing MiningModel tag, then returns whichever model
            // object is current at that point.
            for (int event = XMLHelper.nextTag(xmlReader);; event = XMLHelper.nextTag(xmlReader)) {
                String tag = xmlReader.getLocalName();

                if ((XMLEvent.END_ELEMENT == event) && tag.equals("MiningModel")) {
                    return miningModel;
                }

                if (XMLEvent.START_ELEMENT != event) {
                    continue;
                }

                if (tag.equals("MiningSchema")) {
                    // handleMiningSchema is called statically on the PMMLTranslator class, unlike
                    // the parseTransformations call below.
                    PMMLTranslator.handleMiningSchema(xmlReader, miningModel);
                } else if (tag.equals("LocalTransformations")) {
                    parseTransformations(xmlReader, miningModel);
                } else if (tag.equals("Segmentation")) {
                    // The reference is reassigned because segmentation and embedded handling may
                    // return a wrapping subtype instead of the object passed in.
                    miningModel = handleSegmentation(xmlReader, miningModel);
                } else if (tag.equals("DecisionTree")) {
                    miningModel =  handleEmbeddedModel(xmlReader, miningModel);
                } else if (tag.equals("Regression")) {
                    miningModel =  handleEmbeddedModel(xmlReader, miningModel);
                } else if (tag.equals("Extension") ) {
                    // A matching Extension wraps the current model in an SPSSSRFMiningModel. The
                    // Extension element itself is not skipped, so its end tag is passed over by
                    // the loop's non-start-event check.
                    if(handleRandomForestExtension(xmlReader, miningModel)) {
                        miningModel = new SPSSSRFMiningModel(miningModel);
                    }
                }  else {
                    // Unknown elements are skipped by name.
                    XMLHelper.skipTag(xmlReader, tag);
                }
            }
        }

        catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Parse Mining model definition.
     * 
     * @param xmlReader
     *            XMLStreamReader.
     * @param parent
     *            Parent model.
     * @return MiningModel object parsed.
     */
    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {

        // Attributes must be read while the reader is still on the MiningModel start tag, before
        // handleElements moves it forward.
        MiningModel miningModel = handleAttributes(xmlReader, parent);

        miningModel = handleElements(xmlReader, miningModel);

        try {
            // Unless nested in another MiningModel, looks one tag past the closing MiningModel. A
            // start element there is parsed as the reference model, with the outer parent as its parent.
            int event = (parent instanceof MiningModel) ? XMLEvent.END_ELEMENT : XMLHelper.nextTag(xmlReader);

            xmlReader.getLocalName();

            // An element following the MiningModel is taken as its reference model
            if ((XMLEvent.START_ELEMENT == event) && miningModel instanceof SegmentationMiningModel) {
                // The reference model gets the outer parent, not the mining model, as its parent.
                BaseModel model = (BaseModel) ModelFactory.createModel(xmlReader, parent);
                ((SegmentationMiningModel) miningModel).setReferenceModel(model);
            }
        }

        catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }

        return miningModel;
    }
    
    /**
     * Check whether an Extension element marks a scalable random trees model.
     */
    protected boolean handleRandomForestExtension(XMLStreamReader xmlReader, MiningModel miningModel) {
        // All three attributes must match exactly, with case, for the model to count as scalable
        // random trees.
        String extender = getAttribute(xmlReader, "extender");
        String name =  getAttribute(xmlReader, "name");
        String value = getAttribute(xmlReader, "value");
        
        boolean isIBMSRFModel = "qualara.com".equals(extender) &&
                "modelID".equals(name) &&
                "scalableRandomTrees_Model".equals(value);
        
        return isIBMSRFModel;      
    }
    
    /**
     * Check whether an Extension element sets the weightedMedian multiple model method.
     */
    protected boolean handleWeightedMedianExtension(XMLStreamReader xmlReader) {
        String extender = getAttribute(xmlReader, "extender");
        String name =  getAttribute(xmlReader, "name");
        String value = getAttribute(xmlReader, "value");
        
        // Here the extender must match exactly while name and value ignore case, so
        // name="MULTIPLEMODELMETHOD" with value="WEIGHTEDMEDIAN" also matches.
        return "qualara.com".equals(extender) && "multipleModelMethod".equalsIgnoreCase(name) && "weightedMedian".equalsIgnoreCase(value);
    }
}
