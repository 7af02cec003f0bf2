/*
 * Ranks the input fields of one target by their correlation with it, kept in two separate groups
 * for continuous and categorical fields. rank() pairs the i-th input field with the i-th bivariate
 * statistic. It picks a group from the correlation type, sorts each group by correlation and
 * stores the names in descending order. The getters only return results after rank() has run.
 */
package com.qualara.ac.sdp.analysis.ra;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.corr.CorrStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FieldsRank {
	public String copyright() {
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}

	// local fields
	protected VarList varList;
	protected List<String> inputFields;
	protected String target;
	protected List<SDPBivStat> bivStats;
	protected List<String> contFieldsRanked;
	protected List<String> catFieldsRanked;

	/**
	 * Creates a new FieldsRank.
	 * 
	 * @param varList
	 * @param inputFields
	 * @param target
	 * @param bivStats
	 *            - bivariate field statistics, the order must correspondent
	 *            with the order of the inputFields
	 */
	public FieldsRank(VarList varList, List<String> inputFields, String target, List<SDPBivStat> bivStats) {
		this.varList = varList;
		this.inputFields = inputFields;
		this.target = target;
		this.bivStats = bivStats;
	}

	public void rank() {
		// Fields and statistics are paired by index, so differing lengths end with INTERNAL_ERROR
		// before anything is ranked.
		if (inputFields.size() != bivStats.size()) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		List<Tuple2<String, Double>> contFieldCorrStat = new ArrayList<Tuple2<String, Double>>();
		List<Tuple2<String, Double>> catFieldCorrStat = new ArrayList<Tuple2<String, Double>>();

		for (int i = 0; i < bivStats.size(); i++) {
			if (bivStats.get(i) == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			CorrStat corrStat = bivStats.get(i).getCorrStat();
			switch (corrStat.getCorrType()) {
			case CONT_CONT:
				contFieldCorrStat.add(new Tuple2<String, Double>(inputFields.get(i), corrStat.getCorrelation()));
				break;
			case CAT_CAT:
				catFieldCorrStat.add(new Tuple2<String, Double>(inputFields.get(i), corrStat.getCorrelation()));
				break;
			case MIXED:
				// A mixed pair is grouped by the input field's own variable. A variable that is
				// neither categorical nor continuous lands in neither list, and so does any
				// correlation type not matched above.
				Variable var = varList.getVar(inputFields.get(i));
				if (var.isCategorical()) {
					catFieldCorrStat.add(new Tuple2<String, Double>(inputFields.get(i), corrStat.getCorrelation()));
				} else if (var.isContinuous()) {
					contFieldCorrStat.add(new Tuple2<String, Double>(inputFields.get(i), corrStat.getCorrelation()));
				}
				break;
			default:
				break;
			}
		}

		sort(contFieldCorrStat);
		sort(catFieldCorrStat);
		// A list is created only when its group has entries. A group with no fields leaves its
		// getter returning null rather than an empty list.
		if (contFieldCorrStat.size() > 0) {
			contFieldsRanked = new ArrayList<String>();
		}
		if (catFieldCorrStat.size() > 0) {
			catFieldsRanked = new ArrayList<String>();
		}
		// Walking the ascending sort from the end puts the strongest correlation first. For
		// example, a=0.2, b=0.7 and c=0.5 sort to a, c, b and come out as b, c, a.
		for (int i = contFieldCorrStat.size() - 1; i >= 0; i--) {
			contFieldsRanked.add(contFieldCorrStat.get(i).first);
		}
		for (int i = catFieldCorrStat.size() - 1; i >= 0; i--) {
			catFieldsRanked.add(catFieldCorrStat.get(i).first);
		}
	}

	// put the fields in ascending order of their correlations.
	private List<Tuple2<String, Double>> sort(final List<Tuple2<String, Double>> fieldCorrStat) {
		// The list is sorted in place, which rank relies on. Collections.sort is stable, so tied
		// fields keep their input order and end up reversed after the backward walk.
		// Double.compare places NaN above every number, so a NaN correlation is ranked first.
		Collections.sort(fieldCorrStat, new Comparator<Tuple2<String, Double>>() {
			public int compare(Tuple2<String, Double> o1, Tuple2<String, Double> o2) {
				return Double.compare(o1.second, o2.second);
			}
		});
		return fieldCorrStat;
	}

	public List<String> getContFieldsRanked() {
		return this.contFieldsRanked;
	}

	public List<String> getCatFieldsRanked() {
		return this.catFieldsRanked;
	}
}
