/*
 * Builds a RegressionModel from a StAX reader positioned on a RegressionModel element.
 * handleAttributes rejects unscorable models and invalid normalization methods, and handleElements
 * then walks the children in order. After the mining schema it checks that the target type suits
 * the mining function. Each RegressionTable is appended to the model and filled with numeric,
 * categorical and interaction predictors, whose fields are looked up in the model's variable list
 * and its global and local transformations. Because lookups and target encoding use whatever the
 * model holds at that moment, the mining schema and local transformations must come before the
 * tables. Any unexpected child element raises MODEL_NOT_RECOGNIZED.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.regression.CategoricalPredictor;
import com.qualara.ac.acpmml.model.regression.NumericPredictor;
import com.qualara.ac.acpmml.model.regression.Predictor;
import com.qualara.ac.acpmml.model.regression.PredictorTerm;
import com.qualara.ac.acpmml.model.regression.RegressionModel;
import com.qualara.ac.acpmml.model.regression.RegressionModelType;
import com.qualara.ac.acpmml.model.regression.RegressionNormalizationMethod;
import com.qualara.ac.acpmml.model.regression.RegressionTable;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class RegressionModelTranslator extends PMMLTranslator {
	
	private static final Logger regressionLog = Logger.getLogger(RegressionModelTranslator.class);

	@Override
	public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
		// Attributes are read while the reader is still on the start tag; handleElements then
		// moves past it.
		RegressionModel regressionModel = handleAttributes(xmlReader,parent);
		handleElements(xmlReader,regressionModel);
		return regressionModel;
	}

	public RegressionModel handleAttributes(XMLStreamReader xmlReader,
			ScoreModel parent) {

		// A missing isScorable attribute counts as scorable.
		String isScoreableStr = getAttribute(xmlReader,"isScorable");
		if(null != isScoreableStr )
		{
			// The check trims the value and matches exactly "false" or "FALSE". For example, "
			// false " is rejected, but "False" passes as scorable.
			if("false".equals(isScoreableStr.trim()) || "FALSE".equals(isScoreableStr.trim()))
			{
				regressionLog.error(this.getClass().getName() + "isScorable is false");
				throw new ACException(Messages.NOT_SCORABLE);
			}
		}
		
		String modelName = getAttribute(xmlReader,"modelName");
		
		String functionName = getAttributeForced(xmlReader,"functionName");

		MiningFunction function = MiningFunction.fromString(functionName);
		String algorithmName = getAttribute(xmlReader,"algorithmName");
		String modelTypeStr = getAttribute(xmlReader,"modelType");
		// A missing modelType becomes unknown rather than an error.
		RegressionModelType regModelType = RegressionModelType.unknown;
		if(null != modelTypeStr)
		{
			regModelType = RegressionModelType.fromString(modelTypeStr);
		}
		String targetFiledName = getAttribute(xmlReader,"targetFieldName");
		String normalizationMethordStr = getAttribute(xmlReader,"normalizationMethod");
		
		// A missing normalizationMethod means none. Only a value that is present but not
		// recognised reaches the error below, and the error reports the raw string.
		RegressionNormalizationMethod normalizationMethord = RegressionNormalizationMethod.none;
		if(null != normalizationMethordStr)
		{
			normalizationMethord = RegressionNormalizationMethod.fromString(normalizationMethordStr);
			
		}
		if(RegressionNormalizationMethod.unknow == normalizationMethord)
		{
			throw new ACException(Messages.INVALID_NORMALIZATION_METHD,normalizationMethordStr);
		}

		RegressionModel model = new RegressionModel(modelName,function,algorithmName,regModelType,targetFiledName,normalizationMethord,parent);
		return model;
	}
	
	public void handleElements(XMLStreamReader xmlReader, RegressionModel regressionModel)
	{
		try {
			while (true) {
				// Walks the children until the closing RegressionModel tag. Every handler consumes
				// its own element, so only this model's end tag stops the loop.
				int event = XMLHelper.nextTag(xmlReader);
				String element = xmlReader.getLocalName();

				if (XMLStreamReader.END_ELEMENT == event
						&& element.equals("RegressionModel")) {
					// read the whole model.
					break;
				}

				if (XMLStreamReader.START_ELEMENT == event) {
					if (element.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, element);
					} else if (element.equals("MiningSchema")) {
						handleMiningSchema(xmlReader,regressionModel);
						// With no target the check is skipped. Mining functions other than
						// regression and classification are not checked.
						Variable target = regressionModel.getTarget();
						if(null != target)
						{
							//validation target is aligned with the mining funciton.
							MiningFunction function = regressionModel.getFunctionName();
							if(function == MiningFunction.regression)
							{
								if(!target.isContinuous())
								{
									throw new ACException(Messages.REGRESSION_WITH_NON_CONTINUOUS_TARGET);
								}
							}else if(function == MiningFunction.classification)
							{
								if(!target.isCategorical())
								{
									throw new ACException(Messages.CLASSIFICATION_WITH_NON_CATEGORICAL_TARGET);
								}
							}
						}
					} else if (element.equals("Output")) {
						// The Output is attached to the model before handleOutput runs, so the
						// handler fills the instance the model already holds.
						Output output = new Output();
						regressionModel.setOutput(output);
						handleOutput(xmlReader, regressionModel);
					} else if (element.equals("ModelStats")) {
						XMLHelper.skipTag(xmlReader, element);
					} else if (element.equals("ModelExplanation")) {
						XMLHelper.skipTag(xmlReader, element);
					} else if (element.equals("Targets")) {
						handleTargets(xmlReader,regressionModel);
					} else if (element.equals("LocalTransformations")) {
						// Predictor lookups read these local transformations, so tables that come
						// before this element cannot resolve fields defined here.
						Transformations transformation = parseTransformations(xmlReader,regressionModel);
						regressionModel.setLocalTransformations(transformation);
					} else if (element.equals("RegressionTable")) {
						handleRegressionTable(xmlReader,regressionModel);
						//validation
						int size = regressionModel.getRegressionTables().size();
						if(MiningFunction.regression == regressionModel.getFunctionName())
						{
							if(size > 1)
							{
								throw new ACException(Messages.ONE_REGRESSTION_TABLE_FOR_REGRESSION);
							}
						}
						
					} else if (element.equals("ModelVerification")) {
						XMLHelper.skipTag(xmlReader, element);
					} else {
						// Unlike the nearest-neighbor parser, this one rejects any child it does
						// not know.
						throw new ACException(Messages.MODEL_NOT_RECOGNIZED, element);
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new ACException(e,ACMessages.PMML_PARSE_ERROR);	
		}
	}
	
	private void handleRegressionTable(XMLStreamReader xmlReader,
			RegressionModel regressionModel) {
		
		//attributes
		String interceptStr = getAttributeForced(xmlReader,"intercept");
		// Double.valueOf throws NumberFormatException on a malformed value; that exception is not
		// wrapped in ACException.
		double  intercept = Double.valueOf(interceptStr);
		// Stays missing for every function except classification, where each table must name a
		// valid target category.
		double targetCategory = MissingValue.getMissing();
		
		MiningFunction function = regressionModel.getFunctionName();
		if(MiningFunction.classification == function)
		{
			Variable target = regressionModel.getTarget();
			// Needs the target from the mining schema. If no target is set yet, this dereference
			// fails.
			Encoder encoder =  target.getEncoder();
			String targetCategoryStr = getAttributeForced(xmlReader,"targetCategory");
			// The category text is encoded with the target's own encoder. A value the encoder does
			// not know comes back missing and is rejected below.
			targetCategory = encoder.encodeConst(toDataVal(target, targetCategoryStr));
			if(MissingValue.isMissing(targetCategory))
			{
				throw new ACException(Messages.INVALID_TARGET_CATEGORY,targetCategoryStr);
			}
		}
		
		RegressionTable regressionTable = new RegressionTable(intercept,targetCategory);
		List<RegressionTable> regressionTables =  regressionModel.getRegressionTables();
		// The table joins the model's list before its children are read, so predictors are
		// appended to the same instance the model holds.
		regressionTables.add(regressionTable);
		
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String element = xmlReader.getLocalName();

				if (XMLStreamReader.END_ELEMENT == event
						&& element.equals("RegressionTable")) {
					// read the whole table.
					break;
				}

				if (XMLStreamReader.START_ELEMENT == event) {
					if (element.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, element);
					} else if (element.equals("NumericPredictor")) {
						handleNumericPredictor(xmlReader,regressionModel,regressionTable);
					} else if (element.equals("CategoricalPredictor")) {
						handleCategoricalPredictor(xmlReader,regressionModel,regressionTable);
					} else if (element.equals("PredictorTerm")) {
						handlePredictorTerm(xmlReader,regressionModel,regressionTable);
					} else {
						throw new ACException(Messages.MODEL_NOT_RECOGNIZED, element);
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new ACException(e,ACMessages.PMML_PARSE_ERROR);	
		}
    }
	/**
	 * An interaction term: one coefficient times the product of its FieldRef fields. Every field
	 * must be continuous, and the term is added to the table only after its closing tag is
	 * reached.
	 */
	private void handlePredictorTerm(XMLStreamReader xmlReader,
			RegressionModel regressionModel, RegressionTable table) {

		String coefStr = getAttributeForced(xmlReader,"coefficient");
		double coefficient = Double.valueOf(coefStr);
		PredictorTerm predictorTerm = new PredictorTerm(coefficient);
		
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String element = xmlReader.getLocalName();

				if (XMLStreamReader.END_ELEMENT == event
						&& element.equals("PredictorTerm")) {
					break;
				}

				if (XMLStreamReader.START_ELEMENT == event) {
					if (element.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, element);
					} else if (element.equals("FieldRef")) {
						FieldRef fieldRef = handleFieldRef(xmlReader,regressionModel);
						Variable var = fieldRef.getVar();
						if(!var.isContinuous())
						{
							throw new ACException(Messages.NOT_A_CONTINUOUS_FIELD_IN_ELEMENT,var.getName(),"FieldRef");
						}
						predictorTerm.getFields().add(fieldRef);
					} else {
						throw new ACException(Messages.MODEL_NOT_RECOGNIZED, element);
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new ACException(e,ACMessages.PMML_PARSE_ERROR);	
		}
		
		List<Predictor> predictors = table.getPredictors();
		predictors.add(predictorTerm);
	}

	private void handleNumericPredictor(XMLStreamReader xmlReader,	RegressionModel regressionModel, RegressionTable table) {
		// Lookup order is the model variable list, then global transformations, then local ones.
		// Lists that are null are left out.
		List<VarList> VarListArray = new ArrayList<VarList>();
		VarList vars = regressionModel.getVarList();
		if(null!= vars )
		{
			VarListArray.add(vars);
		}
		
		Transformations transformations = regressionModel.getTransformations();
		if(null != transformations)
		{
			VarListArray.add(transformations);
		}
		
		Transformations localTransformations = regressionModel.getLocalTransformations();
		if(null != localTransformations)
		{
			VarListArray.add(localTransformations);
		}
		
		//handle attributes
		String nameStr = getAttributeForced(xmlReader,"name");
		Variable var = null;
		// The first list that knows the name wins. For example, a name defined both in the
		// variable list and in local transformations resolves to the variable list entry.
		for(VarList varList : VarListArray)
		{
			var = varList.getVar(nameStr);
			if(null!=var)
			{
				break;
			}
		}
		if(null == var)
		{
			// The error carries no field name.
			throw new ACException(Messages.VAR_NOT_FOUND_ERROR);
		}
		
		if(!var.isContinuous())
		{
			throw new ACException(Messages.NOT_A_CONTINUOUS_FIELD_IN_ELEMENT,nameStr,"NumericPredictor");
		}
		
		//default value of exponent
		int exponent = 1;
		
		String expStr = getAttribute(xmlReader,"exponent");
		// An absent or empty exponent keeps the default of 1. Integer.valueOf rejects non-integer
		// text such as "2.0".
		if(null != expStr && expStr.length() > 0)
		{
			exponent = Integer.valueOf(expStr);
		}
		
		String coefStr = getAttributeForced(xmlReader,"coefficient");
		double coefficient = Double.valueOf(coefStr);
		NumericPredictor numericPredictor = new NumericPredictor(var,coefficient,exponent);
		
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String element = xmlReader.getLocalName();

				if (XMLStreamReader.END_ELEMENT == event
						&& element.equals("NumericPredictor")) {
					break;
				}

				// Only Extension children are allowed inside a predictor. Reading up to the end
				// tag leaves the reader ready for the table's next child.
				if (XMLStreamReader.START_ELEMENT == event) {
					if (element.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, element);
					} else {
						throw new ACException(Messages.MODEL_NOT_RECOGNIZED, element);
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new ACException(e,ACMessages.PMML_PARSE_ERROR);	
		}
		List<Predictor> predictors = table.getPredictors();
		predictors.add(numericPredictor);
	}
	
	private void handleCategoricalPredictor(XMLStreamReader xmlReader,  RegressionModel regressionModel,RegressionTable table) {
		
		// Same three-list lookup and first-match rule as handleNumericPredictor.
		List<VarList> varListArray = new ArrayList<VarList>();
		VarList vars = regressionModel.getVarList();
		if(null!= vars )
		{
			varListArray.add(vars);
		}
		
		Transformations transformations = regressionModel.getTransformations();
		if(null != transformations)
		{
			varListArray.add(transformations);
		}
		
		Transformations localTransformations = regressionModel.getLocalTransformations();
		if(null != localTransformations)
		{
			varListArray.add(localTransformations);
		}
		
		//handle attributes
		String nameStr = getAttributeForced(xmlReader,"name");
		
		Variable var = null;
		for(VarList varList : varListArray)
		{
			var = varList.getVar(nameStr);
			if(null!=var)
			{
				break;
			}
		}
		if(null == var)
		{
			throw new ACException(Messages.VAR_NOT_FOUND_ERROR);
		}
		if(!var.isCategorical())
		{
			throw new ACException(Messages.NOT_A_CATEGORICAL_FIELD_IN_ELEMENT,nameStr,"CategoricalPredictor");
		}
		
		double value = MissingValue.getMissing();
		String valStr = getAttributeForced(xmlReader,"value");
		Encoder encoder = var.getEncoder();
		// The cast assumes every categorical variable carries a CategoricalEncoder. Another
		// encoder type throws ClassCastException.
		CategoricalEncoder categoricalEncoder = (CategoricalEncoder)encoder;
		value = categoricalEncoder.encodeConst(new StringVal(valStr));
		
		
		String coefStr = getAttributeForced(xmlReader,"coefficient");
		double coefficient = Double.valueOf(coefStr);
		// The encoded category is a double and is narrowed to int, for example 2.0 becomes 2. A
		// missing value is narrowed too, but such a predictor is dropped below.
		CategoricalPredictor categoricalPredictor = new CategoricalPredictor(var,(int)value,coefficient);
		try {
			while (true) {
				int event = XMLHelper.nextTag(xmlReader);
				String element = xmlReader.getLocalName();

				if (XMLStreamReader.END_ELEMENT == event
						&& element.equals("CategoricalPredictor")) {
					break;
				}

				if (XMLStreamReader.START_ELEMENT == event) {
					if (element.equals("Extension")) {
						XMLHelper.skipTag(xmlReader, element);
					} else {
						throw new ACException(Messages.MODEL_NOT_RECOGNIZED, element);
					}
				}
			}
		} catch (XMLStreamException e) {
			throw new ACException(e,ACMessages.PMML_PARSE_ERROR);	
		}
		// The element body is consumed before this check, so even a dropped predictor leaves the
		// reader past its end tag.
		List<Predictor> predictors = table.getPredictors();
		// A value that is not a category of the variable can never match, so it adds no predictor.
		if(!MissingValue.isMissing(value))
		{
			predictors.add(categoricalPredictor);
		}
	}
}
