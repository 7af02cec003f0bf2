/*
 * Builds a MiningModel object from a PMML MiningModel element read through a StAX reader.
 * parseModel reads the root attributes, then walks the children until the closing MiningModel tag,
 * sending MiningSchema, Segmentation and Extension to their handlers and skipping the rest. Each
 * Segment collects a predicate and a tree or time-series child model, which its own translator
 * parses with this mining model as parent. All handlers share one reader cursor and each loop ends
 * at its own closing tag. XMLStreamException is rethrown as ACException with a PMML parse error
 * message.
 */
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
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.model.miningmodel.MultipleModelMethod;
import com.qualara.ac.acpmml.model.miningmodel.Segment;
import com.qualara.ac.acpmml.model.miningmodel.Segmentation;
import com.qualara.ac.acxml.XMLHelper;

import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MiningModelTranslator extends PMMLTranslator {

	@Override
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	/**
	 * Must run while the reader still sits on the MiningModel start tag, since the attributes are
	 * read from the current event.
	 */
	protected MiningModel handleAttributes(final XMLStreamReader xmlReader, final ScoreModel parent) {
		String modelName = getAttribute(xmlReader, "modelName");
		String functionName = getAttributeForced(xmlReader, "functionName");
		
		String algorithmName = getAttribute(xmlReader, "algorithmName");
		// isScorable defaults to true when the attribute is absent; Boolean.valueOf gives true
		// only for "true" in any case, so "yes" or "1" give false.
		boolean isScorable = true;
		String isScorableStr = getAttribute(xmlReader, "isScorable");
		if (null != isScorableStr) {
			isScorable = Boolean.valueOf(isScorableStr);
		}
		MiningModel miningModel = new MiningModel(modelName, MiningFunction.fromString(functionName), algorithmName, isScorable, parent);
		return miningModel;
	}
	
	protected void handleSegment(final XMLStreamReader xmlReader, final MiningModel miningModel) {
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Segment")) {
		}
		// Weight defaults to 1.0 when absent; a malformed weight makes Double.valueOf throw
		// NumberFormatException, which the catch below does not wrap.
		double weight = 1.0;
		String id = null;
		// The model's Segmentation must already be set, as handleSegmentation does when it is
		// called on its start tag.
		Segmentation segmentation = miningModel.getSegmentation();
		List<Segment> segments = segmentation.getSegments();
		
		String idStr = getAttribute(xmlReader, "id");
		String weightStr = getAttribute(xmlReader, "weight");
		id = idStr;
		if (null != weightStr) {
			weight = Double.valueOf(weightStr);
		}
		Segment segment = new Segment(id, weight);
		// Holds the latest predicate seen; a child model takes whichever predicate came before it.
		// For example True then TreeModel gives the segment TruePredicate.TRUE, while a TreeModel
		// with no predicate before it gets null, and a predicate after the model is not attached.
		ScorePredicate predicate = null;
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if ((XMLStreamConstants.END_ELEMENT == event) && tag.equals("Segment")) {
					break;
				}
				if (XMLStreamConstants.START_ELEMENT == event) {
					// child models
					if (tag.equals("TreeModel")) {
						TreeModelTranslator treeModelTranslator = new TreeModelTranslator();
						BaseModel treeModel = (BaseModel) treeModelTranslator.parseModel(xmlReader, miningModel);
						segment.setModelElement(treeModel);
						segment.setPredicate(predicate);
					} else if(tag.equals("TimeSeriesModel")) {
						TimeSeriesModelTranslator tsModelTranslator = new TimeSeriesModelTranslator();
						BaseModel tsModel = (BaseModel) tsModelTranslator.parseModel(xmlReader, miningModel);						
						segment.setModelElement(tsModel);
						segment.setPredicate(predicate);
					} else if(tag.equals("True")) {
						predicate = TruePredicate.TRUE;
					} else if(tag.equals("False")) {
						predicate = FalsePredicate.FALSE;
					} else if(tag.equals("SimplePredicate")) {
						predicate = parseSimplePredicate(xmlReader, miningModel);
					} else if(tag.equals("CompoundPredicate")) {
						predicate = parseCompoundPredicate(xmlReader,miningModel);
					} else if(tag.equals("SimpleSetPredicate")) {
						predicate = parseSimpleSetPredicate(xmlReader,miningModel);
					} else {
						XMLHelper.skipTag(xmlReader);						
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
		// The segment is added only after its closing tag is reached, so a parse failure leaves it
		// out of the list.
		segments.add(segment);
	}
	
	protected void handleSegmentation(final XMLStreamReader xmlReader, final MiningModel miningModel) {
		// A new Segmentation is created only when the reader is on a Segmentation start tag; a
		// method that maps to unknown is rejected before any segment is read.
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Segmentation")) {
			String multipleModelMethodStr = getAttribute(xmlReader, "multipleModelMethod");
			MultipleModelMethod multipleModelMethod = MultipleModelMethod.fromString(multipleModelMethodStr);
			if (MultipleModelMethod.unknown == multipleModelMethod) {
				throw new ACException(Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD);
			}
			Segmentation seg = new Segmentation(multipleModelMethod);
			miningModel.setSegmentation(seg);
		}
		
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if ((XMLStreamConstants.END_ELEMENT == event) && tag.equals("Segmentation")) {
					break;
				}
				if (XMLStreamConstants.START_ELEMENT == event) {
					if (tag.equals("Segment")) {
						handleSegment(xmlReader, miningModel);
					} else {
						XMLHelper.skipTag(xmlReader);
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
		
	}
	
	/**
	 * Loops over child events until the MiningModel end tag; text and other events are passed over
	 * because only start and end elements are acted on.
	 */
	protected void handleElements(final XMLStreamReader xmlReader, final MiningModel miningModel) {
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String tag = xmlReader.getLocalName();
				if ((XMLStreamConstants.END_ELEMENT == event) && tag.equals("MiningModel")) {
					break;
				}
				if (XMLStreamConstants.START_ELEMENT == event) {
					// mining schema
					if (tag.equals("MiningSchema")) {
						handleMiningSchema(xmlReader, miningModel);
					} else if(tag.equals("Segmentation")) {
						handleSegmentation(xmlReader, miningModel);
					} else if(tag.equals("Extension")) {
						handleExtension(xmlReader, miningModel);
					} else {
						XMLHelper.skipTag(xmlReader, tag);
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
		}
	}

	@Override
	public ScoreModel parseModel(final XMLStreamReader xmlReader, final ScoreModel parent) {
		// Attributes are read before handleElements moves the reader past the start tag, so this
		// order must hold.
		MiningModel miningModel = handleAttributes(xmlReader, parent);
		handleElements(xmlReader, miningModel);
		return miningModel;
	}

	protected void handleExtension(final XMLStreamReader xmlReader, final MiningModel miningModel) {
		// extender, name and value are all read before the comparison below.
		String extender     = getAttributeForced(xmlReader, "extender");
		String name         = getAttributeForced(xmlReader, "name");
		String value        = getAttributeForced(xmlReader, "value");
		
		// The flag is set only when all three attributes match these literals exactly, compared
		// case-sensitively; any other Extension sets it to false, so a later Extension overwrites
		// an earlier one.
		boolean isIBMSRFModel = extender.equals ("qualara.com")  && 
		                        name.equals     ("modelID")   &&
								value.equals    ("scalableRandomTrees_Model") ;

		miningModel.setIBMSRFModelTag (isIBMSRFModel);
	} // end handleExtension()

}
