/*
 * Filters the input fields of one target by data quality. getRemainedFields copies the field list
 * and tests the i-th field against the i-th bivariate statistic. The invalid-pairs test comes
 * first. If it passes, the correlation type, or for mixed pairs the field's variable, decides
 * between a variance test and an effect-size test. Each test runs only when its setting is
 * enabled. Fields beyond the length of the statistics list are never tested and stay in the
 * result.
 */
package com.qualara.ac.sdp.analysis.ra;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.InputUniStatDeriver;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.UniStat;
import com.qualara.ac.sdp.stat.core.CatUniStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.CorrStat;
import com.qualara.ac.sdp.stat.uni.DataQualityResults;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public class RemoveLowQualityFields {
	public String copyright() {
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}

	// local fields
	protected List<String> inputFieldList;
	protected String target;
	protected List<SDPBivStat> bivStatList;
	protected SDPSettings settings;
	protected VarList varList;

	public RemoveLowQualityFields(List<String> inputFieldList, String target, List<SDPBivStat> bivStatList, SDPSettings settings, VarList varList) {
		this.inputFieldList = inputFieldList;
		this.target = target;
		this.bivStatList = bivStatList;
		this.settings = settings;
		this.varList = varList;
	}

	public List<String> getRemainedFields() {
		if (bivStatList == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		// Removals work on this copy, so the caller's inputFieldList keeps every name.
		List<String> remainedFields = new ArrayList<String>();
		for (int i = 0; i < inputFieldList.size(); i++) {
			remainedFields.add(inputFieldList.get(i));
		}
		for (int i = 0; i < bivStatList.size(); i++) {
			if (bivStatList.get(i) == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			CorrStat.CorrType type = bivStatList.get(i).getCorrStat().getCorrType();
			SDPBivStat bivStat = bivStatList.get(i);
			// Each statistic must also be an InputUniStatDeriver, otherwise the cast throws
			// ClassCastException.
			InputUniStatDeriver uniStatDerived = (InputUniStatDeriver) bivStat;
			UniStat uniStat = uniStatDerived.deriveUniStat();
			DataQualityResults dqInfo = uniStatDerived.getDataQualityInfo();
			boolean isRemove = false;
			if (settings.isPercentInvalidPairsEnabled()) {
				double invalidPairsPert = dqInfo.getInvalidPairsPert();
				// A missing percentage never removes a field. For example, with a limit of 50, a
				// value of 62.5 removes the field and exactly 50 keeps it.
				if (!MissingValue.isMissing(invalidPairsPert) && invalidPairsPert > settings.getPercentInvalidPairs()) {
					isRemove = true;
				}
			}

			if (!isRemove) {
				switch (type) {
				case CONT_CONT:
					// Check coefficient of variation threshold
					if (settings.isCoeOfVarThresholdEnabled()) {
						// The value from getVariance is compared with the coefficient-of-variation
						// threshold. A value below the threshold removes the field; a value equal
						// to it keeps the field.
						double variate = dqInfo.getVariance();
						if (variate < settings.getCoeOfVarThreshold()) {
							isRemove = true;
						}
					}

					break;
				case CAT_CAT:
					// check RMSSE threshold
					if (settings.isRMESSThresholdEnabled()) {
						// The derived univariate statistic must be a CatUniStat here. A field
						// whose effect size is above the RMSSE threshold is removed.
						double effectSize = SDPUtils.getEffectSize((CatUniStat) uniStat, dqInfo.getTotalWeight());
						if (effectSize > settings.getRMSSEThreshold()) {
							isRemove = true;
						}
					}

					break;
				case MIXED:
					Variable inputVar = null;
					boolean isContinuousField = true;

					// A derived field not in varList is looked up through its parent field. When
					// neither is found, inputVar stays null and the field is tested as continuous.
					int index = varList.indexOf(inputFieldList.get(i));
					if (index != -1) {
						inputVar = varList.getVar(index);
					} else {
						// if it is derived field
						String parentField = SDPUtils.getParentField(inputFieldList.get(i));
						int pIndex = varList.indexOf(parentField);
						if (pIndex != -1) {
							inputVar = varList.getVar(pIndex);
						}
					}

					if (inputVar != null && inputVar.isCategorical()) {
						isContinuousField = false;
					}

					if (isContinuousField) {
						// Check coefficient of variation threshold
						if (settings.isCoeOfVarThresholdEnabled()) {
							double variate = dqInfo.getVariance();
							if (variate < settings.getCoeOfVarThreshold()) {
								isRemove = true;
							}
						}
					} else {

						// check RMSSE threshold
						if (settings.isRMESSThresholdEnabled()) {
							if (bivStat instanceof ConCatBivStat) {
								// For a ConCatBivStat, the categorical statistic is rebuilt from
								// per-category weights instead of using the derived one.
								uniStat = getCatUniStat((ConCatBivStat) bivStat);
							}
							double effectSize = SDPUtils.getEffectSize((CatUniStat) uniStat, dqInfo.getTotalWeight());
							if (effectSize > settings.getRMSSEThreshold()) {
								isRemove = true;
							}
						}
					}
					break;
				default:
					break;
				}
			}
			// remove drops only the first equal name, so a name listed twice loses one copy for
			// each failing entry.
			if (isRemove && remainedFields.contains(inputFieldList.get(i))) {
				remainedFields.remove(inputFieldList.get(i));
			}
		}
		return remainedFields;
	}

	private UniStat getCatUniStat(ConCatBivStat bivStat) {

		// Slot i of the new statistic gets the weight of category i. For example, weights 4, 1, 5
		// fill slots 0, 1, 2 in that order.
		UniStat catUniStat = new CatUniStat(bivStat.getNumOfCats());
		for (int i = 0; i < bivStat.getNumOfCats(); i++) {
			catUniStat.update(i, bivStat.getVarStatAt(i).getWeight());
		}
		return catUniStat;
	}
}
