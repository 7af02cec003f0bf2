/*
 * Runs relevance analysis (runRA) and redundancy analysis (runRRA) for every target field and
 * stores their outcomes in sdpResults. Before runRA is called, setBcResult must be called, and
 * setDtResult as well when $MAP inputs exist. Before runRRA is called, setDdResult must be called.
 * Each run sorts the inputs for a target, fetches bivariate statistics through the lookup helpers,
 * drops low-quality fields, and passes parallel per-target lists to the selection classes. The
 * helpers turn variable indices into positions within settings or result index lists, then read
 * statistics out of matrices or flattened lists. If a required result is missing, they throw
 * ACException with INTERNAL_ERROR.
 */
package com.qualara.ac.sdp.analysis;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdp.analysis.ra.RAResults;
import com.qualara.ac.sdp.analysis.ra.RelevantFieldsSelection;
import com.qualara.ac.sdp.analysis.ra.RemoveLowQualityFields;
import com.qualara.ac.sdp.analysis.rra.DetectInsights;
import com.qualara.ac.sdp.analysis.rra.DetectObviousRedundantFields;
import com.qualara.ac.sdp.analysis.rra.ExplorationFieldSelection;
import com.qualara.ac.sdp.analysis.rra.FieldPairsSelection;
import com.qualara.ac.sdp.analysis.rra.Insights;
import com.qualara.ac.sdp.analysis.rra.PredictiveModelingFieldsSelection;
import com.qualara.ac.sdp.analysis.rra.RRAResults;
import com.qualara.ac.sdp.analysis.rra.RedundantInsights;
import com.qualara.ac.sdp.analysis.rra.SplitFieldPairs;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.computation.BivariateComputationRedResult;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.ac.sdp.output.SDPResults;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.CatConBivStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConConBivStat;
import com.qualara.ac.sdp.stat.corr.CorrStat;

import java.util.ArrayList;
import java.util.List;

/**
 * @description This class is to define functions and procedures for
 *              getBivarateStatList, runRA and runRRA
 */

public class Analysis {

	// Internal variables
	private SDPSettings sdpSettings;
	/**
	 * Supplies the scalar, categorical, list and map index lists whose positions address the
	 * bcResult matrices and flattened lists.
	 */
	private DataSummarySettings dsSettings;
	/**
	 * Turns a variable index into its Variable, whose continuous, categorical and list flags
	 * choose which statistic store is read.
	 */
	private VarList varList;

	/**
	 * @return the copyright of the class
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	// results
	private DataDetectionResult dtResult = null;
	/**
	 * Read by the redundancy-analysis helpers; while it is still null, they throw INTERNAL_ERROR.
	 */
	private DataDescriptiveRedResult ddResult = null;
	/**
	 * Read by the relevance-analysis helpers; while it is still null, they throw INTERNAL_ERROR.
	 */
	private BivariateComputationRedResult bcResult = null;

	/**
	 * Begins empty; runRA fills in its RA part and runRRA its RRA part, and setSdpResults swaps in
	 * another holder.
	 */
	private SDPResults sdpResults = new SDPResults();

	/**
	 * @param sdpSettings
	 * @param dsSettings
	 * @param varList
	 */
	public Analysis(SDPSettings sdpSettings, DataSummarySettings dsSettings,
			VarList varList) {
		// Keeps the references as given; later changes to these objects are seen by both run
		// methods.
		this.sdpSettings = sdpSettings;
		this.dsSettings = dsSettings;
		this.varList = varList;
	}

	/**
	 * Remove Irrelevant Fields for helping to select relevant fields for
	 * seperate targets
	 */
	public void runRA() {
		// Position i here must line up with position i in getTargetIndexList, because both lists
		// are read with the same index below.
		List<String> targetNameList = this.sdpSettings.getTargetFieldList();
		List<List<String>> remainedFieldsForEachTarget = new ArrayList<List<String>>();
		List<List<SDPBivStat>> bivStatsListAll = new ArrayList<List<SDPBivStat>>();

		// For each target, inputs are sorted into regular, list and $MAP groups, scored, filtered,
		// and the survivors are collected together with their statistics.
		for (int i = 0; i < targetNameList.size(); i++) {
			// get each target
			String target = targetNameList.get(i);
			// get all input fields of this target
			List<String> inputFieldsList = this.sdpSettings
					.getInputFieldListForTarget().get(target);
			// get target index
			int targetIndex = this.sdpSettings.getTargetIndexList().get(i);

			// initial local regular Input variables, listInputFieldsList&
			// $MAP variables
			List<String> regInputFieldsList = new ArrayList<String>(0);
			List<Integer> regInputIndexList = new ArrayList<Integer>(0);
			List<String> listInputFieldsList = new ArrayList<String>(0);
			List<Integer> listInputIndexList = new ArrayList<Integer>(0);
			List<String> mapFieldsList = new ArrayList<String>(0);
			List<Integer> mapIndexList = new ArrayList<Integer>(0);
			// A list field goes to the $MAP group when the settings map index list holds its
			// index, and to the list group otherwise; a non-list field is regular. Each name list
			// and its index list get their entries together, so they stay parallel.
			for (String fieldName : inputFieldsList) {
				int index = SDPUtils.getFieldIndex(fieldName, this.varList);
				Variable var = this.varList.getVar(index);
				if (var.isList()) {
					if (this.sdpSettings.getMapIndexList().contains(index)) {
						// For $MAP fields
						mapFieldsList.add(fieldName);
						mapIndexList.add(index);
					} else {
						// For other list input fields
						listInputFieldsList.add(fieldName);
						listInputIndexList.add(index);
					}
				} else {
					regInputFieldsList.add(fieldName);
					regInputIndexList.add(index);
				}
			}

			// get the entropy, coverage -ratio and relationship strength with
			// target for each field
			List<SDPBivStat> bivStatList = getBivStatInputAndTargetForRA(
					this.sdpSettings, this.dsSettings, this.varList,
					targetIndex, regInputIndexList, this.bcResult);
			// Regular fields are filtered first. Surviving list sub-fields and then $MAP
			// sub-fields are appended to remainFields. Their stats are appended to keptStats in
			// the same order, so the two lists stay parallel.
			RemoveLowQualityFields removeLQField = new RemoveLowQualityFields(
					regInputFieldsList, target, bivStatList, this.sdpSettings,
					this.varList);
			// first get non-list fields
			List<String> remainFields = removeLQField.getRemainedFields();
			// the statistics of the kept fields, parallel to remainFields
			List<SDPBivStat> keptStats = new ArrayList<SDPBivStat>(remainFields.size());
			// bivStatList follows the order of regInputIndexList, so the position of a name in
			// regInputFieldsList locates its statistic. Example: if regular inputs are [a, b, c]
			// and b survives, indexOf gives 1 and bivStatList.get(1) is taken.
			for (String fieldName : remainFields) {
				keptStats.add(bivStatList.get(regInputFieldsList.indexOf(fieldName)));
			}
			// then get fields in List
			for (int m = 0; m < listInputIndexList.size(); m++) {
				// Every list input is filtered on its own, element by element, after the regular
				// fields.
				String mField = listInputFieldsList.get(m);
				int mIndex = listInputIndexList.get(m);
				Variable inputVar = this.varList.getVar(mIndex);
				List<SDPBivStat> bivStat_list = null;
				// A continuous list is looked up through the scalar-list statistics, and any other
				// list through the categorical-list statistics.
				if (inputVar.isContinuous()) {
					bivStat_list = getBivStatScaListInputAndTarget(targetIndex,
							mIndex);
				} else {
					bivStat_list = getBivStatCatListInputAndTarget(targetIndex,
							mIndex);
				}
				// A null result means no statistics exist for this field, so none of its elements
				// can be kept.
				if (bivStat_list == null) {
					continue;
				}
				List<String> subFieldList = new ArrayList<String>();
				// get sub-fields associated with current field, with format of
				// "#fieldName_n" (i.e. _0, _1, _2, and etc)
				for (int n = 0; n < bivStat_list.size(); n++) {
					// Element names come from their position. Example: field score with 3 element
					// statistics gives #score_0, #score_1, #score_2.
					subFieldList.add("#" + mField + "_" + n);
				}
				// The elements of one list field are filtered only against each other and the
				// target, never together with the regular fields.
				RemoveLowQualityFields removeLQField_list = new RemoveLowQualityFields(
						subFieldList, target, bivStat_list, this.sdpSettings,
						this.varList);
				List<String> remainFields_list = removeLQField_list
						.getRemainedFields();
				for (String fieldName : remainFields_list) {
					remainFields.add(fieldName);
					// The position of the kept name in subFieldList is the position of its
					// statistic in bivStat_list, because both were built in the same order.
					int rIndex = subFieldList.indexOf(fieldName);
					keptStats.add(bivStat_list.get(rIndex));
				}
			}
			// then from fields in $MAP
			for (int m = 0; m < mapIndexList.size(); m++) {
				// Each $MAP input is scored through the map statistics; its sub-field names come
				// from the detection result and are not generated.
				int mIndex = mapIndexList.get(m);
				List<SDPBivStat> bivStat_list = getBivStatScaMapInputAndTarget(
						targetIndex, mIndex);
				if (bivStat_list == null) {
					continue;
				}

				// Sub-field names are taken by the field's position in the detection result's map
				// index list, which getSubFieldsPerMapField runs parallel to.
				List<String> subFieldList = this.dtResult
						.getSubFieldsPerMapField().get(
								this.dtResult.getMapIndexList().indexOf(mIndex));
				// Names and statistics are paired by position, so lists of different lengths
				// cannot be matched and the run stops.
				if (subFieldList.size() != bivStat_list.size()) {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				RemoveLowQualityFields removeLQField_list = new RemoveLowQualityFields(
						subFieldList, target, bivStat_list, this.sdpSettings,
						this.varList);
				List<String> remainFields_list = removeLQField_list
						.getRemainedFields();
				// Same pairing as for list fields: the name position picks the statistic.
				for (String fieldName : remainFields_list) {
					remainFields.add(fieldName);
					int rIndex = subFieldList.indexOf(fieldName);
					keptStats.add(bivStat_list.get(rIndex));
				}
			}
			// Both outer lists receive one entry per target, in target order, which
			// RelevantFieldsSelection depends on.
			bivStatsListAll.add(keptStats);
			remainedFieldsForEachTarget.add(remainFields);
		}

		// Gets, for each target, the kept field names and their statistics, which are parallel
		// lists.
		RelevantFieldsSelection rfSelection = new RelevantFieldsSelection(
				this.sdpSettings, this.varList, targetNameList,
				remainedFieldsForEachTarget, bivStatsListAll);
		// Yields one list of relevant fields per target, in target order.
		List<List<String>> relevantFieldsForEachTarget = rfSelection
				.selectRelevantFields();

		// RA results store the target names next to the per-target relevant fields.
		RAResults raResults = new RAResults();
		raResults.setTargetNameList(targetNameList);
		raResults.setRelevanceFields(relevantFieldsForEachTarget);
		this.sdpResults.setRaResults(raResults);
	}

	/**
	 * Define and calculate various features
	 */
	public void runRRA() {
		// First pass per target: filter inputs and find obvious redundancy. Second pass: recompute
		// statistics for the survivors. Then choose modeling fields, exploration fields, insights
		// and field pairs.
		RRAResults rraResults = new RRAResults();
		List<String> targetNameList = this.sdpSettings.getTargetFieldList();
		List<List<String>> remainedFieldsForEachTarget = new ArrayList<List<String>>();
		List<List<CorrStat>> bivStatsListAll = new ArrayList<List<CorrStat>>();
		List<List<CorrStat>> corrBetTargetsList = new ArrayList<List<CorrStat>>();
		List<List<String>> redInputFieldsList = new ArrayList<List<String>>();
		List<List<String>> redTargetFieldsList = new ArrayList<List<String>>();

		for (int i = 0; i < targetNameList.size(); i++) {
			// get each target
			String target = targetNameList.get(i);
			// get all input fields of this target
			List<String> inputFieldsSet = this.sdpSettings
					.getInputFieldListForTarget().get(target);
			// Inputs are copied into a new list; indexOf on this copy later maps each surviving
			// name back to its position in bivStatList.
			List<String> inputFieldsList = new ArrayList<String>(
					inputFieldsSet.size());
			for (String field : inputFieldsSet) {
				inputFieldsList.add(field);
			}
			// get target index
			int targetIndex = this.sdpSettings.getTargetIndexList().get(i);
			List<Integer> inputIndexList = new ArrayList<Integer>(
					inputFieldsList.size());
			// inputIndexList follows the order of inputFieldsList, so bivStatList does too.
			for (String fieldName : inputFieldsList) {
				int index = SDPUtils.getFieldIndex(fieldName, this.varList);
				inputIndexList.add(index);
			}

			// get entropy and RS statistics (when target fed) for each input
			// field
			List<SDPBivStat> bivStatList = getBivStatInputAndTargetForRRA(
					targetIndex, inputIndexList);

			// generate relationship strength correlation statistics set between
			// target fields

			List<CorrStat> corrBetTargets = getBivStatTargetAndTarget(targetIndex);
			// Holds this target's correlation with every other target, in target-index order, with
			// itself skipped.
			corrBetTargetsList.add(corrBetTargets);

			// remove low-quality fields (i.e. remove low value fields with low
			// entropy and return the rest fields for further analysis.)
			RemoveLowQualityFields removeLQField = new RemoveLowQualityFields(
					inputFieldsList, target, bivStatList, this.sdpSettings,
					this.varList);
			// Survivors of the low-quality filter, one list per target; the second pass and the
			// later selections work from these.
			List<String> remainFields = removeLQField.getRemainedFields();
			remainedFieldsForEachTarget.add(remainFields);

			// detect obvious redundant fields against target field
			List<String> targetList = new ArrayList<String>();
			// The other targets are collected in the same order that getBivStatTargetAndTarget
			// skips over, which keeps targetList parallel to corrBetTargets as long as target
			// names and index lists line up.
			for (String strTarget : targetNameList) {
				if (!strTarget.equals(target)) {
					targetList.add(strTarget);
				}
			}
			List<CorrStat> corrBetInputTargets = new ArrayList<CorrStat>();
			// Covers only the inputs left after low-quality removal.
			// It stays parallel to remainFields.
			for (String fieldName : remainFields) {
				// Example: if the inputs are [a, b, c] and the survivors are [c, a], this list
				// holds the statistics at positions 2 and then 0.
				corrBetInputTargets.add(bivStatList.get(
						inputFieldsList.indexOf(fieldName)).getCorrStat());
			}
			DetectObviousRedundantFields detectObviousRF = new DetectObviousRedundantFields(
					this.sdpSettings, targetList, remainFields,
					corrBetInputTargets, corrBetTargets);
			// detect must run before the getters, which return what it found.
			detectObviousRF.detect();
			List<String> obvRedInputFields = detectObviousRF
					.getRedInputFields();
			List<String> obvRedTargetFields = detectObviousRF.getRedTargets();
			// Obvious redundant inputs and redundant targets are stored per target, in target
			// order, for the stages that follow.
			redInputFieldsList.add(obvRedInputFields);
			redTargetFieldsList.add(obvRedTargetFields);
		}

		// Second pass: statistics are recomputed only for the inputs that survived the first pass
		// of this target.
		for (int i = 0; i < this.sdpSettings.getTargetIndexList().size(); i++) {
			int targetIndex = this.sdpSettings.getTargetIndexList().get(i);
			List<String> remainedInputFields = remainedFieldsForEachTarget
					.get(i);
			List<Integer> remainedInputFieldIndexList = new ArrayList<Integer>();
			for (int j = 0; j < remainedInputFields.size(); j++) {
				String inputName = remainedInputFields.get(j);
				// A name is mapped to a variable index through its position in the settings input
				// field list, so that list and getInputIndexList must be parallel.
				int inputIndex = this.sdpSettings.getInputFieldList().indexOf(
						inputName);
				remainedInputFieldIndexList.add(this.sdpSettings
						.getInputIndexList().get(inputIndex));
			}
			// get entropy and RS statistics (when target fed) for remained
			// input field
			List<SDPBivStat> corrFT = getBivStatInputAndTargetForRRA(
					targetIndex, remainedInputFieldIndexList);
			// Only the correlation part of each statistic is passed on to the selection classes.
			List<CorrStat> newCorrFT = new ArrayList<CorrStat>();
			for (SDPBivStat stat : corrFT) {
				newCorrFT.add(stat.getCorrStat());
			}
			// One list per target, parallel to remainedFieldsForEachTarget.
			bivStatsListAll.add(newCorrFT);
		}

		// define fields for predictive modeling
		PredictiveModelingFieldsSelection pmfSelection = new PredictiveModelingFieldsSelection(
				this.sdpSettings, this.varList, remainedFieldsForEachTarget,
				bivStatsListAll, this.ddResult);
		// Gives one list of modeling fields per target; insights, exploration and pairs all read
		// it by target position.
		List<List<String>> modelingFieldsList = pmfSelection.selection();

		// select fields for insights exploration
		List<List<String>> redundantFieldsList = new ArrayList<List<String>>();
		// A target's redundant fields are its obvious redundant inputs followed by its redundant
		// targets.
		for (int i = 0; i < this.sdpSettings.getTargetFieldList().size(); i++) {
			List<String> redFields = new ArrayList<String>();
			List<String> redInputFields = redInputFieldsList.get(i);
			List<String> redTargetFields = redTargetFieldsList.get(i);
			for (String fieldName : redInputFields) {
				redFields.add(fieldName);
			}
			for (String fieldName : redTargetFields) {
				redFields.add(fieldName);
			}
			redundantFieldsList.add(redFields);
		}
		ExplorationFieldSelection expSelection = new ExplorationFieldSelection(
				this.sdpSettings, remainedFieldsForEachTarget,
				this.sdpSettings.getTargetFieldList(), bivStatsListAll,
				modelingFieldsList, redundantFieldsList);
		// Gives one list of exploration fields per target, in target order.
		List<List<String>> expFieldsList = expSelection.select();

		// detect redundant insights
		List<List<RedundantInsights>> redInsightsAllList = new ArrayList<List<RedundantInsights>>();
		// For each target, strong-relationship and high-correlation groups are found for each
		// modeling field.
		for (int i = 0; i < this.sdpSettings.getTargetFieldList().size(); i++) {
			String target = this.sdpSettings.getTargetFieldList().get(i);
			List<String> modelingFields = modelingFieldsList.get(i);
			DetectInsights detectInsights = new DetectInsights(
					this.sdpSettings, target, modelingFields,
					expFieldsList.get(i), this.ddResult);
			detectInsights.detect();
			List<List<String>> strongRelFieldsList = detectInsights
					.getStrongRelFieldsList();
			List<List<String>> highCorrFieldsList = detectInsights
					.getHighCorrFieldsList();

			List<RedundantInsights> redInsightsList = new ArrayList<RedundantInsights>();
			// Both detector lists are read by the modeling-field position j, so they must hold one
			// entry per modeling field.
			for (int j = 0; j < modelingFields.size(); j++) {
				RedundantInsights redInsights = new RedundantInsights(
						modelingFields.get(j), strongRelFieldsList.get(j),
						highCorrFieldsList.get(j));
				redInsightsList.add(redInsights);
			}
			redInsightsAllList.add(redInsightsList);
		}

		// collect all fields for exploration
		List<String> allExpFieldsList = new ArrayList<String>();
		// The combined exploration list holds all targets first, then redundant inputs, then
		// exploration fields; contains drops repeats. Example: targets [t], redundant [x],
		// exploration [[x, y]] gives [t, x, y].
		for (String fieldName : this.sdpSettings.getTargetFieldList()) {
			allExpFieldsList.add(fieldName);
		}
		for (int i = 0; i < redInputFieldsList.size(); i++) {
			for (String fieldName : redInputFieldsList.get(i)) {
				if (!allExpFieldsList.contains(fieldName)) {
					allExpFieldsList.add(fieldName);
				}
			}
		}
		for (int i = 0; i < expFieldsList.size(); i++) {
			for (String fieldName : expFieldsList.get(i)) {
				if (!allExpFieldsList.contains(fieldName)) {
					allExpFieldsList.add(fieldName);
				}
			}
		}

		FieldPairsSelection fpSelection = new FieldPairsSelection(
				this.sdpSettings, this.sdpSettings.getTargetFieldList(),
				allExpFieldsList, this.ddResult, modelingFieldsList,
				this.sdpSettings.getCustomerFieldPairList());
		// Field pairs are chosen from the combined list, the modeling fields and the field pairs
		// named in settings.
		List<Tuple2<String, String>> selectedPairs = fpSelection.selection();

		// build the insights for each target
		List<Insights> insightsForEachTarget = new ArrayList<Insights>();
		// Each target's Insights gathers the values at position i of every per-target list built
		// above.
		for (int i = 0; i < this.sdpSettings.getTargetFieldList().size(); i++) {
			Insights insights = new Insights(this.sdpSettings
					.getTargetFieldList().get(i), redInputFieldsList.get(i),
					redTargetFieldsList.get(i), modelingFieldsList.get(i),
					expFieldsList.get(i), redInsightsAllList.get(i));
			insightsForEachTarget.add(insights);
		}
		rraResults.setInsightsForEachTarget(insightsForEachTarget);
		rraResults.setTotalExpFields(allExpFieldsList);
		rraResults.setSelectedPairs(selectedPairs);

		// The selected pairs are split into redundant and regular pairs using the redundancy and
		// insight lists.
		SplitFieldPairs splitFP = new SplitFieldPairs(
				this.sdpSettings.getTargetFieldList(), redInputFieldsList,
				redTargetFieldsList, redInsightsAllList, selectedPairs);
		// splitPairs must run before the two getters are read.
		splitFP.splitPairs();
		rraResults.setRedundantPairs(splitFP.getRedundantPairs());
		rraResults.setRegularPairs(splitFP.getRegularPairs());
		// RRA results are stored only once every part of them is set.
		this.sdpResults.setRraResults(rraResults);
	}

	/**
	 * for target - input field relationships in Relevance Analysis
	 * 
	 * @param sdpSettings
	 * @param dsSettings
	 * @param varList
	 * @param targetIndex
	 * @param inputFieldsIndexList
	 * @param bcResult
	 * @return List<bivStat>
	 */
	public static List<SDPBivStat> getBivStatInputAndTargetForRA(
			SDPSettings sdpSettings, DataSummarySettings dsSettings,
			VarList varList, int targetIndex, List<Integer> inputFieldsIndexList,
			BivariateComputationRedResult bcResult) {

		// Static: every input comes from its parameters, so it can be called without an Analysis
		// instance.
		List<SDPBivStat> bivStatList = new ArrayList<SDPBivStat>();
		Variable var = varList.getVar(targetIndex);
		// The bivariate results must be present before any lookup.
		if (bcResult == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		// Matrix rows and columns follow the settings index lists. The scalar-by-categorical
		// matrix keeps scalar fields on rows and categorical fields on columns, so the
		// categorical-target branch below swaps the indices for a continuous input.
		if (var.isContinuous()) {
			// target - input field
			int indexA = dsSettings.getScaIndexList().indexOf(targetIndex);
			for (int j = 0; j < inputFieldsIndexList.size(); j++) {
				int inputIndex = inputFieldsIndexList.get(j);
				Variable varInput = varList.getVar(inputIndex);
				SDPBivStat bivStat = null;
				if (varInput.isContinuous()) {
					int indexB = dsSettings.getScaIndexList().indexOf(inputIndex);
					bivStat = bcResult.getScaBivStatMatrix().get(indexA,
							indexB);
				} else if (varInput.isCategorical()) {
					int indexB = dsSettings.getCatIndexList().indexOf(inputIndex);
					bivStat = bcResult.getScaByCatBivStatMatrix().get(indexA,
							indexB);
				}
				// An input that is neither continuous nor categorical leaves the statistic null,
				// and so does a missing matrix entry; either way the call fails.
				if (bivStat == null) {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				bivStatList.add(bivStat);
			}
		} else if (var.isCategorical()) {
			// target - input field
			int indexA = dsSettings.getCatIndexList().indexOf(targetIndex);
			for (int j = 0; j < inputFieldsIndexList.size(); j++) {
				int inputIndex = inputFieldsIndexList.get(j);
				Variable varInput = varList.getVar(inputIndex);
				SDPBivStat bivStat = null;
				if (varInput.isContinuous()) {
					int indexB = dsSettings.getScaIndexList().indexOf(inputIndex);
					bivStat = bcResult.getScaByCatBivStatMatrix().get(indexB,
							indexA);
				} else if (varInput.isCategorical()) {
					int indexB = dsSettings.getCatIndexList().indexOf(inputIndex);
					bivStat = bcResult.getCatBivStatMatrix().get(indexA,
							indexB);
				}
				if (bivStat == null) {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				bivStatList.add(bivStat);
			}
		}
		// A target that is neither continuous nor categorical gives an empty list.
		return bivStatList;
	}

	/**
	 * for target - input field relationships in Redundancy Analysis
	 * 
	 * @param targetIndex
	 * @param inputFieldsIndexList
	 * @return List<bivStat>
	 */
	public List<SDPBivStat> getBivStatInputAndTargetForRRA(int targetIndex,
			List<Integer> inputFieldsIndexList) {
		// Reads the descriptive result, whose new scalar and categorical index lists address its
		// matrices.
		List<SDPBivStat> bivStatList = new ArrayList<SDPBivStat>();
		Variable var = this.varList.getVar(targetIndex);
		if (this.ddResult == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		if (var.isContinuous()) {
			// target - input field
			int indexA = this.ddResult.getNewScaIndexList()
					.indexOf(targetIndex);
			for (int j = 0; j < inputFieldsIndexList.size(); j++) {
				int inputIndex = inputFieldsIndexList.get(j);
				int indexB = this.ddResult.getNewCatIndexList()
						.indexOf(inputIndex);
				SDPBivStat bivStat = this.ddResult.getScaByCatBivStatMatrix()
						.get(indexA, indexB);
				if (bivStat == null) {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				bivStatList.add(bivStat);
			}
		} else if (var.isCategorical()) {
			// target - input field
			int indexA = this.ddResult.getNewCatIndexList().indexOf(targetIndex);
			for (int j = 0; j < inputFieldsIndexList.size(); j++) {
				int inputIndex = inputFieldsIndexList.get(j);
				int indexB = this.ddResult.getNewCatIndexList()
						.indexOf(inputIndex);
				SDPBivStat bivStat = this.ddResult.getCatBivStatMatrix().get(
						indexA, indexB);
				if (bivStat == null) {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				bivStatList.add(bivStat);
			}
		}
		// The list keeps the order of inputFieldsIndexList, which callers use to pair statistics
		// with names.
		return bivStatList;
	}

	/**
	 * Calculated the bivariate statistics between Input Scalar List and Target
	 * for LQ field removal
	 * 
	 * @param targetIndex
	 * @param inputIndex
	 * @return the statistics for each list element, or null if not available
	 */
	public List<SDPBivStat> getBivStatScaListInputAndTarget(int targetIndex,
			int inputIndex) {

		// get the field with list
		Variable targetVar = this.varList.getVar(targetIndex);
		Variable inputVar = this.varList.getVar(inputIndex);
		if (!inputVar.isList() && !inputVar.isContinuous()) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		// Stays null when the stored entry is null or the target is neither continuous nor
		// categorical; runRA then skips the field.
		List<SDPBivStat> bivStatList = null;
		// find the list field index in the list for SCA & CAT list fields.
		int indexB = this.dsSettings.getScaListIndexList().indexOf(inputIndex);
		int numScaListVar = this.dsSettings.getScaListIndexList().size();
		if (this.bcResult == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (targetVar.isContinuous()) {
			int indexA = this.dsSettings.getScaIndexList().indexOf(targetIndex);
			// Flat position = target position × number of scalar list fields + list position.
			// Example: target at position 2, 3 list fields, input at position 1 gives entry 7.
			List<ConConBivStat> bivStat = this.bcResult
					.getScaListByScaBivStatList().get(
							indexA * numScaListVar + indexB);
			if (bivStat != null) {
				bivStatList = new ArrayList<SDPBivStat>();
				// Element statistics are copied into a new list in element order, and that order
				// sets the #name_n suffixes.
				for (ConConBivStat stat : bivStat) {
					bivStatList.add(stat);
				}
			}
		} else if (targetVar.isCategorical()) {
			int indexA = this.dsSettings.getCatIndexList().indexOf(targetIndex);
			List<ConCatBivStat> bivStat = this.bcResult
					.getScaListByCatBivStatList().get(
							indexA * numScaListVar + indexB);
			if (bivStat != null) {
				bivStatList = new ArrayList<SDPBivStat>();
				for (ConCatBivStat stat : bivStat) {
					bivStatList.add(stat);
				}
			}
		}
		return bivStatList;
	}

	/**
	 * Calculated the bivariate statistics between Input Categorical List and
	 * Target
	 * 
	 * @param targetIndex
	 * @param inputIndex
	 * @return the statistics for each list element, or null if not available
	 */

	public List<SDPBivStat> getBivStatCatListInputAndTarget(int targetIndex,
			int inputIndex) {
		Variable targetVar = this.varList.getVar(targetIndex);
		Variable inputVar = this.varList.getVar(inputIndex);
		if (!inputVar.isList() && !inputVar.isCategorical()) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		List<SDPBivStat> bivStatList = null;

		// find the list field index in the list for SCA & CAT list fields.
		int indexB = this.dsSettings.getCatListIndexList().indexOf(inputIndex);
		int numCatListVar = this.dsSettings.getCatListIndexList().size();
		if (this.bcResult == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (targetVar.isContinuous()) {
			int indexA = this.dsSettings.getScaIndexList().indexOf(targetIndex);
			List<CatConBivStat> bivStat = this.bcResult
					.getCatListByScaBivStatList().get(
							indexA * numCatListVar + indexB);
			if (bivStat != null) {
				bivStatList = new ArrayList<SDPBivStat>();
				for (CatConBivStat stat : bivStat) {
					bivStatList.add(stat);
				}
			}
		} else if (targetVar.isCategorical()) {
			int indexA = this.dsSettings.getCatIndexList().indexOf(targetIndex);
			List<CatCatBivStat> bivStat = this.bcResult
					.getCatListByCatBivStatList().get(
							indexA * numCatListVar + indexB);
			if (bivStat != null) {
				bivStatList = new ArrayList<SDPBivStat>();
				for (CatCatBivStat stat : bivStat) {
					bivStatList.add(stat);
				}
			}
		}
		return bivStatList;
	}

	/**
	 * Calculated the bivariate statistics between Input Scalar Map and Target
	 * 
	 * @param targetIndex
	 * @param inputIndex
	 * @return the statistics for each map sub-field, or null if not available
	 */
	public List<SDPBivStat> getBivStatScaMapInputAndTarget(int targetIndex,
			int inputIndex) {
		Variable targetVar = this.varList.getVar(targetIndex);
		List<SDPBivStat> bivStatList = null;

		// find the list field index in the list
		int indexB = this.dsSettings.getMapIndexList().indexOf(inputIndex);
		int numMapVar = this.dsSettings.getMapIndexList().size();
		if (this.bcResult == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		if (targetVar.isContinuous()) {
			int indexA = this.dsSettings.getScaIndexList().indexOf(targetIndex);
			List<ConConBivStat> bivStat = this.bcResult
					.getMapScaByScaBivStatList().get(
							indexA * numMapVar + indexB);
			// The element order must match the detection result's sub-field names; runRA checks
			// the sizes.
			if (bivStat != null) {
				bivStatList = new ArrayList<SDPBivStat>();
				for (ConConBivStat stat : bivStat) {
					bivStatList.add(stat);
				}
			}
		} else if (targetVar.isCategorical()) {
			int indexA = this.dsSettings.getCatIndexList().indexOf(targetIndex);
			List<ConCatBivStat> bivStat = this.bcResult
					.getMapScaByCatBivStatList().get(
							indexA * numMapVar + indexB);
			if (bivStat != null) {
				bivStatList = new ArrayList<SDPBivStat>();
				for (ConCatBivStat stat : bivStat) {
					bivStatList.add(stat);
				}
			}
		}
		return bivStatList;
	}

	/**
	 * for target - other target correlation strength in Redundancy Analysis
	 * 
	 * @param targetIndex
	 * @return List<corrStat>
	 */
	public List<CorrStat> getBivStatTargetAndTarget(int targetIndex) {
		// For n targets the list holds n−1 entries, because the target itself is skipped.
		List<CorrStat> bivStatList = new ArrayList<CorrStat>();
		Variable var = this.varList.getVar(targetIndex);
		if (this.ddResult == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		// Entries follow the settings target index order, which runRA's targetList mirrors.
		List<Integer> targetIndexList = this.sdpSettings.getTargetIndexList();
		for (int i = 0; i < targetIndexList.size(); i++) {
			int tIndex = targetIndexList.get(i);
			CorrStat corrStat = null;
			SDPBivStat bivStat = null;
			if (tIndex != targetIndex) {
				Variable varB = this.varList.getVar(tIndex);
				if (var.isContinuous()) {
					if (varB.isContinuous()) {
						bivStat = this.ddResult.getScaBivStatMatrix().get(
								this.ddResult.getNewScaIndexList().indexOf(
										targetIndex),
								this.ddResult.getNewScaIndexList().indexOf(
										tIndex));
					} else if (varB.isCategorical()) {
						bivStat = this.ddResult.getScaByCatBivStatMatrix().get(
								this.ddResult.getNewScaIndexList().indexOf(
										targetIndex),
								this.ddResult.getNewCatIndexList().indexOf(
										tIndex));
					}
				} else if (var.isCategorical()) {
					if (varB.isContinuous()) {
						// The scalar-by-categorical matrix is read with the scalar field as the
						// row, so the other target comes first when it is the continuous one.
						bivStat = this.ddResult.getScaByCatBivStatMatrix().get(
								this.ddResult.getNewScaIndexList().indexOf(
										tIndex),
								this.ddResult.getNewCatIndexList().indexOf(
										targetIndex));
					} else if (varB.isCategorical()) {
						bivStat = this.ddResult.getCatBivStatMatrix().get(
								this.ddResult.getNewCatIndexList().indexOf(
										targetIndex),
								this.ddResult.getNewCatIndexList().indexOf(
										tIndex));
					}
				}

				// A pair that no branch matched, or a missing matrix entry, stops the run.
				if (bivStat == null) {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				corrStat = bivStat.getCorrStat();
				bivStatList.add(corrStat);
			}
		}

		return bivStatList;
	}

	/**
	 * @param sdpResults
	 *            the sdpResults to set
	 */
	public void setSdpResults(SDPResults sdpResults) {
		// Swaps the results holder that the run methods write into and getSdpResults returns.
		this.sdpResults = sdpResults;
	}

	/**
	 * @param dtResult
	 *            the dtResult to set
	 */
	public void setDtResult(DataDetectionResult dtResult) {
		// Needed by runRA whenever $MAP inputs exist, to get sub-field names.
		this.dtResult = dtResult;
	}

	/**
	 * @param ddResult
	 *            the ddResult to set
	 */
	public void setDdResult(DataDescriptiveRedResult ddResult) {
		// Must be set before runRRA; its helpers throw while it is null.
		this.ddResult = ddResult;
	}

	/**
	 * @param bcResult
	 *            the bcResult to set
	 */
	public void setBcResult(BivariateComputationRedResult bcResult) {
		// Must be set before runRA; its helpers throw while it is null.
		this.bcResult = bcResult;
	}

	/**
	 * @return the sdpResults
	 */
	public SDPResults getSdpResults() {
		// Gives the holder itself, which shows results only after the run methods have finished.
		return this.sdpResults;
	}

}
