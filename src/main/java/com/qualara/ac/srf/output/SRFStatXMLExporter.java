/*
 * Writes a StatXML document describing a trained random-trees model. The constructor first
 * replaces the variable encoders with ones built from the data statistics, caches the decoded
 * target categories and loads the model-evaluation results. export then writes the header, the
 * build settings, the data model and a PMMLModel element holding a predictive summary and the
 * model diagnostics. The diagnostics are taken from the last evaluation result, except cumulative
 * measures, which use every result in order. Each section checks its own inputs; when something is
 * missing it logs at debug level and writes nothing. export strips some parameters while it writes
 * the build settings and puts them back afterwards.
 */
package com.qualara.ac.srf.output;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acxml.StatXMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.base.SRFMessageService;
import com.qualara.ac.srf.encoding.SRFEncoding;
import com.qualara.ac.srf.modelevaluation.EvaluationStatistic;
import com.qualara.ac.srf.modelevaluation.InterestingDecisionRule;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.settings.ReportInterestingRulesBy;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * StatXML exporter for SRF analytic component
 *
 */
public class SRFStatXMLExporter implements XMLExporter {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Written out unchanged as the data model element during export; setDataModel can replace it
	 * before export runs.
	 */
	private DataModel dataModel = null;

	/**
	 * Source of the trees, the data statistics, the mode sizes, the record counts and the
	 * evaluation results read throughout the export.
	 */
	private OutputStat outputStat;

	/**
	 * Changed during export: filtered entries are removed and restored, and a default
	 * priorityProbability may be rebuilt in place.
	 */
	private MutableParameters parameters = null;

	/**
	 * Its encoders are replaced by reEncoderVariables; it also maps split variable indexes to
	 * names when decision rules are built.
	 */
	private VarList varList;

	private SRFSettings setting;

	private Variable target;
	
	/**
	 * Decoded target categories, where position i holds the value of category code i. It stays
	 * null for a non-categorical target, so only categorical-target paths read it.
	 */
	private DataVal[] categoriesOfTarget = null;
	
	/**
	 * The last entry is treated as the latest result by most sections, while cumulative measures
	 * use every entry in list order.
	 */
	List<MEResult> evaluationResults;
	
	/**
	 * Parameter names kept out of the build settings element; removeFilterParam and
	 * reSetFilterParam take them out and put them back.
	 */
	private List<String> filterParams = new ArrayList<String>();

	private static final Logger log = Logger.getLogger(SRFPMMLExporter.class);

	public SRFStatXMLExporter(VarList varList, SRFSettings setting,
			MutableParameters parameters, DataModel dataModel,
			OutputStat outputStat) {
		this.varList = varList;
		this.setting = setting;
		this.dataModel = dataModel;
		this.outputStat = outputStat;
		this.parameters = parameters;

		// Must run before the target encoder is read below, so that the categories are decoded
		// with the re-built encoder rather than the one first attached.
		reEncoderVariables();
		target = this.varList.getTarget();
		// For a continuous target the category cache stays null.
		if(target.isCategorical()) {
			int count = target.getEncoder().getNumOfCategories();
			categoriesOfTarget = new DataVal[count];
			for(int i=0; i<count; i++) {
				categoriesOfTarget[i] = target.getEncoder().decode(i);
			}
		}
		// Only these names are held back from the build settings, and only when they are present
		// in the parameters.
		filterParams.add("numberOfNodesToExpand");
		filterParams.add("memorySizeForUseMB");
		filterParams.add("memoryForInMemoryBuildMB");
		filterParams.add("sizeOfDataForInMemoryBuilding");
		filterParams.add("jobType");
		filterParams.add("optimalPartitionThreshold");
		filterParams.add("optimalPartitionMaxIteration");

		// Read once here; every diagnostics section works from this same list.
		evaluationResults = this.outputStat.getSrfInfo().getMEResult();
	}

	/**
	 * re-encoder the input and target variables with the encoders built from
	 * the data statistics.
	 */
	private void reEncoderVariables() {
		// The statistics are parsed before SRFEncoding is built from them, because the encoders
		// depend on the parsed information.
		DataInformation di = new DataInformation(
				outputStat.getSrfInfo().getDEStatsInfo(), varList, setting);
		di.parse();
		SRFEncoding encoder = new SRFEncoding(di, varList, setting);
		Map<Integer, Encoder> encoders = encoder.getInputsEncoder();
		// An input gets a new encoder only if SRFEncoding produced one for its index; otherwise it
		// keeps its existing encoder, and only a debug note is logged.
		for (Integer index : setting.getInputFieldsIndexes()) {
			if (encoders.containsKey(index)) {
				this.varList.getVar(index).setEncoder(encoders.get(index));
			} else {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("miss the vairable encoder when SRFEncoding for "
							+ this.varList.getVar(index).getName());
				}
			}
		}
		// The target encoder is replaced only when one was built, so a missing entry leaves the
		// old encoder in place.
		if (encoders.get(setting.getTargetFieldIndex()) != null) {
			this.varList.getVar(setting.getTargetFieldIndex()).setEncoder(
					encoders.get(setting.getTargetFieldIndex()));
		}
	}

	/**
	 * build the StatXML header
	 *
	 * @param xmlWriter
	 */
	private void buildStatXMLHeader(XMLStreamWriter xmlWriter) {
		// These become attributes of the StatXML element export has just opened, so this must run
		// before any child element is written.
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "version", "1.0");
		XMLHelper
				.writeAttributeIfNotEmpty(xmlWriter, "xmlns",
						"http://www.ibm.com/software/analytics/spss/xml/extension");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		XMLHelper
				.writeAttributeIfNotEmpty(
						xmlWriter,
						"xsi:schemaLocation",
						"http://www.ibm.com/software/analytics/spss/xml/extension http://www.ibm.com/software/analytics/spss/xml/extension/StatXML_7.0.xsd");
	}

	/**build statistic for StaXML
	 * @param xmlWriter
	 */
	private void writeStatistics(XMLStreamWriter xmlWriter) {
		// getting the latest evaluation result
		MEResult tempME = evaluationResults.get(evaluationResults.size()-1);
		// Reached only when evaluationResults is non-empty, because writeModelDiagnostics checks
		// that before calling.
		if(tempME == null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Can't evaluation result, export statistic info failed");
			}
			return;
		}
		
		EvaluationStatistic evaStat = tempME.getEvaluationMeasure();
		if(evaStat == null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Can't evaluation statistic, export statistic info failed");
			}
			return;
		}
		
		// A continuous target gets RMSE and RSquare. A categorical target gets a single measure:
		// G-mean when imbalance handling is on, otherwise accuracy.
		if (target.isContinuous()) {
			StatXMLHelper.writeStatisticElement(xmlWriter, "RMSE",evaStat.getRMSE());
			StatXMLHelper.writeStatisticElement(xmlWriter, "RSquare",evaStat.getRsquare());
		} else {
			if (setting.isHandleImbalanceDataTag()) {
				StatXMLHelper.writeStatisticElement(xmlWriter, "Gmean",evaStat.getGmean());
			} else {
				StatXMLHelper.writeStatisticElement(xmlWriter, "modelAccuracy",evaStat.getAcc());
			}
		}
	}

	/**
	 * build the MultivariateData info for StatXML
	 *
	 * @param xmlWriter
	 * @throws XMLStreamException
	 */
	private void WriteModels(XMLStreamWriter xmlWriter)
			throws XMLStreamException {
		// predictor importance (Gini importance)
		writeLatestPredictorImportance(xmlWriter);

		// The random seeds section is written only in debug mode.
		if (setting.isDebug()) {
			// ramdom seeds for each tree ID
			writeRandomSeeds(xmlWriter);
		}

		// For a categorical target exactly one of this and the imbalance section below is written,
		// since they test opposite values of the same setting.
		if (target.isCategorical() && !setting.isHandleImbalanceDataTag()) {
			writeInterestingRuleSets(xmlWriter);
		}

		// Cumulative measures depend only on the stepwise setting and are written for either kind
		// of target.
		if (setting.isStepwise()) {
			writeCumulativeMeasures(xmlWriter);
		}
		
		if (setting.isHandleImbalanceDataTag() && target.isCategorical()) {
			writeImbalanceClassificationDiagnostics(xmlWriter);
		}
	}
	
	/**
	 * write out the random seed of each tree
	 * @param xmlWriter
	 */
	private void writeRandomSeeds(XMLStreamWriter xmlWriter) throws XMLStreamException {
		
		List<RFTree> trees = outputStat.getSrfModels();
		if(trees==null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Can't get the trees info, export random seeds for each tree failed");
			}
			return;
		}
		
		xmlWriter.writeStartElement("MultivariateData");
		xmlWriter.writeAttribute("description", "trees diagnostics");
		
		// The two arrays are parallel, with position i describing the tree at position i of the
		// model list. For example, trees with ids 3 and 7 give treeIDs 3,7 and their seeds in that
		// same order.
		Integer[] treeId = new Integer[trees.size()];
		Long[] seeds = new Long[trees.size()];
		for(int index = 0; index < trees.size(); index ++ ) {
			treeId[index] = trees.get(index).id();
			seeds[index] = trees.get(index).getSeed();
		}
		
		StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null,
				"treeIDs", treeId, 0);
		StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null,
				"randomSeeds", seeds, 3);
		
		xmlWriter.writeEndElement();
	}
	
	private void writeImbalanceClassificationDiagnostics(XMLStreamWriter xmlWriter) throws XMLStreamException{
		
		// Uses only the latest evaluation result.
		EvaluationStatistic es = evaluationResults.get(evaluationResults.size() - 1).getEvaluationMeasure();
		if(es == null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("can't get evaluation statistic, export imblance classification info failed");
			}
			return;
		}
		
		xmlWriter.writeStartElement("MultivariateData");
		xmlWriter.writeAttribute("description", "Imbalance Classification Diagnostics");
		
		double[] truePositiveRate = es.getTruePositiveRate();
		
		// The primitive rates are copied into a boxed array, matching the object arrays passed to
		// the helper elsewhere in this class.
		Double[] recallRate = new Double[truePositiveRate.length];
		for(int index = 0; index < truePositiveRate.length; index ++) {
			recallRate[index] = truePositiveRate[index];
		}
		
		// categoriesOfTarget is non-null here because WriteModels calls this method only for a
		// categorical target.
		String[] cats = new String[this.categoriesOfTarget.length];
		for(int i=0; i<this.categoriesOfTarget.length; i++) {
			cats[i] = categoriesOfTarget[i].toString();
		}
		
		StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null,
				"categoryValues", cats, 2);
		
		StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null,
				"truePositiveRate", recallRate, 1);
		
		xmlWriter.writeEndElement();
	}

	private void writeCumulativeMeasures(XMLStreamWriter xmlWriter) throws XMLStreamException {
		// A missing or empty mode-size list skips the whole section, so no MultivariateData
		// element is opened.
		List<Integer> modeSizes = outputStat.getSrfInfo().getModeSize();
		if(modeSizes == null || modeSizes.size() == 0) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("the mode size is empty, export cumulative measueres failed");
			}
			return;
		}
		else {
			
		xmlWriter.writeStartElement("MultivariateData");
		xmlWriter.writeAttribute("description", "cumulative strength measures");
		
		StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "modelSize", modeSizes.toArray(), 0);
		
		if (target.isContinuous()) {
			// One slot per evaluation result, kept in list order. A result without a statistic
			// gets -1.0 so positions stay aligned with the other coordinates; three results with
			// the middle one missing give RMSE r0, -1.0, r2.
			Double[] rmse = new Double[evaluationResults.size()];
			Double[] rsquare = new Double[evaluationResults.size()];
			EvaluationStatistic es;
			for(int index = 0; index < evaluationResults.size(); index ++ ) {
				es = evaluationResults.get(index).getEvaluationMeasure();
				if(es == null) {
					if(log.isEnabledFor(Level.DEBUG)) {
						log.debug("Can't get evaluation statistic, export cumulative measueres failed");
					}
					rmse[index] = -1.0;
					rsquare[index] = -1.0;
				} else {
					rmse[index] = es.getRMSE();
					rsquare[index] = es.getRsquare();
				}
			}
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic",null,"RMSE", rmse, 1);
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic",null,"RSquare", rsquare, 1);
		} else {
			// Accuracy is always written for a categorical target, whether or not imbalance
			// handling is on.
			Double[] acc = new Double[evaluationResults.size()];
			EvaluationStatistic es;
			for(int index = 0; index < evaluationResults.size(); index ++ ) {
				es = evaluationResults.get(index).getEvaluationMeasure();
				if(es == null) {
					if(log.isEnabledFor(Level.DEBUG)) {
						log.debug("can't get the evaluation statistic result, export accuracy failed");
					}
					acc[index] = -1.0;
				} else {
					acc[index] = es.getAcc();
				}
			}
			StatXMLHelper.writeCoordinatesElement(xmlWriter,
					"statistic",null,"Accuracy", acc, 1);

			// G-mean is added as an extra coordinate only when imbalance handling is on.
			if (setting.isHandleImbalanceDataTag()) {
				Double[] gMean = new Double[evaluationResults.size()];
				for(int index = 0; index < evaluationResults.size(); index ++ ) {
					es = evaluationResults.get(index).getEvaluationMeasure();
					if(es == null) {
						if(log.isEnabledFor(Level.DEBUG)) {
							log.debug("can't get the evaluation statistic result, export G-mean and F-measure failed");
						}
						gMean[index] = -1.0;
					} else {
						gMean[index] = es.getGmean();
					}
				}
				StatXMLHelper.writeCoordinatesElement(xmlWriter,
						"statistic",null,"Gmean", gMean, 1);
			}
		}
			// Closes the MultivariateData element opened above; it is reached only when mode sizes
			// exist.
			xmlWriter.writeEndElement();
		}
	}

	private void writeInterestingRuleSets(XMLStreamWriter xmlWriter)
			throws XMLStreamException {
		// get the trees
		if(outputStat.getSrfModels() == null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Can't get the models, export the interesting decision rule set failed");
			}
			return;
		}
		
		// Rules are reported only when the interesting-rule setting is on.
		if (!setting.isInterestingRule()) {
			return;
		}
		// The rules are computed from the latest evaluation result against the current trees.
		List<InterestingDecisionRule> decisionRulesSets = evaluationResults
			.get(evaluationResults.size()-1).getInterestingRules(setting, outputStat.getSrfModels());
		
		if(decisionRulesSets == null || decisionRulesSets.size() == 0) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("no desion rule is got");
			}
			return;
		}
			
		xmlWriter.writeStartElement("MultivariateData");
		xmlWriter.writeAttribute("description", "Interesting decision rules");
		
		List<InterestingDecisionRule> decisionRulesSet = decisionRulesSets; 
		int size = decisionRulesSet.size();
		// The list is sorted by the rules' natural ordering only for threshold-based reporting;
		// otherwise it keeps the order in which getInterestingRules returned it.
		if (ReportInterestingRulesBy.Threshold == setting.getReportInteresingRulesBy()) {
			Collections.sort(decisionRulesSet);
		}
		// Parallel arrays, one slot per rule, so that position i of every coordinate written below
		// describes the same rule.
		Integer[] treeIds = new Integer[size];
		Integer[] nodeIds = new Integer[size];
		Double[] interestingIndexes = new Double[size];
		Double[] modePredictionAccuracy = new Double[size];
		Double[] nodePredictionAccuracy = new Double[size];
		String[] decisionRules = new String[size];
		String[] categoryDistribution = new String[size];
		int nodeIndex;
		for(nodeIndex = 0; nodeIndex < size; nodeIndex++) {
			treeIds[nodeIndex] = decisionRulesSet.get(nodeIndex).getTreeID();
			nodeIds[nodeIndex] = decisionRulesSet.get(nodeIndex).getNodeID();
			interestingIndexes[nodeIndex] = decisionRulesSet.get(nodeIndex).getInterestingIndex();
			modePredictionAccuracy[nodeIndex] = decisionRulesSet.get(nodeIndex).getAccOfModel();
			nodePredictionAccuracy[nodeIndex] = decisionRulesSet.get(nodeIndex).getAccOfNode();
			RFTreeNode node = getInterestingNode(decisionRulesSet.get(nodeIndex).getTreeID(),
					decisionRulesSet.get(nodeIndex).getNodeID());
			// When a rule's node cannot be found, its rule text and distribution slots stay null
			// while its ids and accuracies are still written.
			if(node == null) {
				if(log.isEnabledFor(Level.DEBUG)) {
					log.debug("Can't find the node details for the node " + decisionRulesSet.get(nodeIndex).getNodeID()
							+ " in tree " + decisionRulesSet.get(nodeIndex).getTreeID());
				}
			} else {
				decisionRules[nodeIndex] = getDecisionRule(node);
				categoryDistribution[nodeIndex] = getCategoryDistribution(node);
			}
		}
			
			// categoriesOfTarget is non-null because WriteModels calls this method only for a
			// categorical target.
			String[] categories = new String[categoriesOfTarget.length];
			int index = 0;
			for(DataVal cat : categoriesOfTarget) {
				categories[index++] = cat.toString();
			}
			
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "treeIDs", treeIds, 0);
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "nodeIDs", nodeIds, 0);
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "modelPredictionAccuracy", modePredictionAccuracy, 1);
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "nodePredictionAccuracy", nodePredictionAccuracy, 1);
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "interestingnessIndex", interestingIndexes, 1);
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "decisionRuleSet", decisionRules, 2);		
			// The category order gives the meaning of each position in the distribution strings
			// written next.
			StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "categoryValueOrder", categories, 2);
		    StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "categoryDistributionInNodes", categoryDistribution, 2);	
		
		xmlWriter.writeEndElement();
	}
	
	private List<InterestingDecisionRule> filterCandidates(final List<InterestingDecisionRule> decisionRulesSet) {
		
		List<String> candidates = new ArrayList<String>();
		List<InterestingDecisionRule> ret = new ArrayList<InterestingDecisionRule>();
		
		for(InterestingDecisionRule rule : decisionRulesSet) {
			if(!candidates.contains(rule.getTreeID() + "_" + rule.getNodeID())) {
				ret.add(rule);
				candidates.add(rule.getTreeID() + "_" + rule.getNodeID());
			}
		}
		return ret;
	}
	
	private String getCategoryDistribution(final RFTreeNode node) {
		StringBuilder sb = new StringBuilder();
		// Counts are keyed by the category code as a double, so code i is looked up as (double) i.
		Map<Double, Long> dist = node.getTargetCatCounts();
		
		// One entry per target category, in code order, with -1 where a category has no count.
		// Three categories with counts {0.0=5, 2.0=1} give "5 -1 1".
		for(Integer i=0;i<categoriesOfTarget.length;i++) {
			if(dist != null && dist.containsKey((double)i)) {
				sb.append(dist.get((double)i));
				sb.append(" ");
			} else {
				sb.append("-1 ");
			}
		}
		// Drops the trailing space; with zero categories the string is empty and nothing is
		// removed.
		if(sb.length() > 0)
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	private RFTreeNode getInterestingNode(int treeId, int nodeId) {
		// The first tree whose id matches is searched. Null comes back if no tree matches or that
		// tree has no node with the id.
		for(RFTree tree: outputStat.getSrfModels()) {
			if(tree.id() != treeId) {
				continue;
			} else {
				return getNode(tree.getRoot(), nodeId);
			}
		}
		return null;
	}

	/**
	 * Depth-first search from the given node, covering the left subtree before the right and
	 * returning the first node whose id matches.
	 */
	private RFTreeNode getNode(RFTreeNode node, int nodeId) {
		if (node == null) {
			return null;
		}
		if (node.getNodeID() == nodeId) {
			return node;
		}
		
		RFTreeNode interestingNode = getNode(node.getLeftChild(), nodeId);
		if(interestingNode == null) {
			return getNode(node.getRightChild(), nodeId);
		} else {
			return interestingNode;
		}
	}

	/**
	 * build the decision rule of the node from the splits on its path
	 * up to the root
	 *
	 * @param leafNode
	 * @return the conditions joined by " and "
	 */
	private String getDecisionRule(RFTreeNode leafNode) {
		if (leafNode == null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("interesting node is not existed");
			}
			return " ";
		}
		StringBuilder sbRules = new StringBuilder();
		
		// Climbs from the node to the root. At each step the parent's split gives the condition
		// for the branch leading to the current node, so conditions appear in order from the node
		// up to the root.
		RFTreeNode node = leafNode;
		// Counts the " and " joins; it stays 0 when the rule has at most one condition.
		int idepth = 0;
		// The root has no parent, so a root node yields an empty rule.
		while (node.getParent() != null) {
			SplitRule sr;
			Variable splitVar;
			if(sbRules.length() != 0) {
				sbRules.append(" and ");
				idepth++;
			}
			sbRules.append("(");
			sr = node.getParent().getSplitRule();
			splitVar = varList.getVar(sr.getVariableIndex());
			// A nominal categorical split is written as a category set; ordinal and continuous
			// splits are written as a threshold.
			if (!splitVar.isOrdinal() && splitVar.isCategorical()) {
				// The branch side is found by comparing the current node's id with the id of the
				// parent's left child.
				sbRules.append(getCategoricalRules(sr, node.getParent().getLeftChild().getNodeID() == node.getNodeID()));
			} else {
				sbRules.append(getContinueRules(sr, node.getParent().getLeftChild().getNodeID() == node.getNodeID()));
			}
			sbRules.append(")");
			node = node.getParent();
		}// end-while node parent is not null
		// a single condition needs no enclosing parentheses
		if (idepth == 0 && sbRules.length() > 2) {
			// Removes the leading "(" and trailing ")"; "(A = {x,y})" becomes "A = {x,y}". The
			// length test above keeps an empty rule from being trimmed.
			sbRules.delete(0, 1);
			sbRules.deleteCharAt(sbRules.length() - 1);
		}
		return sbRules.toString();
	}

	private String getCategoricalRules(SplitRule sr, boolean isLeft) {
		Variable splitVar = varList.getVar(sr.getVariableIndex());
		StringBuilder sb = new StringBuilder();
		sb.append(splitVar.getName());
		sb.append(" = {");
		// The category codes come from the split side that leads to the node and are decoded with
		// the split variable's encoder.
		sb.append(isLeft ? decoderCats(splitVar.getEncoder(), sr.getLeft().getCategoricals()) : decoderCats(splitVar.getEncoder(), sr.getRight().getCategoricals()));
		sb.append("}");
		return sb.toString();
	}

	private String decoderCats(Encoder encoder, List<Integer> catIndexes) {
		StringBuilder cats = new StringBuilder();
		// Each code is decoded and followed by a comma; codes decoding to x and z give "x,z,"
		// before the last comma is removed.
		for(Integer index : catIndexes) {
			cats.append(encoder.decode(index).toString());
			cats.append(",");
		}
		cats.deleteCharAt(cats.length() - 1);  
		return cats.toString();
	}

	private String getContinueRules(SplitRule sr, boolean isLeft) {
		Variable splitVar = varList.getVar(sr.getVariableIndex());
		StringBuilder sb = new StringBuilder();
		sb.append(splitVar.getName());
		// The operators are added as XML entity text rather than as literal characters.
		sb.append(isLeft ? " &lt;= " : " &gt; " );
		// the cut point is the largest bin on the left side, for either side.
		List<Integer> binIndexes = sr.getLeft().getCategoricals();  
		Collections.sort(binIndexes);  
		Encoder encoder = splitVar.getEncoder();
		// For a binning encoder the cut point comes from the cutpoint array at the highest
		// left-side bin index; otherwise that bin's decoded value is used. Left bins 2,0,1 sort to
		// 0,1,2, so cutpoints[2] is used.
		if(encoder instanceof BinningEncoder) {
			sb.append(((BinningEncoder)encoder).getBinningCutpoints()[binIndexes.get(binIndexes.size() -1 )]);
		} else {
			sb.append(encoder.decode(binIndexes.get(binIndexes.size() -1)).toString());
		}
		return sb.toString();
	}

	/**
	 * write the predictor importance for latest cumulative
	 *
	 * @param xmlWriter
	 * @throws XMLStreamException
	 */
	private void writeLatestPredictorImportance(XMLStreamWriter xmlWriter) throws XMLStreamException {

		// Only the latest evaluation result is used for importance.
		MEResult latestResult = evaluationResults.get(evaluationResults.size() - 1);
		if (latestResult == null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("no evaluation resut is got, export predictor importance failed");
			}
			return;
		}
		
		//get the trees
		if(outputStat.getSrfModels() == null || outputStat.getSrfModels().size() == 0) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("can't get the tree models, export predictor importance failed");
			}
			return;
		}
		
		// Maps each input field index to its Gini importance, computed over all trees; an empty
		// map skips the section.
		Map<Integer, Double> predictorImportances = latestResult.getGiniImportance(outputStat.getSrfModels(), setting.getInputFieldsIndexes());
		if(predictorImportances.size() == 0) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("No predictor importance is calculated, export predictor importance failed");
			}
			return;
		}
		
		xmlWriter.writeStartElement("MultivariateData");
		xmlWriter.writeAttribute("description", "Predictor importance");
		
		// Index and importance are paired by position, relying on keySet and values of the same
		// map iterating in matching order.
		StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "predictorIndex", predictorImportances.keySet().toArray(), 0);
		
		StatXMLHelper.writeCoordinatesElement(xmlWriter, "statistic", null, "GiniImportance", predictorImportances.values().toArray(), 1);
		
		xmlWriter.writeEndElement();
	}
	
	/**
	 * remove the filtered parameters and return the removed ones
	 */
	private List<Parameter> removeFilterParam(MutableParameters parameters) {
		// Only parameters that are actually present are removed and returned, so reSetFilterParam
		// puts back exactly what was taken out.
		List<Parameter> params = new ArrayList<Parameter>();
		for(int i=0; i<filterParams.size(); i++) {
			Parameter param = parameters.getParameter(filterParams.get(i));
			if(param != null) {
				params.add(param);
				parameters.removeParameter(param);
			}
		}
		return params;
	}
	
	/** resetting the filter parameter
	 * 
	 */
	private void reSetFilterParam(MutableParameters parameters, List<Parameter> params) {
		Parameter param;
		// Null entries are skipped; the rest are set back into the parameters.
		for(int i=0; i<params.size(); i++) {
			param = params.get(i);
			if(param != null) {
				parameters.setParameter(param);
			}
		}
	}

	@Override
	public void export(XMLStreamWriter xmlWriter) {
		try {
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("StatXML");
			buildStatXMLHeader(xmlWriter);
			
			// Filtered parameters must be removed before the build settings are written and
			// restored only after, so they are absent from the output yet present again for later
			// users.
			List<Parameter> removedParams = removeFilterParam(parameters);
			// Priors left out are not among the parameters at all; there is nothing to rebuild then.
			if(target.isCategorical() && parameters.getParameter("priorityProbability") != null) {
				ListParamValue probabilities = (ListParamValue) parameters.getParameter(
						"priorityProbability").getValue();
				// An entry with a null category and probability 0 marks the priors as default; one
				// such entry is enough to trigger the rebuild.
				Iterator<ParamValue> iter = probabilities.iterator();
				
				boolean isDefault = false;
				while (iter.hasNext()) {
					StructParamValue element = (StructParamValue)iter.next();
					String category = ((StringParamValue)element.get("targetCategory").getValue()).getValue();
					double probability = ((RealParamValue)element.get("probability").getValue()).getValue();
					if(null == category && probability == 0) {
						isDefault = true;
						break;
					}
				}
				// The default list is replaced by one entry per value of setting.getPrior(), each
				// named by the category at the same position. Priors 0.3 and 0.7 with categories
				// no and yes give two entries, no=0.3 and yes=0.7. Unlike the filtered parameters,
				// this replacement stays in the parameters after export returns.
				if(isDefault) {
					parameters.removeParameter("priorityProbability");
					double[] prior = setting.getPrior();
					StructParamValue[] struct = new StructParamValue[prior.length];
					for(int i = 0; i< prior.length; i++) {
						Parameter targetCategory = new Parameter("targetCategory", new StringParamValue(categoriesOfTarget[i].toString()));
						Parameter probability = new Parameter("probability", new RealParamValue(prior[i]));
						struct[i] = new StructParamValue(new Parameter[] { targetCategory, probability });
					}
					Parameter par = new Parameter("priorityProbability", new ListParamValue(struct));
					parameters.setParameter(par);
				}
			}
			StatXMLHelper.writeBuildSettingsElement(xmlWriter, parameters);
			// Restoring here keeps the parameter set complete for later users while the written
			// settings leave those entries out.
			reSetFilterParam(parameters, removedParams);
			
			StatXMLHelper.writeDataModelElement(xmlWriter, dataModel);
			
			// The summary must come before the diagnostics inside PMMLModel, so the two calls
			// below keep that order.
			xmlWriter.writeStartElement("PMMLModel");
			xmlWriter.writeAttribute("modelID", "scalableRandomTrees_Model");
			xmlWriter.writeAttribute("modelType", "MiningModel");
			
			writePredictiveSummary(xmlWriter);
			
			writeModelDiagnostics(xmlWriter);
			
			// The first end closes PMMLModel and the second closes StatXML.
			xmlWriter.writeEndElement();
			
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
		} catch (Exception e) {
			// Any failure during export, including XML stream errors, is wrapped in a single
			// ACException.
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		}
	}

	private void writePredictiveSummary(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("PredictiveSummary");
		
		xmlWriter.writeAttribute("algorithmName", "RandomTrees");
		xmlWriter.writeAttribute("dataUsage", "test");
		
		writeCounts(xmlWriter);
		
		// The reported model size is the last mode size in the list, matching the latest
		// evaluation result.
		List<Integer> modes = outputStat.getSrfInfo().getModeSize();
		if(modes != null && modes.size() != 0) {
			StatXMLHelper.writeStatisticElement(xmlWriter, "modelSize", modes.get(modes.size() - 1));
		}
		
		xmlWriter.writeEndElement();
	}

	private void writeCounts(XMLStreamWriter xmlWriter) {
		// Attribute names and values are parallel lists matched by position, so each add to atts
		// must be followed by its matching add to vals.
		List<String> atts = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		atts.add("totalFreq");
		vals.add(String.valueOf(outputStat.getSrfInfo().getTotalFrequencyCount()));
		atts.add("totalCount");
		vals.add(String.valueOf(outputStat.getSrfInfo().getTotalCount()));
		atts.add("droppedCount");
		vals.add(String.valueOf(outputStat.getSrfInfo().getDroppedCount()));
		atts.add("badWeightCount");
		vals.add(String.valueOf(outputStat.getSrfInfo().getBadWeightCount()));
		atts.add("droppedFreq");
		vals.add(String.valueOf(outputStat.getSrfInfo().getDroppedFreq()));
		SRFOutputUtils.writeElement(xmlWriter, "Counts", atts, vals);
	}

	/** write the model diagnostics
	 * @param xmlWriter
	 * @throws XMLStreamException
	 */
	private void writeModelDiagnostics(XMLStreamWriter xmlWriter)
			throws XMLStreamException {
		xmlWriter.writeStartElement("ModelDiagnostics");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataUsage", "test");
		
		// Every section here reads the last evaluation result, so they run only when the list is
		// non-empty; warning messages are written regardless.
		if(evaluationResults != null && evaluationResults.size() != 0) {
			writeStatistics(xmlWriter);
			
			WriteModels(xmlWriter);
			
			writeMatrix(xmlWriter);
		}
		WriteMessage(xmlWriter);
		
		xmlWriter.writeEndElement();
	}

	private void writeMatrix(XMLStreamWriter xmlWriter)
			throws XMLStreamException {
			writeClassificationTable(xmlWriter);
	}
	
	private void writeClassificationTable(XMLStreamWriter xmlWriter) throws XMLStreamException{
		// The classification table is written only for a categorical target without imbalance
		// handling.
		if(!(target.isCategorical() && !setting.isHandleImbalanceDataTag())) {
			return;
		}
		
		MEResult  latestResult = evaluationResults.get(evaluationResults.size() - 1);
		EvaluationStatistic es = latestResult.getEvaluationMeasure();
		if(es == null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Can't get evaluation result, export classification table failed");
			}
			return;
		}
		
		DenseRectMatrix dm = es.getClassificationTable();
		if(dm == null) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Can't get classification table info, export classification table failed");
			}
			return;
		}
		
		try {
			xmlWriter.writeStartElement("Matrix");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "description", "classificationTable");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "kind", "any");
			// Rows and columns are both declared as the category count, not read from the matrix.
			int count = categoriesOfTarget.length;
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "nbRows", count);
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "nbCols", count);
			// The matrix is written as one flat array in row-major order.
			XMLHelper.writeArrayElement(xmlWriter, getClassificationTable(dm));
			//write the matrix label.
			
			xmlWriter.writeStartElement("MatrixLabels");
			// One label list serves both dimensions, one label per category in code order.
			xmlWriter.writeStartElement("RowColLabels");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dimension", "both");
			for(int i=0; i< count; i++) {
				xmlWriter.writeStartElement("Label");
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "label", categoriesOfTarget[i].toString());
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			
			xmlWriter.writeEndElement();
		} catch (Exception ex) {
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("error happens when export the classification table info : " + ex.getMessage());
			}
			return;
		}
	}
	
	private double[] getClassificationTable(final DenseRectMatrix dm) {
		double[] classificationTable = new double[dm.getNRows() * dm.getNCols()];
		int nCol = dm.getNCols();
		for(int row = 0; row < dm.getNRows(); row++) {
			for(int col = 0; col < dm.getNCols(); col++) {
				// Row-major flattening: a 2x2 matrix [[a,b],[c,d]] becomes a,b,c,d, and element
				// (1,0) lands at index 0+1*2=2.
				classificationTable[col+row*nCol] = dm.getElem(row, col);
			}
		}
		return classificationTable;
	}

	private void WriteMessage(XMLStreamWriter xmlWriter) {
		try {
			// Warnings are read from the shared message service, and each becomes a Message
			// element whose text is the message code.
			Set<LocMsg> msgs = SRFMessageService.getIntance().getWarningMessages();
			if (null == msgs || 0 == msgs.size())
				return;
			for (LocMsg msg : msgs) {
				xmlWriter.writeStartElement("Message");
				xmlWriter.writeAttribute("type", "warning");
				xmlWriter.writeCharacters(msg.getCode());
				xmlWriter.writeEndElement();
			}
		} catch (XMLStreamException e) {
			// Stream errors are wrapped in an ACException.
			throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
		}
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}
}
