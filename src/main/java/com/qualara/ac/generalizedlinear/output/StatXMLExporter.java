/*
 * Writes the StatXML report of a fitted generalized linear model from the settings, data model and
 * OutputStats given at construction. export emits a fixed sequence: the document attributes, a
 * copy of the data model carrying this fit's record counts, the build settings, and one PMMLModel.
 * That PMMLModel holds the predictive summary, the diagnostics, the parameter estimates and, when
 * there is one, the model selection history. Parameter estimates use the same estimate layout as
 * the PMML export: thresholds first for ordinal targets, and one block of parameters per category
 * for nominal ones. XML stream errors are rethrown as ACException.
 */
package com.qualara.ac.generalizedlinear.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.generalizedlinear.model.OutputStats;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.RecordCounts;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the StatXML of a fitted generalized linear model: the data model with the counts of
 * the records used and dropped, the build settings, and for the model its predictive summary,
 * its diagnostics (log-likelihood, deviance, Pearson chi-square, information criteria), its
 * parameter estimates with their standard errors and Wald tests, and the history of model
 * selection.
 */
public class StatXMLExporter implements XMLExporter {

	private final Parameters parameters;
	private final DataModel dataModel;
	private final VarList varList;
	private final GLESettings settings;
	private final OutputStats outStats;

	public StatXMLExporter(Parameters parameters, DataModel dataModel, VarList varList, GLESettings settings,
			OutputStats outStats) {
		this.parameters = parameters;
		this.dataModel = dataModel;
		this.varList = varList;
		this.settings = settings;
		this.outStats = outStats;
	}

	@Override
	public void export(XMLStreamWriter w) {
		try {
			w.writeStartDocument();
			w.writeStartElement("StatXML");
			StatXMLHelper.writeStatXMLElementAttributes(w);
			StatXMLHelper.writeDataModelElement(w, withCounts(dataModel));
			StatXMLHelper.writeBuildSettingsElement(w, parameters);
			w.writeStartElement("PMMLModel");
			// The report holds a single model with the fixed ID 0, written with the same model
			// type as the PMML export.
			XMLHelper.writeAttributeIfNotEmpty(w, "modelID", "0");
			XMLHelper.writeAttributeIfNotEmpty(w, "modelType", "GeneralRegressionModel");
			writePredictiveSummary(w);
			writeModelDiagnostics(w);
			writeParameterEstimates(w);
			// No history element is written when OutputStats has no history.
			if (outStats.getHistory() != null) {
				outStats.getHistory().export(w, varList);
			}
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		}
	}

	/**
	 * Returns a new DataModel that has the given model's fields but the record counts of this fit.
	 * Dropped counts are totals minus valid ones, e.g. 1000 records with 950 valid give 50
	 * dropped, and likewise for the weighted frequencies.
	 */
	private DataModel withCounts(final DataModel model) {
		final double used = outStats.getValidFreq();
		final double dropped = outStats.getTotalFreq() - used;
		final long usedRecords = outStats.getValidRecords();
		final long droppedRecords = outStats.getTotalRecords() - usedRecords;
		return new DataModel() {
			{
				fields = model.getFields();
				recordCounts = new RecordCounts() {
					{
						unweightedCounts = (double) usedRecords;
						droppedCount = (double) droppedRecords;
						weightedCount = used;
						weightedDroppedCount = dropped;
						// The bad-weight count is always reported as 0.
						badWeightCount = 0.0;
					}
				};
			}
		};
	}

	private void writePredictiveSummary(XMLStreamWriter w) throws XMLStreamException {
		w.writeStartElement("PredictiveSummary");
		XMLHelper.writeAttributeIfNotEmpty(w, "algorithmName", "GLE");
		w.writeStartElement("Counts");
		// totalCount is the number of records used, not all records read. droppedCount and
		// droppedFreq are the differences from the totals.
		XMLHelper.writeAttributeIfNotEmpty(w, "totalCount", Long.toString(outStats.getValidRecords()));
		XMLHelper.writeAttributeIfNotEmpty(w, "droppedCount", Long.toString(outStats.getTotalRecords() - outStats.getValidRecords()));
		XMLHelper.writeAttributeIfNotEmpty(w, "totalFreq", XMLHelper.double2String(outStats.getValidFreq()));
		XMLHelper.writeAttributeIfNotEmpty(w, "droppedFreq", XMLHelper.double2String(outStats.getTotalFreq() - outStats.getValidFreq()));
		// Counts the configured factors plus covariates, not the effects or the parameters.
		XMLHelper.writeAttributeIfNotEmpty(w, "predictors", Integer.toString(settings.getFactors().size() + settings.getCovariates().size()));
		w.writeEndElement();
		w.writeEndElement();
	}

	private void writeModelDiagnostics(XMLStreamWriter w) throws XMLStreamException {
		w.writeStartElement("ModelDiagnostics");
		// Deviance and Pearson chi-square are written raw, divided by df and divided by the
		// deviance scale. Deviance 120 with df 60 and scale 2 gives 2.0 per df and a scaled
		// deviance of 60. A df of 0 gives infinity or NaN from the double division.
		double df = outStats.getDF();
		double scale = outStats.getDevianceScale();
		StatXMLHelper.writeStatisticElement(w, "LogLikelihood", outStats.getLogLik());
		StatXMLHelper.writeStatisticElement(w, "deviance", outStats.getDeviance());
		StatXMLHelper.writeStatisticElement(w, "freedom", df);
		StatXMLHelper.writeStatisticElement(w, "devianceDivByFreedom", outStats.getDeviance() / df);
		StatXMLHelper.writeStatisticElement(w, "scaledDeviance", outStats.getDeviance() / scale);
		StatXMLHelper.writeStatisticElement(w, "pearsonChiSquare", outStats.getPearsonChiSquare());
		StatXMLHelper.writeStatisticElement(w, "pearsonDivByFreedom", outStats.getPearsonChiSquare() / df);
		StatXMLHelper.writeStatisticElement(w, "scaledPearsonChiSquare", outStats.getPearsonChiSquare() / scale);
		StatXMLHelper.writeStatisticElement(w, "AIC", outStats.getAIC());
		StatXMLHelper.writeStatisticElement(w, "AICC", outStats.getAICC());
		StatXMLHelper.writeStatisticElement(w, "BIC", outStats.getBIC());
		StatXMLHelper.writeStatisticElement(w, "CAIC", outStats.getCAIC());
		StatXMLHelper.writeStatisticElement(w, "ASEForModelSelection", outStats.getASE());
		DistributionType dist = settings.getDistributionType();
		// Classification accuracy is written only for binomial, nominal and ordinal targets.
		if (dist == DistributionType.BINOMIAL || dist == DistributionType.NOMINAL || dist == DistributionType.ORDINAL) {
			StatXMLHelper.writeStatisticElement(w, "classificationAccuracy", outStats.getClassificationAccuracy());
		}
		// The same OutputStats scale is labelled "ancillary" for negative binomial and "scale" for
		// every other distribution.
		StatXMLHelper.writeStatisticElement(w, dist == DistributionType.NEG_BINOMIAL ? "ancillary" : "scale", outStats.getScale());
		StatXMLHelper.writeStatisticElement(w, "iterations", outStats.getNIterations());
		StatXMLHelper.writeStatisticElement(w, "convergence", outStats.getStopReason().name());
		w.writeEndElement();
	}

	/**
	 * @return the value of a category of the target
	 */
	private String categoryText(int code) {
		// Unlike PMMLExporter.categoryValue, a whole-number double keeps its decimal form, so 2.0
		// stays "2.0".
		Object value = varList.getVar(settings.getDependent()).getEncoder().decode(code).getUnderlyingValue();
		return String.valueOf(value);
	}

	/**
	 * One Parameter element per estimate: its name and label, the estimate, its standard error,
	 * Wald chi-square and significance, or redundant="true" (thresholds are named after the
	 * category they end, nominal parameters carry their category).
	 */
	private void writeParameterEstimates(XMLStreamWriter w) throws XMLStreamException {
		List<RegrParameter> params = outStats.getDesignMatrix().getFixedParameters();
		List<RegParamAttributes> attrs = new ArrayList<RegParamAttributes>();
		for (int i = 0; i < params.size(); i++) {
			attrs.add(new RegParamAttributes(i, params.get(i), varList));
		}
		double[] est = outStats.getEstimates();
		int p = params.size();
		// The number of target categories; for an ordinal target the first nCats-1 estimates are
		// thresholds.
		int nCats = outStats.getDesignMatrix().getDepVarsCategories()[0];
		DistributionType dist = settings.getDistributionType();
		w.writeStartElement("ParameterEstimates");
		for (int k = 0; k < est.length; k++) {
			w.writeStartElement("Parameter");
			// With 4 categories, k=0..2 become Threshold0 to Threshold2, each labelled with the
			// category of the same code.
			if (dist == DistributionType.ORDINAL && k < nCats - 1) {
				XMLHelper.writeAttributeIfNotEmpty(w, "name", "Threshold" + k);
				XMLHelper.writeAttributeIfNotEmpty(w, "label", "Threshold [" + varList.getVar(settings.getDependent()).getName()
						+ "=" + categoryText(k) + "]");
			} else {
				// Maps an estimate index to its parameter. Ordinal skips the thresholds, so k=5
				// with 4 categories is parameter 2. Other distributions wrap by p, and nominal
				// takes the category as k / p, so with p=3, k=5 is parameter 2 of category 1.
				int i = dist == DistributionType.ORDINAL ? k - (nCats - 1) : k % p;
				XMLHelper.writeAttributeIfNotEmpty(w, "name", attrs.get(i).getName());
				XMLHelper.writeAttributeIfNotEmpty(w, "label", attrs.get(i).getLabel());
				if (dist == DistributionType.NOMINAL) {
					XMLHelper.writeAttributeIfNotEmpty(w, "targetCategory", categoryText(k / p));
				}
			}
			XMLHelper.writeAttributeIfNotEmpty(w, "estimate", XMLHelper.double2String(est[k]));
			// A redundant estimate carries only the flag, without standard error, Wald statistic,
			// df or significance.
			if (outStats.isRedundant(k)) {
				XMLHelper.writeAttributeIfNotEmpty(w, "redundant", "true");
			} else {
				XMLHelper.writeAttributeIfNotEmpty(w, "stdError", XMLHelper.double2String(outStats.getStdError(k)));
				XMLHelper.writeAttributeIfNotEmpty(w, "waldChiSquare", XMLHelper.double2String(outStats.getWaldChiSquare(k)));
				// Each Wald test covers a single parameter, so df is always 1.
				XMLHelper.writeAttributeIfNotEmpty(w, "df", "1");
				XMLHelper.writeAttributeIfNotEmpty(w, "sig", XMLHelper.double2String(outStats.getWaldSignificance(k)));
			}
			w.writeEndElement();
		}
		w.writeEndElement();
	}
}
