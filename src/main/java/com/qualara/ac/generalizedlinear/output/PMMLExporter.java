/*
 * Builds a PMML document for a fitted generalized linear model from the OutputStats passed in. The
 * constructor derives the attribute set of each parameter and the distinct factor and covariate
 * indices they use. export then writes the header, the data dictionary and a
 * GeneralRegressionModel, whose attributes, mining schema, parameter lists, PPMatrix and
 * ParamMatrix all read that shared state. The estimate array is read differently per distribution:
 * ordinal puts the thresholds first, nominal stores one block of parameters per target category,
 * and the others store one estimate per parameter. XML stream errors are rethrown as ACException.
 */
package com.qualara.ac.generalizedlinear.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.RegPMMLExporter;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.generalizedlinear.model.OutputStats;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.datarecord.DataVal;
import com.qualara.analyticframework.api.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a fitted generalized linear model as a PMML GeneralRegressionModel: a
 * "generalizedLinear" model with its distribution and link function, a "multinomialLogistic" one
 * for a nominal target (one set of parameters per non-reference category) or an
 * "ordinalMultinomial" one for an ordinal target (the thresholds as the intercepts of the
 * categories but the last).
 */
public class PMMLExporter implements XMLExporter {

	private final OutputStats outStats;
	private final ApplicationInfo appInfo;
	private final GLESettings settings;
	private final VarList varList;
	private final DistributionType dist;
	/**
	 * Parameter attributes in estimate order. For an ordinal target, index 0 is the added
	 * intercept that carries the thresholds, so design parameter i sits at index i+1.
	 */
	private List<RegParamAttributes> paramAttributes = new ArrayList<RegParamAttributes>();
	/**
	 * Distinct variable indices, in first-seen order, of the factors used by any parameter.
	 */
	private List<Integer> factors = new ArrayList<Integer>();
	private List<Integer> covariates = new ArrayList<Integer>();

	public PMMLExporter(OutputStats outStats, ApplicationInfo appInfo) {
		this.outStats = outStats;
		this.appInfo = appInfo;
		this.settings = outStats.getSettings();
		this.varList = outStats.getVarList();
		this.dist = settings.getDistributionType();
		// Has to run here, because export and its helpers read paramAttributes, factors and
		// covariates.
		parseParameters();
	}

	/**
	 * One attribute set per parameter (an intercept first for an ordinal target, which carries
	 * the thresholds), and the predictors they use.
	 */
	private void parseParameters() {
		List<RegrParameter> params = new ArrayList<RegrParameter>();
		if (dist == DistributionType.ORDINAL) {
			// An empty RegrParameter stands for the intercept shared by all thresholds, so
			// writeParamMatrix can name the threshold cells after attribute 0.
			params.add(new RegrParameter());
		}
		params.addAll(outStats.getDesignMatrix().getFixedParameters());
		for (int i = 0; i < params.size(); i++) {
			// The index passed is the parameter's position in this list, which counts the ordinal
			// intercept.
			RegParamAttributes attr = new RegParamAttributes(i, params.get(i), varList);
			paramAttributes.add(attr);
			if (attr.getActiveFactorNames() != null) {
				for (String name : attr.getActiveFactorNames()) {
					// The contains check keeps each variable once even when several parameters use
					// it, e.g. main effect A and interaction A*B.
					if (!factors.contains(varList.indexOf(name))) {
						factors.add(varList.indexOf(name));
					}
				}
			}
			if (attr.getActiveCovariatesNames() != null) {
				for (String name : attr.getActiveCovariatesNames()) {
					if (!covariates.contains(varList.indexOf(name))) {
						covariates.add(varList.indexOf(name));
					}
				}
			}
		}
	}

	@Override
	public void export(XMLStreamWriter xmlWriter) {
		try {
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("PMML");
			PMMLHelper.writePMMLElementAttributre(xmlWriter);
			PMMLHelper.writeHeaderElement(xmlWriter, appInfo, "Generalized linear model");
			PMMLHelper.writeDataDictionaryElement(xmlWriter, varList);
			xmlWriter.writeStartElement("GeneralRegressionModel");
			writeModelAttributes(xmlWriter);
			// Children follow the element order of the PMML GeneralRegressionModel: MiningSchema,
			// ParameterList, FactorList, CovariateList, PPMatrix, then ParamMatrix.
			writeMiningSchema(xmlWriter);
			RegPMMLExporter.exportParameterList(xmlWriter, paramAttributes);
			RegPMMLExporter.exportFactorList(xmlWriter, varList, factors);
			RegPMMLExporter.exportCovariateList(xmlWriter, varList, covariates);
			RegPMMLExporter.exportPPMatrix(xmlWriter, paramAttributes);
			writeParamMatrix(xmlWriter);
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
		} catch (XMLStreamException e) {
			// Any stream failure becomes an ACException with the PMML export message, so callers
			// handle no checked exception.
			throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
		}
	}

	private void writeModelAttributes(XMLStreamWriter w) throws XMLStreamException {
		Variable target = varList.getVar(settings.getDependent());
		// Ordinal and nominal targets map to PMML's multinomial model types, and every other
		// distribution is written as generalizedLinear.
		String modelType = dist == DistributionType.ORDINAL ? "ordinalMultinomial"
				: dist == DistributionType.NOMINAL ? "multinomialLogistic" : "generalizedLinear";
		RegPMMLExporter.addGeneralRegressionModelAttributes(w, target, modelType, "GLE", "GLE");
		if (dist == DistributionType.ORDINAL) {
			XMLHelper.writeAttributeIfNotEmpty(w, "cumulativeLink", linkName(settings.getLinkFunctionType()));
		} else if (dist == DistributionType.NOMINAL) {
			// The reference category is the last code of the target's encoder; with codes 0 to 2
			// it is the value of code 2.
			XMLHelper.writeAttributeIfNotEmpty(w, "targetReferenceCategory", categoryValue(target, target.getEncoder().getNumOfCategories() - 1));
		} else {
			XMLHelper.writeAttributeIfNotEmpty(w, "distribution", distributionName(dist));
			XMLHelper.writeAttributeIfNotEmpty(w, "linkFunction", linkName(settings.getLinkFunctionType()));
			// Only the power and odds power links carry a link parameter.
			if (settings.getLinkFunctionType() == LinkFunctionType.POWER
					|| settings.getLinkFunctionType() == LinkFunctionType.ODDS_POWER) {
				XMLHelper.writeAttributeIfNotEmpty(w, "linkParameter", XMLHelper.double2String(settings.getLinkParam()));
			}
			if (dist == DistributionType.NEG_BINOMIAL) {
				// Negative binomial writes the scale from OutputStats as distParameter, while
				// Tweedie writes the distParam from the settings.
				XMLHelper.writeAttributeIfNotEmpty(w, "distParameter", XMLHelper.double2String(outStats.getScale()));
			} else if (dist == DistributionType.TWEEDIE) {
				XMLHelper.writeAttributeIfNotEmpty(w, "distParameter", XMLHelper.double2String(settings.getDistParam()));
			}
			if (dist == DistributionType.BINOMIAL && settings.getDependentType() == DependentType.SINGLE) {
				// A single binomial dependent takes the value of code 0 as reference, while
				// writeParamMatrix tags its cells with the literal category "1".
				XMLHelper.writeAttributeIfNotEmpty(w, "targetReferenceCategory", categoryValue(target, 0));
			}
			// Index -1 means there is no trials field. The offset check below works the same way
			// and applies to every model type.
			if (settings.getTrialsField() >= 0) {
				XMLHelper.writeAttributeIfNotEmpty(w, "trialsVariable", varList.getVar(settings.getTrialsField()).getName());
			}
		}
		if (settings.getOffsetField() >= 0) {
			XMLHelper.writeAttributeIfNotEmpty(w, "offsetVariable", varList.getVar(settings.getOffsetField()).getName());
		}
	}

	private void writeMiningSchema(XMLStreamWriter w) throws XMLStreamException {
		w.writeStartElement("MiningSchema");
		PMMLHelper.writeMiningFieldElement(w, varList.getVar(settings.getDependent()).getName(), true);
		// Active fields are the factors, then the covariates, then the offset and trials fields,
		// each written as a non-target MiningField.
		List<Integer> active = new ArrayList<Integer>(factors);
		active.addAll(covariates);
		if (settings.getOffsetField() >= 0) {
			active.add(settings.getOffsetField());
		}
		if (settings.getTrialsField() >= 0) {
			active.add(settings.getTrialsField());
		}
		for (int index : active) {
			PMMLHelper.writeMiningFieldElement(w, varList.getVar(index).getName(), false);
		}
		w.writeEndElement();
	}

	private void writeParamMatrix(XMLStreamWriter w) throws XMLStreamException {
		// Estimate layout: ordinal is [nCats-1 thresholds, p parameters], nominal is p parameters
		// for category 0, then p for category 1, and so on, and every other distribution is the p
		// parameters alone.
		double[] est = outStats.getEstimates();
		DesignMatrix dm = outStats.getDesignMatrix();
		int p = dm.getNFixedParameters();
		Variable target = varList.getVar(settings.getDependent());
		w.writeStartElement("ParamMatrix");
		if (dist == DistributionType.ORDINAL) {
			int nCats = dm.getDepVarsCategories()[0];
			for (int c = 0; c < nCats - 1; c++) {
				// Each threshold is an intercept cell for category c with df 1. With 4 categories,
				// est[0..2] go to the first three categories and the last category gets no
				// threshold.
				RegPMMLExporter.exportPCell(w, categoryValue(target, c), paramAttributes.get(0).getName(), est[c], 1);
			}
			for (int i = 0; i < p; i++) {
				// Parameters follow the thresholds, so with 4 categories parameter i reads
				// est[3+i] and takes its name from attribute i+1, after the added intercept.
				int k = nCats - 1 + i;
				// A redundant estimate is written with df 0 and any other with df 1.
				RegPMMLExporter.exportPCell(w, null, paramAttributes.get(i + 1).getName(), est[k], outStats.isRedundant(k) ? 0 : 1);
			}
		} else if (dist == DistributionType.NOMINAL) {
			int nCats = dm.getDepVarsCategories()[0];
			for (int c = 0; c < nCats - 1; c++) {
				for (int i = 0; i < p; i++) {
					// Block layout: with p=3, parameter 2 of category 1 is est[1*3+2]=est[5]. The
					// last category, the reference, gets no cells.
					int k = c * p + i;
					RegPMMLExporter.exportPCell(w, categoryValue(target, c), paramAttributes.get(i).getName(), est[k],
							outStats.isRedundant(k) ? 0 : 1);
				}
			}
		} else {
			String category = dist == DistributionType.BINOMIAL && settings.getDependentType() == DependentType.SINGLE ? "1" : null;
			for (int i = 0; i < p; i++) {
				RegPMMLExporter.exportPCell(w, category, paramAttributes.get(i).getName(), est[i], outStats.isRedundant(i) ? 0 : 1);
			}
		}
		w.writeEndElement();
	}

	private static String categoryValue(Variable target, int code) {
		DataVal val = target.getEncoder().decode(code);
		Object raw = val == null ? null : val.getUnderlyingValue();
		// A whole-number double is printed without its decimal part, e.g. 2.0 becomes "2". A null
		// decode gives the text "null".
		if (raw instanceof Double && ((Double) raw) == Math.rint((Double) raw)) {
			return String.valueOf(((Double) raw).longValue());
		}
		return String.valueOf(raw);
	}

	/**
	 * @return the PMML name of a distribution
	 */
	public static String distributionName(DistributionType dist) {
		// Any distribution without a case here, NORMAL among them, maps to "normal".
		switch (dist) {
		case BINOMIAL:
			return "binomial";
		case GAMMA:
			return "gamma";
		case INVERSE_GAUSS:
			return "igauss";
		case NEG_BINOMIAL:
			return "negbin";
		case POISSON:
			return "poisson";
		case TWEEDIE:
			return "tweedie";
		default:
			return "normal";
		}
	}

	/**
	 * @return the PMML name of a link function (a cumulative link by the name of its function)
	 */
	public static String linkName(LinkFunctionType link) {
		// Cumulative variants map to the name of their base link, which ordinal models write as
		// cumulativeLink. Links without a case, such as IDENTITY, give "identity".
		switch (link) {
		case LOG:
			return "log";
		case LOGIT:
		case CUMUL_LOGIT:
		case GEN_LOGIT:
			return "logit";
		case PROBIT:
		case CUMUL_PROBIT:
			return "probit";
		case COMPL_LOG_LOG:
		case CUMUL_COMPL_LOG_LOG:
			return "cloglog";
		case NEG_LOG_LOG:
		case CUMUL_NEG_LOG_LOG:
			return "loglog";
		case CUMUL_CAUCHIT:
			return "cauchit";
		case LOG_COMPL:
			return "logc";
		case POWER:
			return "power";
		case ODDS_POWER:
			return "oddspower";
		case NEG_BINOMIAL:
			return "negbin";
		default:
			return "identity";
		}
	}
}
