/*
 * Reads the model parameters through a ParamParser, resolves each named field to its index in the
 * VarList, validates it, and fills the PPMSettings object that parse() returns. Fields are
 * resolved in a fixed order: target, inputs, location fields, time index, then area size. Overlap
 * checks can therefore compare each field against indexes already stored in the settings. Invalid
 * settings throw ACException, while some conditions only send warnings through PPMMessageService.
 * Parsing also changes the shared VarList: excluded string predictors get role None, and numeric
 * categorical predictors with many categories are replaced by continuous variables.
 */
package com.qualara.ac.ppm.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.ppm.base.PPMMessageService;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

public class SettingParser {
	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	private VarList varList;
	private Parameters parameters;
	private boolean sendWarning;

	/**
	 * When sendWarning is set, duplicate and cross-role overlap checks run and warnings are sent
	 * for excluded, converted and constant predictors.
	 */
	public SettingParser(VarList varList, Parameters parameters, boolean sendWarning) {
		this.varList = varList;
		this.parameters = parameters;
		this.sendWarning = sendWarning;
	}

	/**
	 * With sendWarning false, duplicates and fields reused across roles are not rejected. Constant
	 * predictors are also not counted, so the all-constant error cannot be raised.
	 */
	public SettingParser(VarList varList, Parameters parameters) {
		this.varList = varList;
		this.parameters = parameters;
		this.sendWarning = false;
	}

	/**
	 * Rejects an index that is already in the list currently being filled, such as the same name
	 * given twice in inputFieldList.
	 */
	private void checkDuplicatedField(List<Integer> fieldList, int index, String fieldName, String settingName) {
		if (fieldList.indexOf(index) >= 0) {
			throw new ACException(ACStemMessages.SETTING_DUPLICATED_FIELD, fieldName, settingName);
		}
	}

	/**
	 * Same membership test as checkDuplicatedField, but for a list owned by another role, so it
	 * reports a different message.
	 */
	private void checkUsedField(List<Integer> fieldList, int index, String fieldName, String settingName) {
		if (fieldList.indexOf(index) >= 0) {
			throw new ACException(ACStemMessages.SETTING_USED_FIELD, fieldName, settingName);
		}
	}

	/**
	 * Single-index form, used against the target field.
	 */
	private void checkUsedField(int oldIndex, int curindex, String fieldName, String settingName) {
		if (oldIndex == curindex) {
			throw new ACException(ACStemMessages.SETTING_USED_FIELD, fieldName, settingName);
		}
	}

	public PPMSettings parse() {
		ParamParser parser = ParamParser.getParser(parameters);

		PPMSettings settings = new PPMSettings();
		int index;

		// The target must exist, must not be categorical and must not be constant.
		String value = parser.getString("targetField");
		if (value == null || value.isEmpty()) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED, "targetField");
		} else {
			index = FindAndCheckFieldname(varList, value);
			settings.setTargetField(index);
			checkCatTarget(varList.getVar(index));
			checkConstTarget(varList.getVar(index));
		}

		// These thresholds and the intercept flag are read before the input loop because
		// exclusion, conversion and checkPredictorsNumber depend on them.
		settings.setExcludeStrPredictorCategories(parser.getInt("excludeStrCategories"));
		settings.setConvertNumPredictorCategories(parser.getInt("convertNumCategories"));
		settings.setIntercept(parser.getBool("intercept"));

		List<String> strInputs = parser.getStringList("inputFieldList");
		if (!isEmptyOfStringList(strInputs)) {
			for (String fieldName : strInputs) {
				index = FindAndCheckFieldname(varList, fieldName);

				if (sendWarning) {
					checkDuplicatedField(settings.getInputFieldList(), index, fieldName,
							"inputFieldList");
					checkUsedField(settings.getTargetField(), index, fieldName,
							"inputFieldList");
				}
				// An excluded predictor is left out of the input list. Exclusion requires String
				// storage and conversion requires non-String storage, so no predictor is both
				// excluded and converted.
				if (!excludeStrCategoricalPredictor(settings, varList.getVar(index))) {
					settings.getInputFieldList().add(index);
				}
				// May replace the VarList entry at this index. The index already added to the
				// input list then points at the new continuous variable.
				convertNumCategoricalPredictor(settings, varList, index);
			}
		}
		// An empty input list is only allowed when the intercept is on, and then produces an
		// intercept-only warning.
		checkPredictorsNumber(settings);

		List<String> strLocs = parser.getStringList("locationFieldList");
		// An empty or absent list fails here, and so does a list holding one empty string.
		if (isEmptyOfStringList(strLocs)) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED, "locationFieldList");
		} else {
			for (String fieldName : strLocs) {
				index = FindAndCheckFieldname(varList, fieldName);

				if (sendWarning) {
					checkDuplicatedField(settings.getLocationFieldList(), index, fieldName,
							"locationFieldList");
					checkUsedField(settings.getTargetField(), index, fieldName,
							"locationFieldList");
					checkUsedField(settings.getInputFieldList(), index, fieldName,
							"locationFieldList");
				}

				// The index is stored before the continuity and storage checks. A failure here
				// still ends parsing with an exception.
				settings.getLocationFieldList().add(index);
				checkContLocationField(varList.getVar(index));
				checkStorageForLocationField(varList.getVar(index));
			}
		}
		// Exactly two location fields are required, checked after all names have been resolved.
		checkLocationFieldsNumber(settings);

		value = parser.getString("timeIndexField");
		if (value == null || value.isEmpty()) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED, "timeIndexField");
		} else {
			index = FindAndCheckFieldname(varList, value);

			if (sendWarning) {
				checkUsedField(settings.getTargetField(), index, value, "timeIndexField");
				checkUsedField(settings.getInputFieldList(), index, value, "timeIndexField");
				checkUsedField(settings.getLocationFieldList(), index, value, "timeIndexField");
			}
			settings.setTimeIndexField(index);
			checkContTimeIndexField(varList.getVar(index));
			checkStorageForTimeIndex(varList.getVar(index));

			// Runs only after the time index is stored, because it reads the time field from
			// settings.
			checkListFieldInLocationAndTimeFields(settings);
		}

		value = parser.getString("areaSizeField");
		if (value == null || value.isEmpty()) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED, "areaSizeField");
		} else {
			// The area size field is not checked for overlap with other roles, only for its
			// storage and measure level.
			index = FindAndCheckFieldname(varList, value);
			checkAreaSizeField(varList.getVar(index));
			settings.setAreaSizeField(index);
		}

		settings.setComputeTypeIII(parser.getBool("computeTypeIII"));
		settings.setComputeLocationCluster(parser.getBool("computeLocationCluster"));
		settings.setTopNCluster(parser.getInt("topNCluster"));
		settings.setSimilarityThreshold(parser.getDouble("similarityThreshold"));
		settings.setArLag(parser.getInt("arLag"));
		settings.setSignificanceLevel(parser.getDouble("significanceLevel"));
		// confidence level from 95 to 0.05
		settings.setConfidenceLevel((100 - parser.getDouble("confidenceLevel")) / 100.0);
		settings.setMissingRecordsRatio(parser.getDouble("missingRecordsRatio"));
		settings.setDataSizeThreshold(parser.getInt("dataSizeThreshold"));
		settings.setComputeTolerance(parser.getDouble("compTolerance"));
		settings.setModelEffectThreshold(parser.getInt("modelEffectTestThreshold"));
		settings.setTargetCountThreshold(parser.getInt("targetCountThreshold"));

		// Runs last so it sees inputs already converted by convertNumCategoricalPredictor.
		checkConstPredictors(settings, varList);

		return settings;
	}

	/**
	 * Converts the -1 "not found" result of VarList.indexOf into an ACException naming the missing
	 * field.
	 */
	private int FindAndCheckFieldname(VarList varList, String fieldName) {
		int index = varList.indexOf(fieldName);
		if (index == -1) {
			throw new ACException(ACStemMessages.SETTING_FIELD_NAME_NOT_EXISTED_IN_DATAMODEL, fieldName);
		}
		return index;
	}

	/**
	 * Treats a single empty string as empty, since a blank list parameter can arrive in that form.
	 */
	private boolean isEmptyOfStringList(List<String> strInputs) {
		if (strInputs == null || strInputs.size() == 0) {
			return true;
		}
		if (strInputs.size() == 1 && strInputs.get(0).isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Rejects location or time fields that are list-valued.
	 */
	private void checkListFieldInLocationAndTimeFields(PPMSettings settings) {
		Variable field;
		for (int i = 0; i < settings.getLocationFieldList().size(); i++) {
			field = varList.getVar(settings.getLocationFieldList().get(i));
			if (field.isList()) {
				throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, field.getName());
			}
		}
		field = varList.getVar(settings.getTimeIndexField());
		if (field.isList()) {
			throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, field.getName());
		}
	}

	private void checkLocationFieldsNumber(PPMSettings settings) {
		if (settings.getLocationFieldList().size() != 2) {
			throw new ACException(ACStemMessages.SETTING_INVALID_LOCATION_FIELDS_NUM_2);
		}
	}

	private void checkPredictorsNumber(PPMSettings settings) {
		if (settings.getInputFieldList().size() == 0) {
			if (!settings.isIntercept()) {
				throw new ACException(ACStemMessages.SETTING_NO_PREDICTOR);
			} else {
				PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_INTERCEPT_ONLY_MODEL);
			}
		}
	}

	/**
	 * Example with sendWarning on: three inputs, all constant, send three warnings, and then the
	 * count equals the list size, so it throws. The zero-count guard keeps an empty,
	 * intercept-only input list from throwing.
	 */
	private void checkConstPredictors(PPMSettings settings, VarList varList) {
		int constPredictorCount = 0;
		for (int i : settings.getInputFieldList()) {
			if (varList.getVar(i).isConstant() && sendWarning) {
				constPredictorCount++;
				PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_CONST_PREDICTOR,
						varList.getVar(i).getName());
			}
		}
		if (constPredictorCount != 0 && settings.getInputFieldList().size() == constPredictorCount) {
			throw new ACException(ACStemMessages.SETTING_ALL_CONST_PREDICTORS);
		}
	}

	private void checkContLocationField(Variable locationVar) {
		if (!locationVar.isContinuous()) {
			throw new ACException(ACStemMessages.SETTING_CONT_LOCATION_FIELD, locationVar.getName());
		}
	}

	/**
	 * Location fields must be stored as Integer or Real.
	 */
	private void checkStorageForLocationField(Variable locationVar) {
		if ((locationVar.getStorage() != VariableStorage.Integer)
				&& (locationVar.getStorage() != VariableStorage.Real)) {
			throw new ACException(ACStemMessages.SETTING_STORAGE_LOCATION_FIELD, locationVar.getName());
		}
	}

	/**
	 * Unlike location fields, the time index accepts only Integer storage, not Real.
	 */
	private void checkStorageForTimeIndex(Variable timeVar) {
		if (timeVar.getStorage() != VariableStorage.Integer) {
			throw new ACException(ACStemMessages.SETTING_INTEGER_TIME_FIELD, timeVar.getName());
		}
	}

	private void checkContTimeIndexField(Variable timeVar) {
		if (!timeVar.isContinuous()) {
			throw new ACException(ACStemMessages.SETTING_CONT_TIME_FIELD, timeVar.getName());
		}
	}

	/**
	 * Storage is checked before measure level, so a String field reports the storage error first.
	 */
	private void checkAreaSizeField(Variable asVar) {
		if ((asVar.getStorage() != VariableStorage.Integer) && (asVar.getStorage() != VariableStorage.Real)) {
			throw new ACException(ACStemMessages.SETTING_STORAGE_AREASIZE_FIELD, asVar.getName());
		}
		if (!asVar.isContinuous()) {
			throw new ACException(ACStemMessages.SETTING_CONT_AREASIZE_FIELD, asVar.getName());
		}
	}

	private void checkCatTarget(Variable target) {
		if (target.isCategorical()) {
			throw new ACException(ACStemMessages.SETTING_CAT_TARGET, target.getName());
		}
	}

	private void checkConstTarget(Variable target) {
		if (target.isConstant()) {
			throw new ACException(ACStemMessages.SETTING_CONST_TARGET, target.getName());
		}
	}

	/**
	 * Example: with excludeStrCategories at 100, a categorical String field with 120 categories is
	 * excluded and its role is set to None. One with exactly 100 categories is kept, because the
	 * test is strictly greater.
	 */
	private boolean excludeStrCategoricalPredictor(PPMSettings settings, Variable predictor) {
		boolean ret = false;
		if (predictor.isCategorical() && (predictor.getStorage() == VariableStorage.String)
				&& predictor.getEncoder().getNumOfCategories() > settings.getExcludeStrPredictorCategories()) {
			ret = true;
			varList.getVar(predictor.getName()).setRole(VariableRole.None);
			if (sendWarning) {
				PPMMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_EXCLUDE_CATEGORICAL_PREDICTOR,
						predictor.getName(), settings.getExcludeStrPredictorCategories());
			}
		}
		return ret;
	}

	/**
	 * Example: with convertNumCategories at 24, a numeric categorical field with 30 categories is
	 * replaced by a new continuous Variable. The new variable keeps the same name, label and
	 * storage, uses a continuous encoder and has role Input.
	 */
	private boolean convertNumCategoricalPredictor(PPMSettings settings, VarList varList, int index) {
		boolean ret = false;
		Variable predictor = varList.getVar(index);
		if (predictor.isCategorical() && (predictor.getStorage() != VariableStorage.String)
				&& predictor.getEncoder().getNumOfCategories() > settings.getConvertNumPredictorCategories()) {
			ret = true;
			if (sendWarning) {
				PPMMessageService.getIntance().sendWarningMessage(
						ACStemMessages.ALG_CONVERT_NUM_CAT_PREDICTOR_TO_CONTINUOUES, predictor.getName(),
						settings.getConvertNumPredictorCategories());
			}
		}
		if (ret) {
			Variable cont = new Variable(predictor.getName(), predictor.getLabel(), MeasureLevel.Continuous);
			cont.setStorage(predictor.getStorage());
			cont.setEncoder(EncoderFactory.newContEncoder());
			cont.setRole(VariableRole.Input);
			varList.setVar(index, cont);
		}
		return ret;
	}
}
