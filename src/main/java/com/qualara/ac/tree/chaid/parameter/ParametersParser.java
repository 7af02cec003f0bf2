/*
 * Validates the variable metadata and copies the supplied parameter values into a CHAID Settings
 * object in a single static pass. The target must exist and must not be constant. There must be at
 * least one input, every input must be categorical, and at least one must vary. Growth criteria,
 * costs, node-size limits, scores and the target class are then read with ParamParser and checked
 * against the target's category count. The first failed check throws ACException, which leaves
 * settings partly filled. The final step picks the tree-growing method by comparing the target's
 * valid case count with treeGrowthThreshold.
 */
package com.qualara.ac.tree.chaid.parameter;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.tree.chaid.parameter.type.ChiSquareType;
import com.qualara.ac.tree.chaid.parameter.type.MergingMethod;
import com.qualara.ac.tree.chaid.parameter.type.NodeSizeRequirement;
import com.qualara.ac.tree.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Parses the parameters into CHAID node model's settings 
 */
public class ParametersParser {

	/**
	 * Returns the copyright for the file
	 * @return Copyright as a string
	 */
	public String copyright() {
		final String CR = "Copyright Example Corp. " + "2011";
		return CR;
	}
	
	private static final Logger log = Logger.getLogger(ParametersParser.class);
	
	/**
	 * Parse parameters from the properties parameters 
	 * @param settings	CHAID settings
	 * @param extracted	Properties parameters to be parsed
	 * @param varList	Variable list
	 */
	public static void parse(Settings settings, Parameters extracted, VarList varList) {
		if (log.isEnabledFor(Level.DEBUG)){
			log.debug("parse()");
		}
		
		ParamParser parser = ParamParser.getParser(extracted);

		// get target field
		settings.setTargetIndex(varList.indexOfTarget());
		
		// An index of -1 counts as no target, and this check runs before getTarget so that a
		// missing target fails with its localized message.
		checkValueTrue(settings.getTargetIndex() != -1, //
				ACMessages.METADATA_NO_TARGET, "no target");

		Variable target = varList.getTarget();
		checkValueTrue(!target.isConstant(), //
				ACMessages.METADATA_TARGET_CONSTANT, "target is constant", target.getName());

		// get inputs
		settings.setInputIndexList(varList.indexesOfInputs());
		checkValueTrue(settings.getInputIndexList().size() > 0, //
				ACMessages.METADATA_NO_PREDICTOR, "no predictor");
		
		// Starts true and becomes false at the first input that varies; the categorical check in
		// the loop runs first, so a continuous predictor fails before constancy matters.
		boolean allPredictorConstant = true;
		for (Variable variable : varList.getInputs()) {
			
			// every predictor must be categorical, otherwise fail
			checkValueTrue(variable.isCategorical(), //
					Messages.CONTINUOUS_PREDICTOR, "predictor is not categorical");

			// fail below if all predictors are constant
			if (!variable.isConstant()) {
				allPredictorConstant = false;
			}
		}
		
		if (allPredictorConstant) {
			throw new ACException(Messages.ALL_PREDICTOR_CONSTANT, new Object[0]);
		}

		settings.setFrequencyWeightIndex(varList.indexOfFrequenceWeight());
		
		// A case weight is set only when exactly one AnalysisWeight variable exists; zero or
		// several leave the setting untouched.
		List<Integer> varIndex = varList.indexesOfVars(VariableRole.AnalysisWeight);
		if (varIndex.size() == 1) {
			settings.setCaseWeightIndex(varIndex.get(0));
		}

		// Growth Cirteria
		settings.setAlphaMerge(parser.getDouble("alphaMerge"));
		settings.setAlphaSplit(parser.getDouble("alphaSplit"));
		settings.setAlphaSplitMerge(parser.getDouble("alphaSplitMerge"));
		
		// the effect size threshold depends on the target type
		double effectSizeThreshold = -1;
		// The -1 start value is always replaced: continuous targets use the F-test threshold and
		// all others use the chi-square threshold.
		if (target.isContinuous()) {
			effectSizeThreshold = parser.getDouble("effectSizeFTest");
		} else {
			effectSizeThreshold = parser.getDouble("effectSizeChisqTest");
		}
		settings.setEffectSizeThreshold(effectSizeThreshold);
		
		settings.setBonferroniAdjustment(parser.getBool("bonferroniAdjustment"));
		settings.setChiSquareType(ChiSquareType.fromString(parser.getString("chiSquareType")));
		
		int targetNumberOfCategories = target.getEncoder().getNumOfCategories();
		
		// costs
		{
			// Java zero-fills the matrix, so any rows the supplied list does not cover stay all
			// zero.
			double[][] costs = new double[targetNumberOfCategories][targetNumberOfCategories];
			Parameter param = extracted.getParameter("costs");
			if (param != null) {
				// The casts assume the list-of-lists-of-reals shape declared in
				// SupportedParameters. Each row must have an index below the category count,
				// exactly one entry per category, and zero on its diagonal. For example, with 3
				// categories, rows [0,2,1] and [1,0,1] pass and leave the third row all zero.
				ListParamValue listListParamVal = (ListParamValue) param.getValue();
				int i = 0;
				for (ParamValue paramVal : listListParamVal) {
					checkValueTrue(i < targetNumberOfCategories, //
							Messages.INVALID_COSTS, "Costs size");

					List<Double> value = new ArrayList<Double>();
					ListParamValue listParamVal2 = (ListParamValue) paramVal;
					for (ParamValue paramVal2 : listParamVal2) {
						value.add(((RealParamValue)paramVal2).getValue());
					}
					
					checkValueTrue(value.size() == targetNumberOfCategories, //
							Messages.INVALID_COSTS, "Costs size");
					
					checkValueTrue(value.get(i) == 0, //
							Messages.INVALID_COSTS, "Costs value");

					for (int j = 0, s = value.size(); j < s; ++j) {
						costs[i][j] = value.get(j);
					}

					++i;
				}
			} else {
				// The default cost is 0 for a correct class and 1 for any wrong one, so 2
				// categories give [[0,1],[1,0]].
				for (int i = 0; i < targetNumberOfCategories; ++i) {
					for (int j = 0; j < targetNumberOfCategories; ++j) {
						costs[i][j] = i == j ? 0 : 1;
					}
				}
			}
			settings.setCosts(costs);
		}
		
		// others
		settings.setEpsilon(parser.getDouble("epsilon"));
		settings.setMaxIterations(parser.getInt("maxIterations"));
		settings.setMaxTreeDepth(parser.getInt("maxTreeDepth"));
		settings.setMaxNodeNumber(parser.getInt("maxNodeNumber"));
		
		settings.setMinChildCasesABS(parser.getLong("minChildCasesABS"));
		settings.setMinChildCasesPct(parser.getInt("minChildCasesPct"));
		settings.setMinParentCasesABS(parser.getLong("minParentCasesABS"));
		
		// The comparison is strict: the defaults of 100 and 50 pass, while equal values fail. The
		// absolute pair is checked before the percentage minimum for parents is even read.
		checkValueTrue(settings.getMinParentCasesABS() > settings.getMinChildCasesABS(), //
				Messages.INVALID_MIN_RECORDS, "MinParentCasesABS");
		
		settings.setMinParentCasesPct(parser.getInt("minParentCasesPct"));

		checkValueTrue(settings.getMinParentCasesPct() > settings.getMinChildCasesPct(), //
				Messages.INVALID_MIN_RECORDS, "MinParentCasesPct");
		
		settings.setNodeSizeRequirement(NodeSizeRequirement.fromString(parser
				.getString("nodeSizeRequirement")));
		
		// scores
		{
			List<Double> scores = parser.getDoubleList("scores");
			// A null list leaves the scores unset. An empty list is stored as null and is not
			// validated. A non-empty list needs one score per target category, all distinct:
			// [1,2,2] fails because 2 occurs twice.
			if (scores != null) {
				settings.setScores(scores.isEmpty() ? null : scores);
				
				scores = settings.getScores();
				if (scores != null) {
					checkValueTrue(scores.size() == targetNumberOfCategories, //
							Messages.INVALID_SCORES, "Scores");
					for (Double num : scores) {
						checkValueTrue(Collections.frequency(scores, num) == 1, //
								Messages.INVALID_SCORES, "Scores value");
					}
				}
			}
		}
		
		settings.setMergingMethod(MergingMethod.fromString(parser.getString("mergingMethod")));
		settings.setSplitMergedCategories(parser.getBool("splitMergedCategories"));
		settings.setSignificanceLevel(parser.getDouble("significanceLevel"));

		
		if (target.isCategorical()) {
			// Only categorical targets use a target class, and a null or empty value leaves the
			// class index unset; otherwise the value is converted with toDataVal and encoded to a
			// category index.
			String targetClass = parser.getString("targetClass");
			if (targetClass != null && !targetClass.isEmpty()) {
				settings.setTargetClassIndex((int) target.getEncoder().encode(target.toDataVal(targetClass)));
			}
		}
		
		long treeGrowthThreshold = parser.getLong("treeGrowthThreshold");
		if (target.getSummary() == null) {
			throw new ACException(Messages.NO_FIELD_SUMMARY_TARGET, new Object[0]);
		}
		// The valid count is cast to long before the comparison.
		final long nf = (long)target.getSummary().getValidCount();
		// With the default threshold of 1000000, 500000 valid cases give small data and the
		// p-value method, while 2000000 give the effect-size method.
		boolean isSmallData = (nf <= treeGrowthThreshold);

		settings.setTreeGrowingMethod(isSmallData);
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("tree_growing_method_is " + (isSmallData ? "p-value" : "effectsize"));
		}
		
		if (log.isEnabledFor(Level.DEBUG)){
			log.debug("parse() end");
		}	
	}

	/**
	 * Throws with the plain message, the localized id and any message arguments; the
	 * constant-target check alone passes the target name.
	 */
	private static void checkValueTrue(boolean value, LocMsgId locMsgId, String msg, Object... params) {
		if (!value) {
			throw new ACException(msg, locMsgId, params);
		}
	}
}
