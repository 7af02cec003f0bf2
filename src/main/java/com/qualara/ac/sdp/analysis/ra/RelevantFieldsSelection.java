package com.qualara.ac.sdp.analysis.ra;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.SDPBivStat;

import java.util.ArrayList;
import java.util.List;

/**
 * Caps the total number of input fields over all targets, taking each target's top-ranked fields
 * round by round.
 */
public class RelevantFieldsSelection {
	public String copyright() {
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}
	// local fields
	protected SDPSettings settings;
	protected VarList varList;
	protected List<String> targetList;
	protected List<List<String>> fieldsForTargets;
	protected List<List<SDPBivStat>> bivStats;

	public RelevantFieldsSelection(SDPSettings settings, VarList varList, List<String> targetList, List<List<String>> fieldsForTargets, List<List<SDPBivStat>> bivStats) {
		this.settings = settings;
		this.varList = varList;
		this.targetList = targetList;
		this.fieldsForTargets = fieldsForTargets;
		this.bivStats = bivStats;
	}

	/**
	 * Select fields relevant to the targets.
	 * 
	 * @return a list containing relevant input field lists. The order
	 *         corresponds with the order of the target field list, i.e.,
	 *         the i-th list holds the relevant input fields of the i-th target.
	 */
	public List<List<String>> selectRelevantFields() {

		// When the total is within the maximum, the given fieldsForTargets list itself is
		// returned, not a copy.
		int totalFields = 0;

		for (int i = 0; i < fieldsForTargets.size(); i++) {
			totalFields += fieldsForTargets.get(i).size();
		}

		// case: nothing needs to be removed.
		if (totalFields <= settings.getMaxNumOfSelectedFields()) {
			return fieldsForTargets;
		}
		// otherwise rank the continuous and categorical fields of each target
		List<FieldRankedResult> rankedResult = new ArrayList<FieldRankedResult>(fieldsForTargets.size());
		// bivStats, fieldsForTargets and targetList must align by index; a target whose statistics
		// and fields differ in size throws.
		for (int i = 0; i < bivStats.size(); i++) {
			List<SDPBivStat> stats = bivStats.get(i);
			List<String> inputFields = fieldsForTargets.get(i);
			if (stats.size() != inputFields.size()) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			FieldsRank fieldsRank = new FieldsRank(varList, inputFields, targetList.get(i), stats);
			fieldsRank.rank();
			FieldRankedResult result = new FieldRankedResult(fieldsRank.getContFieldsRanked(), fieldsRank.getCatFieldsRanked());
			rankedResult.add(result);
		}

		// initialize the result list with empty lists
		List<List<String>> relevantFields = new ArrayList<List<String>>();
		for (int i = 0; i < targetList.size(); i++) {
			List<String> fields = new ArrayList<String>();
			relevantFields.add(fields);
		}

		// Each target lowers count only once, the first round it runs out of fields.
		boolean[] exhausted = new boolean[targetList.size()];
		double count = fieldsForTargets.size();// number of targets that still have fields left
		// Total is recounted after each round; the final total may exceed the maximum because
		// shares are rounded up.
		for (int totalCount = 0; totalCount < settings.getMaxNumOfSelectedFields(); totalCount = getTotalSize(relevantFields)) {
			// spread the remaining quota evenly over those targets
			int rest = settings.getMaxNumOfSelectedFields() - totalCount;
			// count is a double so the division is not truncated: rest 10 over 3 targets gives
			// ceil(3.33) = 4 picks per target this round.
			double delta = Math.ceil(rest / count);
			for (int i = 0; i < targetList.size(); i++) {
				int deltaA = 0;
				int deltaB = 0;
				List<String> contFields = rankedResult.get(i).getContFieldsRanked();
				List<String> catFields = rankedResult.get(i).getCatFieldsRanked();
				// a target without fields of one kind has no ranked list for it
				if (contFields == null) {
					contFields = new ArrayList<String>();
				}
				if (catFields == null) {
					catFields = new ArrayList<String>();
				}
				// number of continuous fields to add
				if (Math.round(delta * settings.getConCatRatio()) > contFields.size()) {
					deltaA = contFields.size();
				} else {
					deltaA = (int) Math.round(delta * settings.getConCatRatio());
				}

				// number of categorical fields to add
				if (Math.round(delta * (1 - settings.getConCatRatio())) > catFields.size()) {
					deltaB = catFields.size();
				} else {
					deltaB = (int) Math.round(delta * (1 - settings.getConCatRatio()));
				}
				// a target with fields left takes at least one, so the total grows every round
				if (deltaA + deltaB == 0) {
					if (contFields.size() > 0) {
						deltaA = 1;
					} else if (catFields.size() > 0) {
						deltaB = 1;
					}
				}
				for (int j = 0; j < deltaA; j++) {
					relevantFields.get(i).add(contFields.get(j));
				}
				// Taken fields are cut off so the next round starts at the next-ranked field.
				contFields = contFields.subList(deltaA, contFields.size());

				for (int j = 0; j < deltaB; j++) {
					relevantFields.get(i).add(catFields.get(j));
				}
				catFields = catFields.subList(deltaB, catFields.size());
				// keep only the fields not taken yet for the next round
				rankedResult.set(i, new FieldRankedResult(contFields, catFields));
				if (contFields.size() == 0 && catFields.size() == 0 && !exhausted[i]) {
					exhausted[i] = true;
					count--;
				}
			}
		}
		return relevantFields;

	}

	private int getTotalSize(List<List<String>> fields) {
		int totalCount = 0;
		for (List<String> targetFields : fields) {
			totalCount += targetFields.size();
		}
		return totalCount;
	}
}
