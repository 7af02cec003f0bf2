/*
 * Drives a linear SVM build one job at a time for the director and keeps what each job yields in
 * one shared stats object. Calls must follow the job order: the first pass gives the starting
 * values and used-column flags the estimation plan needs, the estimation gives the coefficients
 * both evaluation plans carry, and the first evaluation gives the residual scale sent to the
 * second. isFinished decides from the first evaluation whether the second runs. export then writes
 * PMML, with each class's decision function taken relative to a reference class, and StatXML with
 * counts, fit and the raw estimates.
 */
package com.qualara.ac.svm.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acregres.RegPMMLExporter;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.svm.admmhelper.ADMMHelper;
import com.qualara.ac.svm.base.MapReduceJob;
import com.qualara.ac.svm.model.SVMDesignMatrix;
import com.qualara.ac.svm.model.SVMOutputStats;
import com.qualara.ac.svm.postestimation.PostEstimationSharedData;
import com.qualara.ac.svm.postestimation.SVMPostEstimationFirstResult;
import com.qualara.ac.svm.postestimation.SVMPostEstimationSecondResult;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.math.statistics.CCBitSet;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Runs the jobs of a linear SVM build for the director: the plan of each job, what each job's
 * results give, and the model's PMML (a general regression model, algorithm "linearSVM", holding
 * the decision functions: for classes a multinomial logistic one, so the largest decision wins)
 * and StatXML.
 */
public class SVMController {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final ContainerService containerService;
	private final List<ReadableContainer> outputContainers;
	private final ApplicationInfo appInfo;
	private final DataModel dataModel;
	private final SVMSettings settings;
	private final VarList varList;
	private final MutableParameters parameters;
	private final SVMDesignMatrix designMatrix;
	/**
	 * Number of coefficient blocks of p columns each: the class count with more than two classes,
	 * else 1, as two classes share one decision function and a continuous target has one. With 3
	 * classes and p = 5 the estimates hold 15 values, class c in positions 5c to 5c+4.
	 */
	private final int nTarget;
	/**
	 * Filled across calls to consumeReducerResults and read by later plans and by both exports.
	 */
	private final SVMOutputStats stats = new SVMOutputStats();
	/**
	 * Set from the first pass's results; the estimation plan reads them, so that job must be
	 * consumed first.
	 */
	private double[] initParams;
	private CCBitSet initRedun;
	private boolean exported = false;

	public SVMController(ContainerService containerService, List<ReadableContainer> outputContainers,
			ApplicationInfo appInfo, DataModel dataModel, SVMSettings settings, VarList varList,
			MutableParameters parameters) {
		this.containerService = containerService;
		this.outputContainers = outputContainers;
		this.appInfo = appInfo;
		this.dataModel = dataModel;
		this.settings = settings;
		this.varList = varList;
		this.parameters = parameters;
		this.designMatrix = SVMMapReduceFactory.designMatrix(settings);
		this.nTarget = settings.isMultiClass() ? settings.getNumTargetCats() : 1;
	}

	public ExecutionPlan getExecutionPlan(MapReduceJob jobType) {
		// Stored before any plan is built from the parameters, so each plan carries the name of
		// the job it runs.
		parameters.setParameter(Parameter.makeStringParam("jobType", jobType.name()));
		switch (jobType) {
		case ESTIMATION:
			return ADMMHelper.getEstimatePlan(parameters, containerService, null, settings, initParams, initRedun);
		case POST_ESTIMATION_FIRST:
			// The first evaluation is sent a scale of 0; the second is sent the scale the first
			// computed, so the first evaluation's results must be consumed before this plan is
			// asked for.
			return new SVMPlan(parameters, new PostEstimationSharedData(stats.getParamEstimates(), 0.0));
		case POST_ESTIMATION_SECOND:
			return new SVMPlan(parameters, new PostEstimationSharedData(stats.getParamEstimates(),
					stats.getEvaluation().getSigma()));
		default:
			// The first pass needs no estimates, so no shared data is sent.
			return new SVMPlan(parameters, null);
		}
	}

	/**
	 * Takes what a job's results give: the counts and the starting values (all 0, the columns no
	 * case uses fixed), the estimates, or the evaluation.
	 */
	public void consumeReducerResults(MapReduceJob jobType, DirectorExecutionResults results) {
		// ADMM's helper stores the estimates in stats; if none of the results yields them, the
		// build stops.
		if (jobType == MapReduceJob.ESTIMATION) {
			for (DirectorExecutionResults.Result result : results) {
				ADMMHelper.extractResultFromADMMReducer(result, stats);
			}
			if (stats.getParamEstimates() == null) {
				throw new ACException(ACMessages.JSON_NOT_EXISTING);
			}
			return;
		}
		SVMMRResult result = null;
		Iterator<DirectorExecutionResults.Result> it = results.iterator();
		// Only the first record of the first data result that has one is read; other results and
		// records are skipped, so the job's whole result is expected there.
		while (it.hasNext() && result == null) {
			DirectorExecutionResults.Result r = it.next();
			if (r.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
				RecordIterator records = r.asRecordChannel().getRecordIterator();
				if (records.hasNext()) {
					result = ACSerializationUtils.readObject(SVMResultContainer.class, records.next()).getResult();
				}
			}
		}
		if (result == null) {
			throw new ACException(ACMessages.RECORD_NO_RECORD);
		}
		// Derived values are finished before the result is stored or read.
		result.computeAfterMR();
		// The cast follows the job type, so each job must return its own result class.
		switch (jobType) {
		case POST_ESTIMATION_FIRST:
			stats.setEvaluation((SVMPostEstimationFirstResult) result);
			break;
		case POST_ESTIMATION_SECOND:
			stats.setSigma(((SVMPostEstimationSecondResult) result).getSigma());
			break;
		default:
			SVMInitialResult initial = (SVMInitialResult) result;
			// No usable case, so the build stops before any estimation.
			if (initial.getValidCount() == 0) {
				throw new ACException(ACMessages.RECORD_NO_RECORD);
			}
			stats.setInitial(initial);
			int p = designMatrix.getNParams();
			// Starting values are all 0; every class block gets the same flags, set where some
			// case gave the column positive weight. With p = 4, 3 classes and column weights 10,
			// 0, 5, 3, bits 0, 2, 3, 4, 6, 7, 8, 10 and 11 are set and 1, 5 and 9 stay clear.
			initParams = new double[p * nTarget];
			initRedun = new CCBitSet(p * nTarget);
			for (int c = 0; c < nTarget; c++) {
				for (int i = 0; i < p; i++) {
					initRedun.set(c * p + i, initial.getColumnWeights()[i] > 0);
				}
			}
			break;
		}
	}

	/**
	 * @return true when the first evaluation leaves no residual scale to refine
	 */
	public boolean isFinished() {
		SVMPostEstimationFirstResult eval = stats.getEvaluation();
		// True before any evaluation and when the first evaluation's scale is 0, negative or NaN;
		// only a positive scale asks for the second pass.
		return eval == null || !(eval.getSigma() > 0);
	}

	/**
	 * Writes the PMML and StatXML containers once.
	 */
	public void export() throws IOException {
		// The flag is set only after both containers are added, so a call that throws leaves it
		// false and a later call writes again.
		if (exported) {
			return;
		}
		// The callback cannot throw the checked stream exception, so it is wrapped in an
		// ACException with the matching export message.
		outputContainers.add(XMLHelper.writePMML2Container(containerService, new XMLExporter() {
			public void export(XMLStreamWriter xmlWriter) {
				try {
					writePMML(xmlWriter);
				} catch (XMLStreamException e) {
					throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
				}
			}
		}));
		outputContainers.add(XMLHelper.writeStatXML2Container(containerService, new XMLExporter() {
			public void export(XMLStreamWriter xmlWriter) {
				try {
					writeStatXML(xmlWriter);
				} catch (XMLStreamException e) {
					throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
				}
			}
		}));
		exported = true;
	}

	private void writePMML(XMLStreamWriter w) throws XMLStreamException {
		Variable target = varList.getVar(settings.getRegSettings().getDependent());
		w.writeStartDocument();
		w.writeStartElement("PMML");
		PMMLHelper.writePMMLElementAttributre(w);
		PMMLHelper.writeHeaderElement(w, appInfo, "linear support vector machine");
		PMMLHelper.writeDataDictionaryElement(w, varList);
		w.writeStartElement("GeneralRegressionModel");
		RegPMMLExporter.addGeneralRegressionModelAttributes(w, target,
				settings.isContTarget() ? "generalLinear" : "multinomialLogistic", "linearSVM", "linearSVM");
		// Classes: the reference is the class coded 0 of two, else the last; the other classes
		// hold their decision function less the reference's, so the largest decision wins.
		int reference = settings.isContTarget() ? -1 : nTarget == 1 ? 0 : nTarget - 1;
		// Must be written before the first child element, since a stream writer can add attributes
		// only to the still open start tag.
		if (reference >= 0) {
			w.writeAttribute("targetReferenceCategory", target.getEncoder().decode(reference).toString());
		}
		w.writeStartElement("MiningSchema");
		PMMLHelper.writeMiningFieldElement(w, target.getName(), true);
		for (int index : predictors()) {
			PMMLHelper.writeMiningFieldElement(w, varList.getVar(index).getName(), false);
		}
		w.writeEndElement();
		// Parameter P<i> stands for column i of the design matrix in every decision function, so
		// parameters() must keep the matrix's column order.
		List<String[]> params = parameters();
		w.writeStartElement("ParameterList");
		for (int i = 0; i < params.size(); i++) {
			RegPMMLExporter.exportParameter(w, "P" + i, params.get(i)[0]);
		}
		w.writeEndElement();
		RegPMMLExporter.exportFactorList(w, varList, settings.getRegSettings().getFactors());
		RegPMMLExporter.exportCovariateList(w, varList, settings.getRegSettings().getCovariates());
		w.writeStartElement("PPMatrix");
		for (int i = 0; i < params.size(); i++) {
			// The intercept has no predictor and so gets no PPCell.
			if (params.get(i)[1] != null) {
				RegPMMLExporter.exportPPCellElement(w, params.get(i)[2], params.get(i)[1], "P" + i);
			}
		}
		w.writeEndElement();
		w.writeStartElement("ParamMatrix");
		// A continuous target writes its one vector as is. Otherwise each non-reference class gets
		// its decision less the reference's: decisions 1.2, -0.3 and 0.5 with reference 2 become
		// 0.7, -0.8 and 0, and class 0 still wins. With two classes the reference has zeros, so
		// class 1 gets the estimates unchanged.
		if (reference < 0) {
			writeCells(w, decision(0), null, null);
		} else {
			int nCats = nTarget == 1 ? 2 : nTarget;
			for (int c = 0; c < nCats; c++) {
				if (c != reference) {
					writeCells(w, decision(c), decision(reference), target.getEncoder().decode(c).toString());
				}
			}
		}
		w.writeEndElement();
		writeModelExplanation(w, target);
		w.writeEndElement();
		w.writeEndElement();
		w.writeEndDocument();
	}

	/**
	 * Factors first, then covariates, the design matrix's predictor order.
	 */
	private List<Integer> predictors() {
		List<Integer> indexes = new java.util.ArrayList<Integer>(settings.getRegSettings().getFactors());
		indexes.addAll(settings.getRegSettings().getCovariates());
		return indexes;
	}

	/**
	 * One entry per column of the design matrix: its label, and the predictor and value of its
	 * PPCell (none for the intercept).
	 */
	private List<String[]> parameters() {
		List<String[]> params = new ArrayList<String[]>();
		if (settings.getRegSettings().isIntercept()) {
			params.add(new String[] { "Intercept", null, null });
		}
		// Order mirrors the design matrix: intercept, each factor's categories in coded order,
		// then covariates. A factor color with categories red and blue gives labels [color=red]
		// and [color=blue], each with color as predictor and the category as value.
		List<Integer> factors = settings.getRegSettings().getFactors();
		for (int i = 0; i < factors.size(); i++) {
			Variable var = varList.getVar(factors.get(i));
			for (int k = 0; k < settings.getRegSettings().getFactorSizes().get(i); k++) {
				String value = var.getEncoder().decode(k).toString();
				params.add(new String[] { "[" + var.getName() + "=" + value + "]", var.getName(), value });
			}
		}
		for (int index : settings.getRegSettings().getCovariates()) {
			String name = varList.getVar(index).getName();
			params.add(new String[] { name, name, "1" });
		}
		return params;
	}

	/**
	 * The coefficients of the decision function of a class (of the target when continuous); with
	 * two classes the class coded 1 has the estimated one, the other none (all 0).
	 */
	private double[] decision(int c) {
		int p = designMatrix.getNParams();
		// Two classes: only the class coded 1 has coefficients, and the estimates array itself is
		// returned rather than a copy; class 0 gets p zeros.
		if (nTarget == 1 && !settings.isContTarget()) {
			return c == 1 ? stats.getParamEstimates() : new double[p];
		}
		// Otherwise block c's slice: with p = 4, class 2 takes positions 8 to 11; a continuous
		// target takes block 0.
		return Arrays.copyOfRange(stats.getParamEstimates(), c * p, c * p + p);
	}

	private void writeCells(XMLStreamWriter w, double[] beta, double[] less, String category)
			throws XMLStreamException {
		for (int i = 0; i < beta.length; i++) {
			// With a vector to subtract, cell i holds beta[i] - less[i], labeled with the category
			// and P<i>.
			RegPMMLExporter.exportPCell(w, category, "P" + i, less == null ? beta[i] : beta[i] - less[i], 1);
		}
	}

	/**
	 * The fit on the training data: the accuracy (extension totalAccuracy), or the mean squared
	 * error and R square.
	 */
	private void writeModelExplanation(XMLStreamWriter w, Variable target) throws XMLStreamException {
		SVMPostEstimationFirstResult eval = stats.getEvaluation();
		w.writeStartElement("ModelExplanation");
		w.writeStartElement("PredictiveModelQuality");
		w.writeAttribute("targetField", target.getName());
		if (eval.isContinuous()) {
			// The evaluation holds the root mean squared error, so it is squared here.
			XMLHelper.writeAttributeIfNotMissing(w, "meanSquaredError", eval.getRMSE() * eval.getRMSE());
			XMLHelper.writeAttributeIfNotMissing(w, "r-squared", eval.getRSquare());
		} else {
			PMMLHelper.writeExtensionElement(w, null, "totalAccuracy", XMLHelper.double2String(eval.getAccuracy()));
			writeConfusionMatrix(w, target.getEncoder(), eval);
		}
		w.writeEndElement();
		w.writeEndElement();
	}

	/**
	 * The counts of the training cases by observed (rows) and predicted class (columns), the
	 * classes in their coded order, each label URL-encoded as the output library reads it.
	 */
	private static void writeConfusionMatrix(XMLStreamWriter w, Encoder enc, SVMPostEstimationFirstResult eval)
			throws XMLStreamException {
		int n = eval.getNCategories();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Labels are URL-encoded so a space inside one, which URLEncoder writes as a plus
			// sign, cannot split the space-separated array: high risk becomes high+risk.
			labels.append(URLEncoder.encode(enc.decode(i).toString(), StandardCharsets.UTF_8)).append(' ');
		}
		w.writeStartElement("ConfusionMatrix");
		w.writeStartElement("ClassLabels");
		XMLHelper.writeArrayElement(w, "string", n, labels.toString());
		w.writeEndElement();
		w.writeStartElement("Matrix");
		for (int i = 0; i < n; i++) {
			// A fresh row per observed class; entry j counts those predicted as class j.
			double[] row = new double[n];
			for (int j = 0; j < n; j++) {
				row[j] = eval.getTableCell(i, j);
			}
			XMLHelper.writeArrayElement(w, row);
		}
		w.writeEndElement();
		w.writeEndElement();
	}

	private void writeStatXML(XMLStreamWriter w) throws XMLStreamException {
		w.writeStartDocument();
		w.writeStartElement("StatXML");
		StatXMLHelper.writeStatXMLElementAttributes(w);
		StatXMLHelper.writeBuildSettingsElement(w, parameters);
		StatXMLHelper.writeDataModelElement(w, dataModel);
		SVMInitialResult initial = stats.getInitial();
		w.writeStartElement("PMMLModel");
		w.writeAttribute("modelID", "0");
		w.writeAttribute("modelType", "GeneralRegressionModel");
		w.writeStartElement("PredictiveSummary");
		w.writeAttribute("algorithmName", "linearSVM");
		// whole numbers, as the weights are rounded
		w.writeStartElement("Counts");
		// Math.round takes the nearest whole number, halves rounding up: 41.5 becomes 42 and 41.4
		// becomes 41.
		w.writeAttribute("totalCount", Long.toString(Math.round(initial.getValidCount())));
		w.writeAttribute("droppedCount", Long.toString(Math.round(initial.getDroppedCount())));
		w.writeAttribute("totalFreq", Long.toString(Math.round(initial.getWeightedCount())));
		w.writeAttribute("droppedFreq", Long.toString(Math.round(initial.getDroppedFreq())));
		// Predictors, not design columns: two factors and one covariate give 3.
		w.writeAttribute("predictors", Integer.toString(designMatrix.getNPredictors()));
		w.writeEndElement();
		w.writeEndElement();
		w.writeEndElement();
		w.writeStartElement("ModelSummary");
		w.writeAttribute("algorithm", "LinearSVM");
		StatXMLHelper.writeStatisticElement(w, "validCount", stats.getInitial().getValidCount());
		StatXMLHelper.writeStatisticElement(w, "weightedCount", stats.getInitial().getWeightedCount());
		SVMPostEstimationFirstResult eval = stats.getEvaluation();
		if (eval.isContinuous()) {
			StatXMLHelper.writeStatisticElement(w, "RMSE", eval.getRMSE());
			StatXMLHelper.writeStatisticElement(w, "RSquare", eval.getRSquare());
			// NaN unless the second evaluation ran, as stats starts with a NaN scale.
			StatXMLHelper.writeStatisticElement(w, "sigma", stats.getSigma());
		} else {
			StatXMLHelper.writeStatisticElement(w, "accuracy", eval.getAccuracy());
			Encoder enc = varList.getVar(settings.getRegSettings().getDependent()).getEncoder();
			for (int i = 0; i < eval.getNCategories(); i++) {
				for (int j = 0; j < eval.getNCategories(); j++) {
					StatXMLHelper.writeStatisticElement(w, "observed " + enc.decode(i) + " predicted " + enc.decode(j),
							eval.getTableCell(i, j));
				}
			}
		}
		w.writeEndElement();
		w.writeStartElement("ParameterEstimates");
		double[] beta = stats.getParamEstimates();
		// One statistic per estimate across all class blocks: with 3 classes and p = 4, beta8 is
		// class 2's first column.
		for (int i = 0; i < beta.length; i++) {
			StatXMLHelper.writeStatisticElement(w, "beta" + i, beta[i]);
		}
		w.writeEndElement();
		w.writeEndElement();
		w.writeEndDocument();
	}
}
