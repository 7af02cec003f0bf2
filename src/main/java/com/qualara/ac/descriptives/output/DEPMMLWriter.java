/*
 * Writes a PMML document describing the data-preparation transformations held by a list of
 * variables. build() opens the PMML root and optionally writes a header. It then writes a data
 * dictionary of the non-derived variables, followed by a TransformationDictionary. That dictionary
 * is filled in a fixed order: shared DefineFunction elements first, then per-variable (UDP)
 * derived fields, then per-target (BDP) derived fields. Every helper writes onto the one shared
 * XMLStreamWriter, so each start element a helper opens must be closed by that helper or by its
 * caller before the next sibling is written.
 */
package com.qualara.ac.descriptives.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.DateTimeType;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.bivariate.UniStatByCat;
import com.qualara.ac.descriptives.transformationrules.BinningRule;
import com.qualara.ac.descriptives.transformationrules.DateTimeRule;
import com.qualara.ac.descriptives.transformationrules.MissingImputingRule;
import com.qualara.ac.descriptives.transformationrules.OutlierRule;
import com.qualara.ac.descriptives.transformationrules.SupervisedMergeRule;
import com.qualara.ac.descriptives.transformationrules.TransformRule;
import com.qualara.ac.descriptives.transformationrules.TransformType;
import com.qualara.ac.descriptives.transformationrules.TrimBlankRule;
import com.qualara.ac.descriptives.transformationrules.VarTransformRules;
import com.qualara.ac.descriptives.transformationrules.ZeroInflationRule;
import com.qualara.ac.descriptives.udp.TrimType;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DEPMMLWriter {

	/**
	 * Shared output stream; all build methods append to it in document order and rely on the
	 * current open element.
	 */
	private XMLStreamWriter xmlWriter;
	/**
	 * Supplies the target and input index lists that drive which bivariate rules are exported.
	 */
	private FieldSettings fieldSettings;
	/**
	 * Holds every variable, including derived ones; the methods cast each entry to DEVariable.
	 */
	private DEVarList varList;

	/**
	 * Returns the copyright.
	 * 
	 * @return The copyright.
	 */
	public String copyright() {
		return "Copyright Sample Vendor 2011"; //$NON-NLS-1$
	}
	/**
	 * Optional; when left null, build() writes no Header element.
	 */
	private ApplicationInfo appInfo = null;

	public DEPMMLWriter(XMLStreamWriter xmlWriter, FieldSettings fieldSettings, DEVarList varList) {
		this.fieldSettings = fieldSettings;
		this.varList = varList;
		this.xmlWriter = xmlWriter;
	}

	public void setAppInfo(ApplicationInfo appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * Writes the whole document and closes both TransformationDictionary and PMML itself, leaving
	 * the stream positioned after the root. Any XMLStreamException is rethrown as an ACException
	 * carrying the PMML export message.
	 */
	public void build() {
		try {
			xmlWriter.writeStartElement("PMML");
			PMMLHelper.writePMMLElementAttributre(xmlWriter);
			if (appInfo != null) {
				PMMLHelper.writeHeaderElement(xmlWriter, appInfo,
						"descriptives engine", (new Date()).toString());
			}
			// Derived fields are skipped here because they are emitted later as DerivedField
			// elements, not as data dictionary fields.
			VarList orgVarList = new VarList();
			for (Variable var : varList) {
				DEVariable deVar = (DEVariable) var;
				if (deVar.isDerivedField()) {
					continue;
				}
				orgVarList.addVar(deVar);
			}
			PMMLHelper.writeDataDictionaryElement(xmlWriter, orgVarList);

			xmlWriter.writeStartElement("TransformationDictionary");
			// DefineFunction elements are written first so the derived fields below can call
			// date_difference, time_difference and the per-storage imputation functions by name.
			buildDefineFunctions();
			buildUDPRules();
			buildBDPRules();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		}
	}

	/**
	 * Scans all variables twice. First it gathers every DATE_TIME rule so that the shared date and
	 * time functions are declared once. Then it collects the distinct storages of variables with a
	 * scale-by-category imputing sub-rule and declares one function per storage.
	 */
	private void buildDefineFunctions() throws XMLStreamException {
		List<TransformRule> dateTimeRules = new ArrayList<TransformRule>();
		for (Variable var : varList) {
			DEVariable deVar = (DEVariable) var;
			VarTransformRules rules = deVar.getTransformRules();
			dateTimeRules.addAll(rules.getSpecifiedRules(TransformType.DATE_TIME));
		}
		buildDateTimeFunctions(dateTimeRules);

		List<VariableStorage> scaByCatRuleStorageList = new ArrayList<VariableStorage>();
		for (Variable var : varList) {
			DEVariable deVar = (DEVariable) var;
			VarTransformRules rules = deVar.getTransformRules();
			List<TransformRule> missingImputingRules = rules.getSpecifiedRules(TransformType.MISSING_IMPUTING);
			for (TransformRule rule : missingImputingRules) {
				if (((MissingImputingRule) rule).getScaByCatRule() != null) {
					// A storage already seen is skipped, so two variables with the same storage
					// share one function definition.
					if (!scaByCatRuleStorageList.contains(deVar.getStorage())) {
						scaByCatRuleStorageList.add(deVar.getStorage());
					}
				}
			}
		}
		for (VariableStorage storage : scaByCatRuleStorageList) {
			buildScaByCatMissingFunction(storage);
		}
	}

	/**
	 * Declares at most one date function and at most one time function, whatever number of rules
	 * ask for them. The flags stop later rules from writing duplicate definitions.
	 */
	private void buildDateTimeFunctions(List<TransformRule> dateTimeRules) throws XMLStreamException {
		boolean hasDateRule = false;
		boolean hasTimeRule = false;
		for (TransformRule rule : dateTimeRules) {
			DateTimeRule dateTimeRule = (DateTimeRule) rule;
			if (!hasDateRule) {
				if (dateTimeRule.isDateRule()) {
					buildDateTimeFunction("date_difference", "dateVar", "referenceDate", "divisor");
					hasDateRule = true;
				}
			}

			if (!hasTimeRule) {
				if (dateTimeRule.isTimeRule()) {
					buildDateTimeFunction("time_difference", "timeVar", "referenceTime", "divisor");
					hasTimeRule = true;
				}
			}
		}
	}

	/**
	 * Defines a continuous double function computing (param1 - param2) / param3. For example, with
	 * dateVar 114, referenceDate 100 and divisor 7 it yields 2. The inner Apply for "-" is closed
	 * before the divisor FieldRef so the divisor becomes the second argument of "/".
	 */
	private void buildDateTimeFunction(String functionName, String param1, String param2, String param3) throws XMLStreamException {
		xmlWriter.writeStartElement("DefineFunction");
		xmlWriter.writeAttribute("dataType", "double");
		xmlWriter.writeAttribute("name", functionName);
		xmlWriter.writeAttribute("optype", "continuous");

		PMMLHelper.writeParameterFieldElement(xmlWriter, param1, null, null);
		PMMLHelper.writeParameterFieldElement(xmlWriter, param2, null, null);
		PMMLHelper.writeParameterFieldElement(xmlWriter, param3, null, null);
		xmlWriter.writeStartElement("Apply");
		xmlWriter.writeAttribute("function", "/");
		xmlWriter.writeStartElement("Apply");
		xmlWriter.writeAttribute("function", "-");
		PMMLHelper.writeFieldRefElement(xmlWriter, param1, null);
		PMMLHelper.writeFieldRefElement(xmlWriter, param2, null);
		xmlWriter.writeEndElement();
		PMMLHelper.writeFieldRefElement(xmlWriter, param3, null);
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}



	/**
	 * Declares a string-valued categorical function whose name is derived from the storage. Its
	 * Extension holds a nested minarg/abs/division expression over continuousTargetField and the
	 * constants meanYi and vancYi. After that come the two parameters and a body that is a
	 * FieldRef to categoricalField.
	 */
	private void buildScaByCatMissingFunction(VariableStorage storage) throws XMLStreamException {
		xmlWriter.writeStartElement("DefineFunction");
		xmlWriter.writeAttribute("dataType", "string");
		xmlWriter.writeAttribute("name", getScaByCatMissingFunctionName(storage));
		xmlWriter.writeAttribute("optype", "categorical");

		xmlWriter.writeStartElement("Extension");
		xmlWriter.writeAttribute("extender", "qualara.com");
		xmlWriter.writeAttribute("name", "defined fun for missing imputing");

		buildApplyStartElement("minarg");
		buildApplyStartElement("abs");
		buildApplyStartElement("/");
		buildApplyStartElement("abs");
		buildApplyStartElement("/");
		PMMLHelper.writeFieldRefElement(xmlWriter, "continuousTargetField", null);
		PMMLHelper.writeConstantElement(xmlWriter, null, "meanYi");
		// The five end calls below unwind, in order, the inner "/", inner "abs", "sqrt", outer "/"
		// and "abs", then "minarg"; the final call closes the Extension.
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		buildApplyStartElement("sqrt");
		PMMLHelper.writeConstantElement(xmlWriter, null, "vancYi");
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();///Extension.end

		PMMLHelper.writeParameterFieldElement(xmlWriter, "categoricalField", null, null);
		PMMLHelper.writeParameterFieldElement(xmlWriter, "continuousTargetField", null, null);

		PMMLHelper.writeFieldRefElement(xmlWriter, "categoricalField", null);
		xmlWriter.writeEndElement();
	}

	/**
	 * Emits the univariate rules of every variable in list order. Rule types not named in the
	 * switch fall through without output.
	 */
	private void buildUDPRules() throws XMLStreamException {
		for (Variable var : varList) {
			DEVariable deVar = (DEVariable) var;
			List<TransformRule> udpRules = deVar.getTransformRules().getUDPRules();
			for (TransformRule rule : udpRules) {
				switch (rule.getType()) {
				case OUTLIER:
					buildOutlierRule((OutlierRule) rule, deVar);
					break;
				case DATE_TIME:
					buildDateTimeRule((DateTimeRule) rule, deVar);
					break;
				case TRIM:
					buildTrimBlanksRule((TrimBlankRule) rule, deVar);
					break;
				case ZERO_INFLATION:
					buildZeroInflationRule((ZeroInflationRule) rule, deVar);
					break;
				}
			}
		}
	}

	/**
	 * Builds a NormContinuous whose two LinearNorm points each use the bound as both orig and
	 * norm. Values between the bounds therefore map to themselves, and the outliers attribute
	 * decides what happens outside them.
	 */
	private void buildOutlierRule(OutlierRule rule, DEVariable var) throws XMLStreamException {
		xmlWriter.writeStartElement("DerivedField");
		buildDerivedFieldAttribute(rule.getNewName(),
				var.getLabel(), var.getMeasureLevel(), var.getStorage(), var.getDateTimeType());
		buildTransformationExtension(rule);

		xmlWriter.writeStartElement("NormContinuous");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", rule.getOriginalName());
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "outliers", rule.getPMMLOutlierHandlingMethod());
		buildLinearNorm(rule.getLowerBound(), rule.getLowerBound());
		buildLinearNorm(rule.getUpperBound(), rule.getUpperBound());
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	/**
	 * Wraps the original field in a trim function chosen by trim type. It then lists every
	 * category of the variable's encoder as a valid Value of the derived field.
	 */
	private void buildTrimBlanksRule(TrimBlankRule rule, DEVariable var) throws XMLStreamException {
		xmlWriter.writeStartElement("DerivedField");
		buildDerivedFieldAttribute(rule.getNewName(),
				var.getLabel(), var.getMeasureLevel(), var.getStorage(), var.getDateTimeType());
		buildTransformationExtension(rule);
		switch (rule.getTrimType()) {
		case TRIM_END:
			buildApplyStartElement("trimend");
			break;
		case TRIM_LEAD:
			buildApplyStartElement("trimlead");
			break;
		case TRIM_BOTH:
			buildApplyStartElement("trimBlanks");
			break;
		default:
			// Any trim type other than the three handled ones aborts export with an internal
			// error.
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		PMMLHelper.writeFieldRefElement(xmlWriter, rule.getOriginalName(), null);
		// Closes the trim Apply opened by the switch; the Value elements must sit outside it,
		// directly in the DerivedField.
		xmlWriter.writeEndElement();

		Encoder encoder = var.getEncoder();
		for (int i = 0; i < encoder.getNumOfCategories(); i++) {
			DataVal val = encoder.decode(i);
			PMMLHelper.writeValueElement(xmlWriter, val, null, "valid");
		}
		xmlWriter.writeEndElement();
	}

	/**
	 * Writes if(notEqual(field, 0), field) with no else argument. Under PMML an if without an else
	 * gives a missing value, so zero inputs come out missing and all other values pass through
	 * unchanged.
	 */
	private void buildZeroInflationRule(ZeroInflationRule rule, DEVariable var) throws XMLStreamException {
		xmlWriter.writeStartElement("DerivedField");
		buildDerivedFieldAttribute(rule.getNewName(),
				var.getLabel(), var.getMeasureLevel(), var.getStorage(), var.getDateTimeType());
		buildTransformationExtension(rule);

		///apply
		buildApplyStartElement("if");
		buildApplyStartElement("notEqual");
		PMMLHelper.writeFieldRefElement(xmlWriter, rule.getOriginalName(), null);
		String data = null;
		// The zero constant matches the storage: integer storage writes "0", any other storage
		// writes "0.0". It is typed through the same PMML data type mapping as the field.
		if (var.getStorage() == VariableStorage.Integer) {
			data = Integer.toString(0);
		} else {
			data = Double.toString(0);
		}
		PMMLHelper.writeConstantElement(xmlWriter, DEUtility.toPMMLString(var.getStorage(), var.getDateTimeType()), data);
		xmlWriter.writeEndElement();

		PMMLHelper.writeFieldRefElement(xmlWriter, rule.getOriginalName(), null);

		xmlWriter.writeEndElement();///apply.end

		xmlWriter.writeEndElement();///DerivedField
	}

	/**
	 * Calls the shared difference function with the original field, the reference value and the
	 * divisor. The reference is typed as days since 1970 for date rules and as seconds for time
	 * rules. A rule that is neither date nor time aborts export.
	 */
	private void buildDateTimeRule(DateTimeRule rule, DEVariable var) throws XMLStreamException {
		xmlWriter.writeStartElement("DerivedField");
		buildDerivedFieldAttribute(rule.getNewName(),
				var.getLabel(), var.getMeasureLevel(), var.getStorage(), var.getDateTimeType());
		buildTransformationExtension(rule);
		xmlWriter.writeStartElement("Apply");
		if (rule.isDateRule()) {
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "function", "date_difference");
			PMMLHelper.writeFieldRefElement(xmlWriter, rule.getOriginalName(), null);
			PMMLHelper.writeConstantElement(xmlWriter, "dateDaysSince[1970]", Double.toString(rule.getReferValue()));
			PMMLHelper.writeConstantElement(xmlWriter, null, Double.toString(rule.getDivisorValue()));
		} else if (rule.isTimeRule()) {
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "function", "time_difference");
			PMMLHelper.writeFieldRefElement(xmlWriter, rule.getOriginalName(), null);
			PMMLHelper.writeConstantElement(xmlWriter, "timeSeconds", Double.toString(rule.getReferValue()));
			PMMLHelper.writeConstantElement(xmlWriter, null, Double.toString(rule.getDivisorValue()));
		} else {
			throw new ACException("Unknown type of date/time transformation rule", ACMessages.INTERNAL_ERROR);
		}
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	/**
	 * For each target, visits every input variable and exports the bivariate rules that input
	 * holds for that target index. Inputs with no rule list for the target are skipped.
	 */
	private void buildBDPRules() throws XMLStreamException {
		for (Integer targetIndex : fieldSettings.getTargetIndexList()) {

			DEVariable targetVar = varList.getVar(targetIndex);

			for (Integer i : fieldSettings.getInputIndexList()) {

				DEVariable inputVar = varList.getVar(i);

				VarTransformRules varRules = inputVar.getTransformRules();
				List<TransformRule> bdpRules = varRules.getBDPRules(targetIndex);
				if (bdpRules == null) {
					continue;
				}
				for (TransformRule rule : bdpRules) {
					switch (rule.getType()) {
					case EQUAL_FREQUENCY_BINNING:
						buildBinningRule((BinningRule) rule, inputVar);
						break;
					case MISSING_IMPUTING:
						buildMissingImputingRule((MissingImputingRule) rule, inputVar, targetVar);
						break;
					case SUPERVISED_MERGE:
						buildSupervisedMergeRule((SupervisedMergeRule) rule, inputVar, targetVar);
						break;
					}
				}
			}
		}
	}

	/**
	 * Each sub-rule that is present writes its own DerivedField, always named with the rule's new
	 * name and typed like the input variable. The four branches differ only in the expression they
	 * write inside the DerivedField.
	 */
	private void buildMissingImputingRule(MissingImputingRule rule, DEVariable inputVar, DEVariable targetVar) throws XMLStreamException {
		MissingImputingRule.ScaByScaRule scaByScaSubRule = rule.getScaByScaRule();
		if (scaByScaSubRule != null) {
			xmlWriter.writeStartElement("DerivedField");
			buildDerivedFieldAttribute(rule.getNewName(),
					inputVar.getLabel(), inputVar.getMeasureLevel(), inputVar.getStorage(), inputVar.getDateTimeType());
			buildTransformationExtension(rule);

			buildScaByScaMissingFunction(rule.getOriginalName(), scaByScaSubRule, inputVar, targetVar);
			xmlWriter.writeEndElement();
		}
		MissingImputingRule.CatByScaRule catByScaSubRule = rule.getCatByScaRule();
		if (catByScaSubRule != null) {
			xmlWriter.writeStartElement("DerivedField");
			buildDerivedFieldAttribute(rule.getNewName(),
					inputVar.getLabel(), inputVar.getMeasureLevel(), inputVar.getStorage(), inputVar.getDateTimeType());
			buildTransformationExtension(rule);

			buildCatByScaMissingFunction(rule.getOriginalName(), catByScaSubRule, inputVar, targetVar);
			xmlWriter.writeEndElement();
		}
		MissingImputingRule.CatByCatRule catByCatSubRule = rule.getCatByCatRule();
		if (catByCatSubRule != null) {
			xmlWriter.writeStartElement("DerivedField");
			buildDerivedFieldAttribute(rule.getNewName(),
					inputVar.getLabel(), inputVar.getMeasureLevel(), inputVar.getStorage(), inputVar.getDateTimeType());
			buildTransformationExtension(rule);

			buildCatByCatMissingFunction(rule.getOriginalName(), catByCatSubRule, inputVar, targetVar);
			xmlWriter.writeEndElement();
		}
		MissingImputingRule.ScaByCatRule scaByCatSubRule = rule.getScaByCatRule();
		if (scaByCatSubRule != null) {
			xmlWriter.writeStartElement("DerivedField");
			buildDerivedFieldAttribute(rule.getNewName(),
					inputVar.getLabel(), inputVar.getMeasureLevel(), inputVar.getStorage(), inputVar.getDateTimeType());
			buildTransformationExtension(rule);

			buildScaByCatMissingFunction(rule.getOriginalName(), scaByCatSubRule, inputVar, targetVar);
			xmlWriter.writeEndElement();
		}
	}

	/**
	 * Writes if(target present and input missing, target * factor + constant, input). For example,
	 * with factor 2, constant 1 and a target of 3, a missing input becomes 7.
	 */
	private void buildScaByScaMissingFunction(String originalName, MissingImputingRule.ScaByScaRule subRule, DEVariable inputVar, DEVariable targetVar) throws XMLStreamException {
		/////if
		buildApplyStartElement("if");

		buildMissingFunctionHeader(originalName, targetVar.getName());

		//////then
		/////+
		buildApplyStartElement("+");
		/////*
		buildApplyStartElement("*");
		PMMLHelper.writeFieldRefElement(xmlWriter, targetVar.getName(), null);
		PMMLHelper.writeConstantElement(xmlWriter, null, Double.toString(subRule.getFactor()));
		xmlWriter.writeEndElement();
		/////*.end
		PMMLHelper.writeConstantElement(xmlWriter, null, Double.toString(subRule.getConstant()));

		xmlWriter.writeEndElement();///+.end
		PMMLHelper.writeFieldRefElement(xmlWriter, originalName, null);

		xmlWriter.writeEndElement();////if.end
	}

	/**
	 * Imputes a missing input from the target's category. Each encoded target category is decoded
	 * and mapped to its stored predictor mean through a MapValues table; present inputs pass
	 * through unchanged.
	 */
	private void buildCatByScaMissingFunction(String originalName, MissingImputingRule.CatByScaRule subRule, DEVariable inputVar, DEVariable targetVar) throws XMLStreamException {
		buildApplyStartElement("if");

		buildMissingFunctionHeader(originalName, targetVar.getName());

		Encoder targetEncoder = targetVar.getEncoder();
		// The map is sized to the source map, since each encoded key decodes to one DataVal entry.
		Map<DataVal, Double> mapValues = new HashMap<DataVal, Double>(subRule.geTargetCatPredictorMeanMap().size());

		for (Map.Entry<Integer, Double> entry : subRule.geTargetCatPredictorMeanMap().entrySet()) {
			mapValues.put(targetEncoder.decode(entry.getKey()), entry.getValue());
		}
		buildMapValues(targetVar.getName(), mapValues);
		PMMLHelper.writeFieldRefElement(xmlWriter, originalName, null);

		xmlWriter.writeEndElement();
	}

	/**
	 * Like the category-by-scale case, but the table maps each target category to a decoded input
	 * category. After the if is closed, every input category is listed as a valid value of the
	 * derived field.
	 */
	private void buildCatByCatMissingFunction(String originalName, MissingImputingRule.CatByCatRule subRule, DEVariable inputVar, DEVariable targetVar) throws XMLStreamException {
		Encoder targetEncoder = targetVar.getEncoder();
		Encoder inputEncoder = inputVar.getEncoder();

		buildApplyStartElement("if");

		buildMissingFunctionHeader(originalName, targetVar.getName());

		Map<DataVal, DataVal> mapValues = new HashMap<DataVal, DataVal>(subRule.getTargetCatPredictorCatMap().size());
		for (Map.Entry<Integer, Integer> entry : subRule.getTargetCatPredictorCatMap().entrySet()) {
			mapValues.put(targetEncoder.decode(entry.getKey()), inputEncoder.decode(entry.getValue()));
		}
		buildMapValues(targetVar.getName(), mapValues);

		PMMLHelper.writeFieldRefElement(xmlWriter, originalName, null);
		xmlWriter.writeEndElement();//////if.end

		for (int i = 0; i < inputEncoder.getNumOfCategories(); i++) {
			DataVal val = inputEncoder.decode(i);
			PMMLHelper.writeValueElement(xmlWriter, val, null, "valid");
		}
	}

	/**
	 * Builds a call to the per-storage function declared in buildDefineFunctions, passing the mean
	 * and variance of the target per input category as extension arrays. The function arguments
	 * are the original field and the target. The call runs only when the input is missing and the
	 * target present; otherwise the original value is kept.
	 */
	private void buildScaByCatMissingFunction(String originalName, MissingImputingRule.ScaByCatRule subRule, DEVariable inputVar, DEVariable targetVar) throws XMLStreamException {
		int numCats = subRule.getUniStatByCatMap().size();
		Encoder inputEncoder = inputVar.getEncoder();
		// validCats, meanArr and varArr are filled at the same index i within one pass of the map,
		// so position k in each array refers to the same input category.
		DataVal[] validCats = new DataVal[numCats];
		buildApplyStartElement("if");

		buildMissingFunctionHeader(originalName, targetVar.getName());

		// The name must be built the same way as in buildScaByCatMissingFunction(VariableStorage),
		// or the call would not resolve to a declared function.
		buildApplyStartElement(getScaByCatMissingFunctionName(inputVar.getStorage()));

		double[] meanArr = new double[numCats];
		double[] varArr = new double[numCats];

		int i = 0;
		for (Map.Entry<Integer, UniStatByCat> entry : subRule.getUniStatByCatMap().entrySet()) {
			UniStatByCat stat = entry.getValue();
			meanArr[i] = stat.getMean();
			varArr[i] = stat.getVariance();
			validCats[i] = inputEncoder.decode(entry.getKey());
			i++;
		}
		buildExtensionStartElement("qualara.com", "mean vector of Y");
		XMLHelper.writeArrayElement(xmlWriter, meanArr);
		xmlWriter.writeEndElement();
		buildExtensionStartElement("qualara.com", "variance vector of Y");
		XMLHelper.writeArrayElement(xmlWriter, varArr);
		xmlWriter.writeEndElement();///Extension.end

		PMMLHelper.writeFieldRefElement(xmlWriter, originalName, null);
		PMMLHelper.writeFieldRefElement(xmlWriter, targetVar.getName(), null);
		xmlWriter.writeEndElement();////function.end

		PMMLHelper.writeFieldRefElement(xmlWriter, originalName, null);
		xmlWriter.writeEndElement();////if.end

		// Only the categories present in the statistics map are listed as valid, in the same order
		// as the arrays.
		for (DataVal val : validCats) {
			PMMLHelper.writeValueElement(xmlWriter, val, null, "valid");
		}
	}

	/**
	 * Writes the condition and(isNotMissing(target), isMissing(input)) as the first argument of an
	 * already opened if Apply. The caller supplies the then and else arguments and closes the if.
	 */
	private void buildMissingFunctionHeader(String inputName, String targetName) throws XMLStreamException {
		buildApplyStartElement("and");
		xmlWriter.writeStartElement("Apply");
		xmlWriter.writeAttribute("function", "isNotMissing");
		PMMLHelper.writeFieldRefElement(xmlWriter, targetName, null);
		xmlWriter.writeEndElement();
		/////and.that
		xmlWriter.writeStartElement("Apply");
		xmlWriter.writeAttribute("function", "isMissing");
		PMMLHelper.writeFieldRefElement(xmlWriter, inputName, null);
		xmlWriter.writeEndElement();
		//////and.end
		xmlWriter.writeEndElement();
	}

	/**
	 * Looks up the target field's value in the inline table through the "input" column and returns
	 * the "output" column.
	 */
	private void buildMapValues(String targetName, Map<?, ?> mapValues) throws XMLStreamException {
		xmlWriter.writeStartElement("MapValues");

		xmlWriter.writeAttribute("outputColumn", "output");
		PMMLHelper.writeFieldColumnPairElement(xmlWriter, targetName, "input");

		buildInlineTable(mapValues);

		xmlWriter.writeEndElement();
	}

	/**
	 * Each map entry becomes one row, with key and value written through toString(). Row order
	 * follows the map's iteration order.
	 */
	private void buildInlineTable(Map<?, ?> mapValues) throws XMLStreamException {
		xmlWriter.writeStartElement("InlineTable");
		for (Map.Entry<?, ?> entry : mapValues.entrySet()) {
			///row
			xmlWriter.writeStartElement("row");
			///input
			xmlWriter.writeStartElement("input");
			xmlWriter.writeCharacters(entry.getKey().toString());
			xmlWriter.writeEndElement();
			///output
			xmlWriter.writeStartElement("output");
			xmlWriter.writeCharacters(entry.getValue().toString());
			xmlWriter.writeEndElement();

			xmlWriter.writeEndElement();///row.end
		}
		xmlWriter.writeEndElement();///Inline.end
	}

	/**
	 * Maps each decoded original category to its merged integer code, so the derived field is
	 * written with integer storage. Valid values are the distinct new codes in first-seen order;
	 * for example, mapping {a→1, b→1, c→2} lists 1 and 2.
	 */
	private void buildSupervisedMergeRule(SupervisedMergeRule rule, DEVariable inputVar, DEVariable targetVar) throws XMLStreamException {
		xmlWriter.writeStartElement("DerivedField");
		buildDerivedFieldAttribute(rule.getNewName(),
				inputVar.getLabel(), inputVar.getMeasureLevel(), VariableStorage.Integer, inputVar.getDateTimeType());
		buildTransformationExtension(rule);

		int size = rule.getOld2newMap().size();
		Map<DataVal, Integer> decMap = new HashMap<DataVal, Integer>(size);
		List<Integer> validValues = new ArrayList<Integer>(size);
		Encoder inputEncoder = inputVar.getEncoder();
		for (Map.Entry<Integer, Integer> entry : rule.getOld2newMap().entrySet()) {
			DataVal decInputVal = inputEncoder.decode(entry.getKey());
			Integer newValue = entry.getValue();
			decMap.put(decInputVal, newValue);
			if (!validValues.contains(newValue)) {
				validValues.add(newValue);
			}
		}
		buildMapValues(rule.getOriginalName(), decMap);
		for (Integer val : validValues) {
			PMMLHelper.writeValueElement(xmlWriter, val, null, "valid");
		}
		xmlWriter.writeEndElement();
	}

	/**
	 * Discretizes the original field into ordinal integer bins numbered from 0. It reads
	 * cutPoints.get(0) for the first bin, so it expects at least one cut point. With cut points
	 * [10, 20], the bins are 0 for (-inf, 10] and 1 for (10, 20]. Bin 2, for values above 20, is
	 * written only when isOutputLastBin() is true.
	 */
	private void buildBinningRule(BinningRule rule, DEVariable var) throws XMLStreamException {
		xmlWriter.writeStartElement("DerivedField");
		buildDerivedFieldAttribute(rule.getNewName(),
				var.getLabel(), MeasureLevel.Ordinal, VariableStorage.Integer, var.getDateTimeType());
		buildTransformationExtension(rule);

		xmlWriter.writeStartElement("Discretize");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", rule.getOriginalName());

		List<Double> cutPoints = rule.getCutPoints();

		for (int i = 0; i <= cutPoints.size(); i++) {
			if (i == 0) {
				buildDiscreteBin(i, "openClosed", null, cutPoints.get(i));
			} else if (i == cutPoints.size()) {
				if (rule.isOutputLastBin()) {
					buildDiscreteBin(i, "openOpen", cutPoints.get(i - 1), null);
				}
			} else {
				buildDiscreteBin(i, "openClosed", cutPoints.get(i - 1), cutPoints.get(i));
			}
		}

		xmlWriter.writeEndElement();///Discretize.end

		// Writes valid values 0 through the number of cut points, one more than the cut point
		// count, whether or not the last bin was written.
		List<Double> valueCutPoints = rule.getCutPoints();
		for (int i = 0; i <= valueCutPoints.size(); i++) {
			PMMLHelper.writeValueElement(xmlWriter, i, null, "valid");
		}

		xmlWriter.writeEndElement();///DerivedField.end
	}

	/**
	 * A null left or right bound is passed through to the interval writer for the open-ended first
	 * and last bins.
	 */
	private void buildDiscreteBin(int binValue, String closure, Double left, Double right) throws XMLStreamException {
		xmlWriter.writeStartElement("DiscretizeBin");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "binValue", binValue);
		PMMLHelper.writeIntervalElement(xmlWriter, closure, left, right);
		xmlWriter.writeEndElement();
	}

	/**
	 * The optype comes from the measure level together with the storage, and the dataType from the
	 * storage together with the date/time type. Attributes are written only when the helper finds
	 * them non-empty.
	 */
	private void buildDerivedFieldAttribute(String name, String label,
			MeasureLevel measure, VariableStorage storage, DateTimeType dateTimeType) {
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "displayName", label);
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "optype", DEUtility.toPMMLString(measure, storage));

		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataType", DEUtility.toPMMLString(storage, dateTimeType));
	}

	private void buildLinearNorm(double org, double norm) throws XMLStreamException {
		xmlWriter.writeStartElement("LinearNorm");
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "orig", org);
		XMLHelper.writeAttributeIfNotMissing(xmlWriter, "norm", norm);
		xmlWriter.writeEndElement();
	}

	/**
	 * Opens an Apply without closing it; every caller must issue the matching writeEndElement.
	 */
	private void buildApplyStartElement(String functionName) throws XMLStreamException {
		xmlWriter.writeStartElement("Apply");
		xmlWriter.writeAttribute("function", functionName);
	}

	/**
	 * Leaves the Extension open so the caller can add children before closing it.
	 */
	private void buildExtensionStartElement(String extender, String name) throws XMLStreamException {
		xmlWriter.writeStartElement("Extension");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "extender", extender);
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
	}

	/**
	 * Combines the storage's toString() with a fixed suffix, giving one function name per storage
	 * type.
	 */
	private String getScaByCatMissingFunctionName(VariableStorage storage) {
		return new StringBuilder().append(storage.toString()).append("_").append("imputeCatFieldMissingAgainstConTarget").toString();
	}

	/**
	 * Records the rule type and the original field as an Extension on the derived field. A
	 * trim-end rule is labelled "trimTrailingBlanks"; every other rule, including other trim
	 * kinds, uses its TransformType.
	 */
	private void buildTransformationExtension(TransformRule rule) throws XMLStreamException {
		buildExtensionStartElement("qualara.com", null);
		xmlWriter.writeStartElement("TransformationType");
		if (rule.getType() != TransformType.TRIM) {
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", rule.getType());
		} else {
			TrimBlankRule trimRule = (TrimBlankRule) rule;
			if (trimRule.getTrimType() == TrimType.TRIM_END) {
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", "trimTrailingBlanks");
			} else {
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", rule.getType());
			}
		}

		xmlWriter.writeEndElement();
		PMMLHelper.writeFieldRefElement(xmlWriter, rule.getOriginalName(), null);
		xmlWriter.writeEndElement();///Extension.end
	}
}
