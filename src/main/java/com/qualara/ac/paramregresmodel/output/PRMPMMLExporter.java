/*
 * Writes a fitted parametric survival regression model as a PMML document whose model element is a
 * GeneralRegressionModel. The constructor reads the active model output. It turns the parameters
 * into attribute objects plus ordered lists of active factor and covariate indexes. It then
 * settles the names of the time, survival, hazard and helper fields, which can add a custom time
 * variable and missing intervals to the shared variable list. export must run afterwards: it
 * stores the writer in a field every build method uses, then writes the header, the data
 * dictionary, an optional transformation dictionary and the model, in that order.
 */
package com.qualara.ac.paramregresmodel.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acregres.RegPMMLExporter;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acregres.RegrParameterStats;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class PRMPMMLExporter implements XMLExporter {
	/**
	 * Null until export assigns it; every build method writes through this field, so none of them
	 * may run before export.
	 */
	private XMLStreamWriter xmlWriter = null;
	private VarList varList = null;
	private PRMSettings settings;
	private List<RegrParameterStats> regParamStatsList;
	private List<RegrParameter> regrParamList;
	private ApplicationInfo appInfo = null;

	/**
	 * Distinct variable indexes of the factors and covariates used by any parameter, in first-seen
	 * order; built by parseRegrParameters and left null when the model has no parameter list.
	 */
	private List<Integer> activeFactorsIndexes = null;
	private List<Integer> activeCovariatesIndexes = null;
	/**
	 * One entry per regression parameter, in parameter-list order; buildParamMatrix relies on this
	 * order matching the statistics list when it names each cell.
	 */
	private List<RegParamAttributes> regParamAttributes = null;

	private PRMOutputStats outputStats = null;
	/**
	 * Field names referenced by the Output formulas; all are set in parseScoreParameters before
	 * any XML is written.
	 */
	private String time;
	private String surv;
	private String hazard;
	private String cumulativeHazard;
	private String alphabar;
	private String predictedValue;
	private String trans_t;

	/**
	 * True only when strata field indexes are present and non-empty; then beta values come per
	 * record from the derived field named by beta instead of one literal constant.
	 */
	private boolean hasStrata = false;
	private String beta;
	private int[] strata;

	/**
	 * Order matters: parameter parsing fills the index lists the mining schema needs, and score
	 * parsing may add a custom time variable to the same variable list and sets the field names
	 * used by every formula.
	 */
	public PRMPMMLExporter(PRMOutputStats outputStats, ApplicationInfo appInfo) {
		ActiveRegModelOutput model = outputStats.getActiveModelOutput();
		this.varList = model.getVarList();
		this.settings = model.getSettings();
		this.regParamStatsList = model.getParamStats();
		this.regrParamList = model.getParameters();
		this.appInfo = appInfo;
		this.outputStats = outputStats;
		// 1. parse regrParamList, and get activeFactors and activeCovariates,
		// generate RegrParamAttributes list
		parseRegrParameters();
		parseScoreParameters();
	}

	@Override
	public void export(XMLStreamWriter xmlWriter) {
		try {
			this.xmlWriter = xmlWriter;
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("PMML");
			PMMLHelper.writePMMLElementAttributre(xmlWriter);
			PMMLHelper.writeHeaderElement(xmlWriter, appInfo, null);
			ActiveRegModelOutput model = this.outputStats.getActiveModelOutput();
			// Pairs the i-th design-matrix factor with the i-th category count array, keyed by
			// variable index, so the data dictionary can write counts per factor; counts must hold
			// at least as many arrays as there are factors, or get throws.
			ArrayList<double[]> counts = model.getFactorCounts().getFactorCategCounts();
			List<Integer> factors = model.getDesignMatrix().getFactors();
			Map<Integer, double[]> factorCounts = new HashMap<Integer, double[]>();
			for (int i = 0; i < factors.size(); i++) {
				factorCounts.put(factors.get(i), counts.get(i));
			}
			PMMLHelper.writeDataDictionaryElement(xmlWriter, varList, factorCounts);
			// The transformation dictionary is written before the model element because the Output
			// formulas refer to the cdfnorm function and the beta derived field it defines.
			buildTransformationDictionary();
			buildGeneralRegressionModel();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		}
	}

	private void buildGeneralRegressionModel() throws XMLStreamException {
		xmlWriter.writeStartElement("GeneralRegressionModel");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "algorithmName", this.settings.getDistName() + "PRM");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "functionName", "regression");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "modelType", "generalizedLinear");
		// Every type other than Weibull and lognormal, exponential and log-logistic among them,
		// gets a log link, so its predicted value is exp of the linear predictor; Weibull and
		// lognormal get identity, so theirs is the linear predictor itself.
		if (settings.getDistType() != DistributionType.WEIBULL
				&& settings.getDistType() != DistributionType.LOGNORMAL) {
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "linkFunction", "log");
		} else {
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "linkFunction", "identity");
		}

		buildMiningSchema();
		ActiveRegModelOutput model = this.outputStats.getActiveModelOutput();
		// Each branch writes its own Output block, and a distribution type outside these four
		// writes none. The non-exponential branches turn sigma into beta = 1/sigma, e.g. sigma 0.5
		// gives 2.0. Only the first sigma is read here, since stratified values come from the
		// derived field.
		if (this.settings.getDistType() == DistributionType.EXPONENTIAL) {
			buildOutputExponential(this.time);
		} else if (this.settings.getDistType() == DistributionType.WEIBULL) {
			double sigma = model.getSigma()[0];
			// The negated comparison also rejects NaN, so a missing, zero, negative or NaN sigma
			// aborts before the division.
			if (MissingValue.isMissing(sigma) || !(sigma > 0.0)) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			double weibullBeta = 1.0 / sigma;
			buildOutputWeibull(this.time, weibullBeta);
		} else if (this.settings.getDistType() == DistributionType.LOGLOGISTIC) {
			double sigma = model.getSigma()[0];
			if (MissingValue.isMissing(sigma) || !(sigma > 0.0)) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			double beta = 1.0 / sigma;
			buildOutputLogistic(this.time, beta);
		} else if (this.settings.getDistType() == DistributionType.LOGNORMAL) {
			double sigma = model.getSigma()[0];
			if (MissingValue.isMissing(sigma) || !(sigma > 0.0)) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			buildOutputLognormal(this.time, 1.0 / sigma);
		}
		// These children follow the order the GeneralRegressionModel schema expects after
		// MiningSchema and Output.
		buildParameterList();
		buildFactorList();
		buildCovariateList();
		buildPPMatrix();
		buildParamMatrix();
		xmlWriter.writeEndElement();
	}

	private void buildMiningSchema() throws XMLStreamException {
		List<List<String>> attributeNames = new ArrayList<List<String>>();
		List<List<Object>> attributeValues = new ArrayList<List<Object>>();
		List<Integer> predictorsIndexes = new ArrayList<Integer>();
		// Factors first, then covariates; the time field is appended after them unless one of them
		// already is the time field.
		predictorsIndexes.addAll(this.activeFactorsIndexes);
		predictorsIndexes.addAll(this.activeCovariatesIndexes);

		String timeName = this.settings.getNamePMMLTime();
		// A custom time name was added to the variable list by parseScoreParameters, so indexOf
		// finds it here.
		int timeIndex = settings.getBeginFieldIndex();
		if (timeName != null && !timeName.isEmpty()) {
			timeIndex = varList.indexOf(timeName);
		}
		boolean found = false;
		for (int i = 0; i < predictorsIndexes.size(); i++) {
			// The Integer element is unboxed, so this compares values, not references.
			if (predictorsIndexes.get(i) == timeIndex) {
				found = true;
				break;
			}
		}
		if (!found) {
			predictorsIndexes.add(timeIndex);
		}
		// Example with predictors [3, 5], time 1 and strata [5]: without TREATASNEW the list
		// becomes [3, 1, 5]. With TREATASNEW, field 5 is written first with its missing value
		// replacement and the rest is [3, 1]. Either way each stratum field appears once.
		int[] strata = this.settings.getStrataFieldIndexes();
		if (strata != null && strata.length > 0) {
			if (this.settings.getStrataMissingTreatment().equals(MissingTreatment.TREATASNEW)) {
				createAttributesWithMissingValueReplacement(settings.getStrataFieldIndexes(), varList, "active",
						attributeNames, attributeValues);
			}
			for (int i = 0; i < strata.length; i++) {
				// indexOf boxes the int and matches by value, while remove(int) removes by
				// position, so only that one entry is dropped.
				int sIndex = predictorsIndexes.indexOf(strata[i]);
				if (sIndex >= 0) {
					predictorsIndexes.remove(sIndex);
				}
			}
			if (!this.settings.getStrataMissingTreatment().equals(MissingTreatment.TREATASNEW)) {
				for (int i = 0; i < strata.length; i++) {
					predictorsIndexes.add(strata[i]);
				}
			}
		}
		createAttributes(predictorsIndexes, "active", attributeNames, attributeValues);
		RegPMMLExporter.exportMiningSchema(xmlWriter, attributeNames, attributeValues);
	}

	private void createAttributes(List<Integer> fields, String usageType, List<List<String>> attributeNames,
			List<List<Object>> attributeValues) {
		// Each field yields two parallel lists, attribute names and their values, which
		// exportMiningSchema pairs up by position.
		for (int index : fields) {
			List<String> names = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			names.add("name");
			values.add(this.varList.getVar(index).getName());
			names.add("usageType");
			values.add(usageType);
			attributeNames.add(names);
			attributeValues.add(values);
		}
	}

	private void createAttributesWithMissingValueReplacement(int[] fields, VarList varList, String usageType,
			List<List<String>> attributeNames, List<List<Object>> attributeValues) {
		for (int i = 0; i < fields.length; i++) {
			List<String> names = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			names.add("name");
			values.add(this.varList.getVar(fields[i]).getName());
			names.add("usageType");
			values.add(usageType);
			// The replacement attribute is added only when the encoder has one, and name and value
			// are added together, so both lists stay the same length.
			if (this.varList.getVar(fields[i]).getEncoder().getMissingValueReplacement() != null) {
				names.add("missingValueReplacement");
				values.add(this.varList.getVar(fields[i]).getEncoder().getMissingValueReplacement());
			}
			attributeNames.add(names);
			attributeValues.add(values);
		}
	}

	/**
	 * Writes predicted (the linear predictor, not final), AlphaBar = exp(predicted × beta), S =
	 * exp(−(t/AlphaBar)^beta) and h = beta·(t/AlphaBar)^beta / t, then the cumulative hazard.
	 * Example: predicted 2 and beta 0.5 give AlphaBar e ≈ 2.718; at t = AlphaBar, S = e^−1 ≈ 0.368
	 * and h = 0.5/2.718 ≈ 0.184.
	 */
	private void buildOutputWeibull(String timeVarName, double weibullBeta) throws XMLStreamException {
		xmlWriter.writeStartElement("Output");
		PMMLHelper.writeOutputFieldElement(xmlWriter, this.predictedValue, "continuous", "double", "predictedValue",
				null, false);
		PMMLHelper.writeExtensionElement(xmlWriter, "qualara.com", "isFinalResult", "false");
		xmlWriter.writeEndElement();

		PMMLHelper.writeOutputFieldElement(xmlWriter, this.alphabar, "continuous", "double", "transformedValue", null,
				false);
		PMMLHelper.writeExtensionElement(xmlWriter, "qualara.com", "isFinalResult", "false");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "exp");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeFieldRefElement(xmlWriter, this.predictedValue, null);
		// With strata each record's beta comes from the derived beta field; otherwise the single
		// beta is written as a literal constant. The same choice repeats in every formula below.
		if (this.hasStrata) {
			PMMLHelper.writeFieldRefElement(xmlWriter, this.beta, null);
		} else {
			PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(weibullBeta));
		}
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();

		PMMLHelper.writeOutputFieldElement(xmlWriter, this.surv, "continuous", "double", "transformedValue", null,
				false);

		PMMLHelper.writeApplyElementOpen(xmlWriter, "exp");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "pow");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "/");
		PMMLHelper.writeFieldRefElement(xmlWriter, timeVarName, null);
		PMMLHelper.writeFieldRefElement(xmlWriter, this.alphabar, null);
		// Closes the division; pow then raises it to beta, and the product with −1 becomes the
		// exponent of exp.
		xmlWriter.writeEndElement();
		if (this.hasStrata) {
			PMMLHelper.writeFieldRefElement(xmlWriter, this.beta, null);
		} else {
			PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(weibullBeta));
		}
		xmlWriter.writeEndElement();
		PMMLHelper.writeConstantElement(xmlWriter, "double", "-1.0");
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();

		PMMLHelper.writeOutputFieldElement(xmlWriter, this.hazard, "continuous", "double", "transformedValue", null,
				false);

		// Hazard nests as (pow(t/AlphaBar, beta) × beta) / t, so beta appears twice, once as
		// exponent and once as factor.
		PMMLHelper.writeApplyElementOpen(xmlWriter, "/");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "pow");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "/");
		PMMLHelper.writeFieldRefElement(xmlWriter, timeVarName, null);
		PMMLHelper.writeFieldRefElement(xmlWriter, this.alphabar, null);
		xmlWriter.writeEndElement();
		if (this.hasStrata) {
			PMMLHelper.writeFieldRefElement(xmlWriter, this.beta, null);
		} else {
			PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(weibullBeta));
		}
		xmlWriter.writeEndElement();
		if (this.hasStrata) {
			PMMLHelper.writeFieldRefElement(xmlWriter, this.beta, null);
		} else {
			PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(weibullBeta));
		}
		xmlWriter.writeEndElement();
		PMMLHelper.writeFieldRefElement(xmlWriter, timeVarName, null);
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		// Written last so that the survival field it reads is already defined inside the same
		// Output.
		buildCumHazardOutput();
		xmlWriter.writeEndElement();
	}

	/**
	 * Here the predicted value itself is AlphaBar. S = 1/(1 + (t/AlphaBar)^beta) and h =
	 * (beta/t)·(1 − S). Example: at t = AlphaBar = 4 with beta 2, S = 0.5 and h = (2/4) × 0.5 =
	 * 0.25.
	 */
	private void buildOutputLogistic(String timeVarName, double beta) throws XMLStreamException {
		xmlWriter.writeStartElement("Output");

		PMMLHelper.writeOutputFieldElement(xmlWriter, this.alphabar, "continuous", "double", "predictedValue", null,
				false);
		PMMLHelper.writeExtensionElement(xmlWriter, "qualara.com", "isFinalResult", "false");
		xmlWriter.writeEndElement();

		PMMLHelper.writeOutputFieldElement(xmlWriter, this.surv, "continuous", "double", "transformedValue", null,
				false);
		PMMLHelper.writeApplyElementOpen(xmlWriter, "/");
		PMMLHelper.writeConstantElement(xmlWriter, "double", "1.0");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "+");
		PMMLHelper.writeConstantElement(xmlWriter, "double", "1.0");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "pow");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "/");
		PMMLHelper.writeFieldRefElement(xmlWriter, timeVarName, null);
		PMMLHelper.writeFieldRefElement(xmlWriter, this.alphabar, null);
		xmlWriter.writeEndElement();
		if (this.hasStrata) {
			PMMLHelper.writeFieldRefElement(xmlWriter, this.beta, null);
		} else {
			PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(beta));
		}
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();

		PMMLHelper.writeOutputFieldElement(xmlWriter, this.hazard, "continuous", "double", "transformedValue", null,
				false);
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "/");
		if (this.hasStrata) {
			PMMLHelper.writeFieldRefElement(xmlWriter, this.beta, null);
		} else {
			PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(beta));
		}
		PMMLHelper.writeFieldRefElement(xmlWriter, timeVarName, null);
		xmlWriter.writeEndElement();
		PMMLHelper.writeApplyElementOpen(xmlWriter, "-");
		PMMLHelper.writeConstantElement(xmlWriter, "double", "1.0");
		PMMLHelper.writeFieldRefElement(xmlWriter, this.surv, null);
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		buildCumHazardOutput();
		xmlWriter.writeEndElement();
	}

	/**
	 * Builds z = (ln t − predicted)·beta as trans_t, S = 1 − cdfnorm(z), and h = exp(−z²/2) /
	 * ((t/beta)·S·√(2π)), the normal density times beta over t·S. Example: z = 0, t = 1 and beta 1
	 * give S = 0.5 and h ≈ 0.3989/0.5 ≈ 0.798.
	 */
	private void buildOutputLognormal(String timeVarName, double beta) throws XMLStreamException {
		xmlWriter.writeStartElement("Output");
		PMMLHelper.writeOutputFieldElement(xmlWriter, this.predictedValue, "continuous", "double", "predictedValue",
				null, false);
		PMMLHelper.writeExtensionElement(xmlWriter, "qualara.com", "isFinalResult", "false");
		xmlWriter.writeEndElement();

		PMMLHelper.writeOutputFieldElement(xmlWriter, this.trans_t, "continuous", "double", "transformedValue", null,
				false);
		PMMLHelper.writeExtensionElement(xmlWriter, "qualara.com", "isFinalResult", "false");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "-");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "ln");
		PMMLHelper.writeFieldRefElement(xmlWriter, timeVarName, null);
		xmlWriter.writeEndElement();
		PMMLHelper.writeFieldRefElement(xmlWriter, this.predictedValue, null);
		xmlWriter.writeEndElement();
		if (this.hasStrata) {
			PMMLHelper.writeFieldRefElement(xmlWriter, this.beta, null);
		} else {
			PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(beta));
		}
		xmlWriter.writeEndElement();
		// End Apply
		xmlWriter.writeEndElement();
		// Field Output for Surv
		PMMLHelper.writeOutputFieldElement(xmlWriter, this.surv, "continuous", "double", "transformedValue", null,
				false);

		PMMLHelper.writeApplyElementOpen(xmlWriter, "-");
		PMMLHelper.writeConstantElement(xmlWriter, "double", "1.0");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "cdfnorm");
		PMMLHelper.writeFieldRefElement(xmlWriter, this.trans_t, null);
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();

		// Field Output for Hazard Rate
		PMMLHelper.writeOutputFieldElement(xmlWriter, this.hazard, "continuous", "double", "transformedValue", null,
				false);

		PMMLHelper.writeApplyElementOpen(xmlWriter, "/");
		// Apply exp
		PMMLHelper.writeApplyElementOpen(xmlWriter, "exp");
		// Apply product
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeFieldRefElement(xmlWriter, this.trans_t, null);
		PMMLHelper.writeFieldRefElement(xmlWriter, this.trans_t, null);
		xmlWriter.writeEndElement();
		PMMLHelper.writeConstantElement(xmlWriter, "double", "-0.5");
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();

		// Denominator: (t/beta) times (S × √(2π)); the end tag after the inner product closes it,
		// and the next one closes the division.
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "/");
		PMMLHelper.writeFieldRefElement(xmlWriter, timeVarName, null);
		if (this.hasStrata) {
			PMMLHelper.writeFieldRefElement(xmlWriter, this.beta, null);
		} else {
			PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(beta));
		}
		xmlWriter.writeEndElement();

		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeFieldRefElement(xmlWriter, this.surv, null);
		PMMLHelper.writeConstantElement(xmlWriter, "double", Double.toString(Math.sqrt(2 * Math.PI)));
		xmlWriter.writeEndElement();

		xmlWriter.writeEndElement();

		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		buildCumHazardOutput();
		xmlWriter.writeEndElement();
	}

	/**
	 * The log link makes the predicted value the hazard, written as a finished field: with true,
	 * no end tag follows for it. S = exp(−1 × t × h), e.g. h 0.2 and t 5 give S = e^−1 ≈ 0.368.
	 */
	private void buildOutputExponential(String timeVarName) throws XMLStreamException {
		xmlWriter.writeStartElement("Output");
		PMMLHelper.writeOutputFieldElement(xmlWriter, this.hazard, "continuous", "double", "predictedValue", null,
				true);
		PMMLHelper.writeOutputFieldElement(xmlWriter, this.surv, "continuous", "double", "transformedValue", null,
				false);
		PMMLHelper.writeApplyElementOpen(xmlWriter, "exp");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeConstantElement(xmlWriter, "double", "-1.0");
		PMMLHelper.writeApplyElementOpen(xmlWriter, "product");
		PMMLHelper.writeFieldRefElement(xmlWriter, timeVarName, null);
		PMMLHelper.writeFieldRefElement(xmlWriter, this.hazard, null);
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();

		// Closes the survival OutputField, which was opened with false and left open for its
		// Apply.
		xmlWriter.writeEndElement();

		buildCumHazardOutput();
		xmlWriter.writeEndElement();
	}

	private void buildParameterList() throws XMLStreamException {
		RegPMMLExporter.exportParameterList(xmlWriter, this.regParamAttributes);
	}

	private void buildFactorList() throws XMLStreamException {
		RegPMMLExporter.exportFactorList(xmlWriter, this.varList, this.activeFactorsIndexes);
	}

	private void buildCovariateList() throws XMLStreamException {
		RegPMMLExporter.exportCovariateList(xmlWriter, this.varList, this.activeCovariatesIndexes);
	}

	private void buildPPMatrix() throws XMLStreamException {
		RegPMMLExporter.exportPPMatrix(xmlWriter, this.regParamAttributes);
	}

	private void buildParamMatrix() throws XMLStreamException {
		// Estimates and redundancy flags are collected in statistics order, which must match the
		// order of regParamAttributes used for the cell names.
		List<Double> regParamEstimates = new ArrayList<Double>();
		CCBitSet redundancyIndicator = new CCBitSet();
		for (RegrParameterStats s : regParamStatsList) {
			regParamEstimates.add(s.getParameterEstimate());
			redundancyIndicator.append(s.getRedundantFlag());
		}
		xmlWriter.writeStartElement("ParamMatrix");
		int df = 0;
		int pramStatsNums = regParamStatsList.size();
		// For exponential the estimates are negated, so under the log link the predicted hazard is
		// exp(−Σ estimate·x). Redundant parameters get df 0 and all others df 1.
		if (this.settings.getDistType().equals(DistributionType.EXPONENTIAL)) {
			for (int i = 0; i < pramStatsNums; i++) {
				df = redundancyIndicator.isIn(i) ? 0 : 1;
				RegPMMLExporter.exportPCell(xmlWriter, null, regParamAttributes.get(i).getName(),
						-1.0 * regParamEstimates.get(i), df);
			}
		} else {
			for (int i = 0; i < pramStatsNums; i++) {
				df = redundancyIndicator.isIn(i) ? 0 : 1;
				RegPMMLExporter.exportPCell(xmlWriter, null, regParamAttributes.get(i).getName(),
						regParamEstimates.get(i), df);
			}
		}

		xmlWriter.writeEndElement();
	}

	private void parseRegrParameters() {
		// With a null parameter list nothing is set, and the index and attribute lists stay null.
		if (regrParamList != null) {
			int count = regrParamList.size();
			activeFactorsIndexes = new ArrayList<Integer>();
			activeCovariatesIndexes = new ArrayList<Integer>();
			regParamAttributes = new ArrayList<RegParamAttributes>(count);
			int varInd = -1;
			List<String> names = null;
			for (int index = 0; index < count; index++) {
				RegParamAttributes curParam = null;
				// Each attribute object gets its position in the parameter list, which keeps it
				// aligned with the statistics list.
				curParam = new RegParamAttributes(index, regrParamList.get(index), varList);
				regParamAttributes.add(curParam);
				names = curParam.getActiveFactorNames();
				if (names != null) {
					for (String factor : names) {
						varInd = varList.indexOf(factor);
						// contains keeps the lists free of duplicates, so a variable used by
						// several parameters is listed once, at its first appearance.
						if (!activeFactorsIndexes.contains(varInd)) {
							activeFactorsIndexes.add(varInd);
						}
					}
				}
				names = curParam.getActiveCovariatesNames();
				if (names != null) {
					for (String covariate : names) {
						varInd = varList.indexOf(covariate);
						if (!activeCovariatesIndexes.contains(varInd)) {
							activeCovariatesIndexes.add(varList.indexOf(covariate));
						}
					}
				}
			}
		}
	}

	private void parseScoreParameters() {
		this.time = settings.getNamePMMLTime();
		// Without a custom name, the begin field's own name is the time field. With one, a new
		// continuous real variable of that name is added to the shared variable list, so later
		// lookups and the mining schema find it.
		if (this.time == null || this.time.isEmpty()) {
			this.time = varList.getVar(this.settings.getBeginFieldIndex()).getName();
		} else {
			Variable tVar = new Variable(this.time, "Custom Time Variable", MeasureLevel.Continuous);
			tVar.setStorage(VariableStorage.Real);
			varList.addVar(tVar);
		}
		Variable tVar = varList.getVar(this.time);
		Encoder enc = tVar.getEncoder();
		// A time variable without an encoder gets a continuous one, so the missing intervals below
		// have an encoder to be added to.
		if (enc == null) {
			enc = new ContinuousEncoder();
			tVar.setEncoder(enc);
		}
		if (outputStats.getActiveModelOutput() != null) {
			// A non-positive minT is clamped to 0, and the fourth Interval flag is true only when
			// min is 0. For example, minT −3 gives lower bound 0 with the flag set, while minT 2.5
			// gives 2.5 with it clear. The second interval runs from maxT to +∞.
			double min = outputStats.getActiveModelOutput().getMinT() > 0 ? outputStats.getActiveModelOutput()
					.getMinT() : 0;
			Interval missMin = new Interval(Double.NEGATIVE_INFINITY, min, false, (min == 0));
			enc.addMissingInterval(missMin);
			Interval missMax = new Interval(outputStats.getActiveModelOutput().getMaxT(), Double.POSITIVE_INFINITY,
					false, false);
			enc.addMissingInterval(missMax);
		}

		this.surv = settings.getNamePMMLSurvival();
		String survNameBase;
		// A user-given name is used as given; only the default gets numbered suffixes. For
		// example, if PRMPredictedSurvival and PRMPredictedSurvival_1 exist, the name becomes
		// PRMPredictedSurvival_2.
		if (this.surv == null || this.surv.isEmpty()) {
			this.surv = "PRMPredictedSurvival";
			survNameBase = this.surv + "_";
			int index = 1;
			while (this.varList.contains(this.surv)) {
				this.surv = survNameBase + index;
				index++;
			}
		}

		this.hazard = settings.getNamePMMLHazard();
		String hazNameBase;
		if (this.hazard == null || this.hazard.isEmpty()) {
			this.hazard = "PRMPredictedHazardRate";
			hazNameBase = this.hazard + "_";
			int index = 1;
			while (this.varList.contains(this.hazard)) {
				this.hazard = hazNameBase + index;
				index++;
			}
		}
		this.cumulativeHazard = settings.getNamePMMLCumulativeHazard();
		String hazNameBsee;
		if (this.cumulativeHazard == null || this.cumulativeHazard.isEmpty()) {
			this.cumulativeHazard = "PRMPredictedCumulativeHazard";
			hazNameBsee = this.cumulativeHazard + "_";
			int index = 1;
			while (this.varList.contains(this.cumulativeHazard)) {
				this.cumulativeHazard = hazNameBsee + index;
				index++;
			}
		}
		// Helper names grow by appending _1 until unused, so AlphaBar becomes AlphaBar_1, then
		// AlphaBar_1_1. Uniqueness is checked only against the variable list.
		this.alphabar = "AlphaBar";
		while (this.varList.contains(this.alphabar)) {
			this.alphabar = this.alphabar + "_1";
		}
		this.predictedValue = "predicted";
		while (this.varList.contains(this.predictedValue)) {
			this.predictedValue = this.predictedValue + "_1";
		}
		this.trans_t = "trans_t";
		while (this.varList.contains(this.trans_t)) {
			this.trans_t = this.trans_t + "_1";
		}
		this.beta = "betaField";
		while (this.varList.contains(this.beta)) {
			this.beta = this.beta + "_1";
		}

		this.strata = this.settings.getStrataFieldIndexes();
		if (this.strata != null && this.strata.length > 0) {
			this.hasStrata = true;
		}
	}

	private void buildTransformationDictionary() throws XMLStreamException {
		// Lognormal always needs the cdfnorm definition. Other types need the dictionary only for
		// the stratified beta field, and the exponential formulas never use beta, so exponential
		// gets none.
		if (this.settings.getDistType() == DistributionType.LOGNORMAL) {
			xmlWriter.writeStartElement("TransformationDictionary");
			buildNormFun();
			if (this.hasStrata) {
				buildDerivedField();
			}
			xmlWriter.writeEndElement();
		} else if (this.hasStrata && this.settings.getDistType() != DistributionType.EXPONENTIAL) {
			xmlWriter.writeStartElement("TransformationDictionary");
			buildDerivedField();
			xmlWriter.writeEndElement();
		}
	}

	/**
	 * Declares cdfnorm with one parameter x. Its body is an Apply named dummyfunction whose only
	 * content is the extension naming cdfnorm, so the computation is not expressed through PMML
	 * built-in functions.
	 */
	private void buildNormFun() throws XMLStreamException {
		xmlWriter.writeStartElement("DefineFunction");
		xmlWriter.writeAttribute("dataType", "double");
		xmlWriter.writeAttribute("name", "cdfnorm");
		xmlWriter.writeAttribute("optype", "continuous");
		xmlWriter.writeStartElement("ParameterField");
		xmlWriter.writeAttribute("dataType", "double");
		xmlWriter.writeAttribute("name", "x");
		xmlWriter.writeAttribute("optype", "continuous");
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("Apply");
		xmlWriter.writeAttribute("function", "dummyfunction");
		PMMLHelper.writeExtensionElement(xmlWriter, "qualara.com", "transformationFunction", "cdfnorm");
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	private void buildDerivedField() throws XMLStreamException {
		// Writes a MapValues lookup from a record's stratum field values to that stratum's beta =
		// 1/sigma; each column pair uses the field's own name for the column.
		if (this.hasStrata) {
			xmlWriter.writeStartElement("DerivedField");
			xmlWriter.writeAttribute("name", this.beta);
			xmlWriter.writeAttribute("optype", "continuous");
			xmlWriter.writeAttribute("dataType", "double");
			xmlWriter.writeStartElement("MapValues");
			xmlWriter.writeAttribute("outputColumn", this.beta);
			xmlWriter.writeAttribute("dataType", "double");
			List<String> fieldNames = PRMXMLHelper.toFieldNames(this.varList, this.strata);
			for (String name : fieldNames) {
				PMMLHelper.writeFieldColumnPairElement(xmlWriter, name, name);
			}
			xmlWriter.writeStartElement("InlineTable");
			double[] sigma = outputStats.getActiveModelOutput().getSigma();
			// sigma needs an entry for each stratum. The check compares counts only, and each key
			// is then used directly as a sigma index.
			if (sigma.length < outputStats.getIndex2Stratum().size()) {
				throw new ACException(ACMessages.PMML_EXPORT_ERROR);
			}

			for (int key : outputStats.getIndex2Stratum().keySet()) {
				// each row holds the stratum field values followed by the
				// beta value
				List<String> fieldValues = new ArrayList<String>();
				// Strata whose value list is null or empty produce no row.
				if (outputStats.getIndex2Stratum().get(key) != null) {
					fieldValues.addAll(PRMUtility.dataVal2StringValue((List) outputStats.getIndex2Stratum().get(key)));
					if (fieldValues.isEmpty()) {
						continue;
					}
					xmlWriter.writeStartElement("row");
					for (int i = 0; i < fieldValues.size(); i++) {
						xmlWriter.writeStartElement(fieldNames.get(i));
						xmlWriter.writeCharacters(fieldValues.get(i));
						xmlWriter.writeEndElement();
					}
					xmlWriter.writeStartElement(this.beta);
					// A zero sigma gives an infinite beta, written as the text Infinity;
					// otherwise, e.g., sigma 0.25 gives 4.0.
					double beta = sigma[key] == 0 ? Double.POSITIVE_INFINITY : (1.0 / sigma[key]);
					xmlWriter.writeCharacters(Double.toString(beta));
					xmlWriter.writeEndElement();
					xmlWriter.writeEndElement();
				}
			}

			// Closes InlineTable, then MapValues, then DerivedField.
			xmlWriter.writeEndElement();

			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
		}
	}

	/**
	 * H = −ln(S), e.g. S 0.5 gives about 0.693. It reads the surv field, so every Output writes it
	 * after the survival field.
	 */
	private void buildCumHazardOutput() throws XMLStreamException {
		PMMLHelper.writeOutputFieldElement(xmlWriter, this.cumulativeHazard, "continuous", "double",
				"transformedValue", null, false);

		xmlWriter.writeStartElement("Apply");
		xmlWriter.writeAttribute("function", "product");
		xmlWriter.writeStartElement("Apply");
		xmlWriter.writeAttribute("function", "ln");
		PMMLHelper.writeFieldRefElement(xmlWriter, this.surv, null);
		xmlWriter.writeEndElement();
		PMMLHelper.writeConstantElement(xmlWriter, "double", "-1.0");
		xmlWriter.writeEndElement();

		xmlWriter.writeEndElement();
	}
}
