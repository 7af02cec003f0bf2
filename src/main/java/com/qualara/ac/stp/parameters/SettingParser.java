/*
 * Checks the raw model parameters against the dataset's variable list and builds an STPSettings
 * object from them, throwing ACException at the first rule that fails. parse() resolves each field
 * name to a column index through FindAndCheckFieldname, then checks it in a fixed order: target,
 * predictors, location fields, time index. Each later role is checked against the indices already
 * stored in the settings. parse() also changes the shared VarList: it sets excluded string
 * predictors to role None and swaps high-cardinality numeric categorical predictors for continuous
 * variables. sendWarning turns on the overlap checks and most warning messages.
 */
package com.qualara.ac.stp.parameters;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.stp.base.STPMessageService;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

/**
 * 模型参数解析器，
 * 对模型参数进行解析，检查参数是否符合模型运行的要求
 * 
 */
public class SettingParser {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	

	/**
	 * Shared with the caller; parse() changes variables in place and replaces entries through
	 * setVar.
	 */
	private VarList varList;
	private Parameters parameters;
	/**
	 * When false, parse() skips the duplicate and overlap checks and most warnings, and
	 * checkConstPredictors counts no constants.
	 */
	private boolean sendWarning = false;

	/**
	 * 构造函数
	 * 
	 * @param varList
	 *            数据集中的变量信息
	 * @param parameters
	 *            模型参数
	 */
	public SettingParser(VarList varList, Parameters parameters,
			boolean sendWarning) {
		this.varList = varList;
		this.parameters = parameters;
		this.sendWarning = sendWarning;
	}

	/**
	 * 构造函数
	 * @param varList: 数据集中的变量信息
	 * @param parameters: 模型参数
	 */
	public SettingParser(VarList varList, Parameters parameters) {
		this.varList = varList;
		this.parameters = parameters;
		this.sendWarning = false;
	}
	
	/**
	 * 检查当前的变量是否在已经使用的变量中重复，如果已经存在抛出异常
	 * @param fieldList: 已经使用变量列表
	 * @param field: 当前要检查的变量
	 * @param fieldName: 当前检查的变量的变量名
	 * @param settingName: 当前正在检查的参数名
	 */
	private void checkDuplicatedField(final List<Integer> fieldList, final int field, final String fieldName, final String settingName) {
		// The int is boxed to Integer, so List.indexOf(Object) matches by value rather than
		// treating field as a position.
		if (fieldList.indexOf(field) >= 0) {
			throw new ACException(
					ACStemMessages.SETTING_DUPLICATED_FIELD,
					new Object[] {fieldName, settingName});
		}
	}
	
	/**
	 * 在指定的列表中检查是否已经使用过该字段，如果使用过抛出异常
	 * @param fieldList: 已经使用变量列表
	 * @param field: 当前要检查的变量
	 * @param fieldName: 当前检查的变量的变量名
	 * @param settingName: 当前正在检查的参数名
	 */
	private void checkUsedField(final List<Integer> fieldList, final int field, final String fieldName, final String settingName) {
		// Same test as checkDuplicatedField, but reports SETTING_USED_FIELD because the index was
		// claimed by a different setting.
		if (fieldList.indexOf(field) >= 0) {
			throw new ACException(
					ACStemMessages.SETTING_USED_FIELD,
					new Object[] {fieldName, settingName});
		}
	}
	
	/**
	 * 检查两个字段是否相同，相同则抛出异常
	 * @param oldIndex: 要比较的字段1
	 * @param curindex: 要比较的字段2
	 * @param fieldName: 当前检查的变量的变量名
	 * @param settingName: 当前正在检查的参数名
	 */
	private void checkUsedField(final int oldIndex, final int curindex, final String fieldName, final String settingName) {
		// Overload used for single-index roles such as the target field.
		if (oldIndex == curindex) {
			throw new ACException(
					ACStemMessages.SETTING_USED_FIELD,
					new Object[] {fieldName, settingName});
		}
	}
	/**
	 * 解析并检查模型参数
	 * 
	 * @return 解析后的模型参数
	 */
	public STPSettings parse() {
		// The order matters: the target must be stored before predictors are compared with it, and
		// the predictor and location lists must be filled before the time index is checked against
		// them.
		ParamParser parser = ParamParser.getParser(this.parameters);
		STPSettings settings = new STPSettings();
		String temp;

		// field Target
		temp = parser.getString("targetField");
		// Both null and "" count as missing, so the default of "" from SupportedParameters fails
		// here.
		if (temp == null || temp.isEmpty()) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED,
					new Object[] { "targetField" });
		}

		// Throws if the name is not in the data model, so every index stored in the settings is
		// valid.
		int targetField = FindAndCheckFieldname(this.varList, temp);
		settings.setTargetField(targetField);

		// 数据集中的目标列不能是分类变量
		checkCatTarget(varList.getVar(targetField));

		// 数据集中的目标列不能是常量
		checkConstTarget(varList.getVar(targetField));

		// 转换字符型分类变量的阈值
		settings.setExcludeStrPredictorCategories(parser
				.getInt("excludeStrCategories"));
		// 转换数值型分类变量的阈值
		settings.setConvertNumPredictorCategories(parser
				.getInt("convertNumCategories"));
		
		// 是否有截距项
		settings.setIntercept(parser.getBool("intercept"));

		// 有效性检查
		List<String> inputs = parser.getStringList("inputFieldList");
		// An absent list, an empty list or [""] all skip the loop; checkPredictorsNumber then
		// decides whether that is allowed.
		if (!isEmptyOfStringList(inputs)) {

			for (String inputName : inputs) {

				int predictor = FindAndCheckFieldname(this.varList, inputName);

				// 预测变量重复
				if (this.sendWarning) {
					// Only predictors that were kept are in the list, so repeating an excluded
					// string predictor is not caught.
					checkDuplicatedField(settings.getInputFieldList(), predictor, inputName, "inputFieldList");

					// 预测变量是目标列
					checkUsedField(settings.getTargetField(), predictor, inputName, "inputFieldList");
				}								

				// 判断是否要将字符型分类变量排除在模型之外，如果返回为true说明需要排除
				if (!excludeStrCategoricalPredictor(settings,
						this.varList.getVar(predictor))) {
					// Kept predictors are added in input order. The conversion below then runs on
					// every predictor, but an excluded one has String storage and never meets its
					// condition.
					settings.getInputFieldList().add(predictor);
						
				}
				
				// 判断是否要将数值型分类变量进行转换
				convertNumCategoricalPredictor(settings, this.varList, predictor);

			}
		}

		// 需要有预测变量
		checkPredictorsNumber(settings);

		// field Location field
		List<String> location_fields = parser
				.getStringList("locationFieldList");

		// Unlike predictors, location fields are required: [""] is rejected here as well.
		if (isEmptyOfStringList(location_fields)) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED,
					new Object[] { "locationFieldList" });
		}

		// 有效性检查
		for (String locatioString : location_fields) {
			// Checked against the target, then against the predictors kept so far.
			int fieldId = FindAndCheckFieldname(this.varList, locatioString);

			if (this.sendWarning) {
				// location fields重复
				checkDuplicatedField(settings.getLocationFieldList(), fieldId, locatioString, "locationFieldList");

				// location fields是目标列
				checkUsedField(settings.getTargetField(), fieldId, locatioString, "locationFieldList");

				// location fields是预测变量
				checkUsedField(settings.getInputFieldList(), fieldId, locatioString, "locationFieldList");
			}
			
			// Added before the type and storage checks, so a failing field is already in the list
			// when the exception is thrown.
			settings.getLocationFieldList().add(fieldId);
			

			// 必须为测距型变量
			checkContLocationField( this.varList.getVar(fieldId));

			// 存储类型只能为Integer或Double，不能为字符型
			checkStorageForLocationField(this.varList.getVar(fieldId));
		}
		
		// location fields的数量检查
		checkLocationFieldsNumber(settings);

		// field Time
		temp = parser.getString("timeIndexField");

		// Required in the same way as targetField.
		if (temp == null || temp.isEmpty()) {
			throw new ACException(ACStemMessages.SETTING_IS_REQUIRED,
					new Object[] { "timeIndexField" });
		}

		// With sendWarning on, the time index must not repeat the target, a kept predictor or any
		// location field.
		int timeIndexField = FindAndCheckFieldname(this.varList, temp);

		// Checked against the target, the kept predictors and the location fields.
		if (this.sendWarning) {
			// timeIndexField在其他用途的变量中存在
			// timeIndexField是目标列
			checkUsedField(settings.getTargetField(), timeIndexField, temp, "timeIndexField");

			// timeIndexField是预测变量
			checkUsedField(settings.getInputFieldList(), timeIndexField, temp, "timeIndexField");

			// timeIndexField是location fields
			checkUsedField(settings.getLocationFieldList(), timeIndexField, temp, "timeIndexField");
		}

		// The list-field check further down reads this value back from the settings, so it must be
		// set first.
		settings.setTimeIndexField(timeIndexField);

		// 必须为测距型变量
		checkContTimeIndexField(this.varList.getVar(timeIndexField));

		// 存储类型只能为Integer，不能为字符型、Double
		checkStorageForTimeIndex(this.varList.getVar(timeIndexField));

		// 检查Location和Time字段中是否存在数组变量
		checkListFieldInLocationAndTimeFields(settings);

		// The remaining options are copied as they are, except confidenceLevel. It is entered as a
		// percentage and stored as its complement fraction: 95 becomes (100 - 95) / 100 = 0.05.
		settings.setComputeTypeIII(parser.getBool("computeTypeIII"));
		
		//是否计算Location聚类相关统计量
		settings.setComputeLocationCluster(parser.getBool("computeLocationCluster"));
		
		//计算聚类矩阵时，最大应用到目标域的数量
		settings.setTopNCluster(parser.getInt("topNCluster"));
		
		//locationFiels的相似性阈值
		settings.setSimilarityThreshold(parser.getDouble("similarityThreshold"));
		
		//空间相关的协方差矩阵的计算方法
		settings.setSpatialCovarianceMatrixMethod(SpatialCovarianceMatrixMethod.fromString(parser.getString("spatialCovarianceMaxtrixMethod")));
				
		//Ar计算阶数
		settings.setArLag(parser.getInt("arLag"));

		//变异函数模型计算阶数
		settings.setVariogramModelOrder(parser.getDouble("variogramModelOrder"));
		
		//均值为0检验时的显著性水平
		settings.setSignificanceLevel(parser.getDouble("significanceLevel"));
		
		//模型效果预测时置信区间设置
		settings.setConfidenceLevel((100.0 - parser.getDouble("confidenceLevel")) / 100.0);

		//location field的缺失比例
		settings.setMissingRecordsRatio(parser.getDouble("missingRecordsRatio"));
		
		//数据量阈值
		settings.setDataSizeThreshold(parser.getInt("dataSizeThreshold"));

		//计算容差
		settings.setComputeTolerance(parser.getDouble("compTolerance"));

		// The constant-predictor check runs after the conversions above, so it sees any continuous
		// replacements put into the VarList.
		settings.setModelEffectThreshold(parser.getInt("modelEffectTestThreshold"));

		// 数据集中的常量不能作为预测变量
		checkConstPredictors(settings, this.varList);

		// 是否增强拟合点
		if (parser.hasParam("enhanceFitRegression")) {
			// Read only when present; otherwise STPSettings keeps its own value for this option.
			settings.setEnhanceFitRegression(parser.getBool("enhanceFitRegression"));
		}

		return settings;
	} 

	/**
	 * 通过名字在数据集中查找对应的索引，如果不存在抛出异常
	 * 
	 * @param varList 数据集
	 * @param temp 要查找的名字
	 * @return 字段索引
	 */
	private int FindAndCheckFieldname(VarList varList, String temp) {
		int ret = varList.indexOf(temp);

		// VarList.indexOf returns -1 when the name is not found.
		if (ret == -1) {
			throw new ACException(
					ACStemMessages.SETTING_FIELD_NAME_NOT_EXISTED_IN_DATAMODEL,
					new Object[] { temp });
		}

		return ret;
	}

	/**
	 * 判断一个字符串列表是否为空（可能列表中只有一个元素，但该元素值为空）
	 * 
	 * @param inputs
	 *            字符串列表参数值
	 * @return 是否为空
	 */
	private boolean isEmptyOfStringList(List<String> inputs) {
		if (inputs == null || inputs.size() == 0) {
			return true;
		}
		// A one-element list holding an empty string counts as empty. A single element of null is
		// not handled here, because isEmpty() is called on it.
		if (inputs.size() == 1 && inputs.get(0).isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * 检查是否包含数组变量
	 * 
	 * @param settings
	 *            模型参数
	 */
	private void checkListFieldInLocationAndTimeFields(STPSettings settings) {
		// Location fields and the time index must each be a single-value variable, not a list.
		for (int i = 0; i < settings.getLocationFieldList().size(); i++) {
			Variable var = this.varList.getVar(settings.getLocationFieldList().get(i));
			if (var.isList()) {
				throw new ACException(
						ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
						new Object[] { var.getName() });
			}
		}

		Variable var = this.varList.getVar(settings.getTimeIndexField());
		if (var.isList()) {
			throw new ACException(
					ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
					new Object[] { var.getName() });
		}
	}

	/**
	 * 检查Location字段个数是否满足要求
	 * 
	 * @param settings 模型参数
	 */
	private void checkLocationFieldsNumber(STPSettings settings) {
		// Only 2 or 3 location fields are accepted; 1 or 4 throws.
		if (settings.getLocationFieldList().size() < 2 || settings.getLocationFieldList().size() > 3) {
			throw new ACException(
					ACStemMessages.SETTING_INVALID_LOCATION_FIELDS_NUM,
					new Object[] {});
		}
	}

	/**
	 * 检查预测变量的数量是否满足要求
	 * 
	 * @param settings 模型参数
	 */
	private void checkPredictorsNumber(STPSettings settings) {
		if (settings.getInputFieldList().size() == 0) {
			// With no predictors left (none given, or all excluded), an intercept-only model is
			// allowed but triggers a warning; without an intercept there is nothing to fit.
			if (!settings.isIntercept()) {
				throw new ACException(ACStemMessages.SETTING_NO_PREDICTOR,
						new Object[] {});
			}

			// This warning is sent whatever the value of sendWarning.
			STPMessageService
					.getIntance()
					.sendWarningMessage(
							ACStemMessages.ALG_INTERCEPT_ONLY_MODEL,
							new Object[] {});

		}
	}

	/**
	 * 检查常量预测变量的数量 <br>
	 * 当所有预测变量都是常量时抛出异常
	 * 
	 * @param settings
	 *            模型参数
	 * @param varList
	 *            数据集中的变量
	 */
	private void checkConstPredictors(STPSettings settings, VarList varList) {
		int constNum = 0;

		for (int predictor :  settings.getInputFieldList()) {
			// A constant is counted only when sendWarning is true, so the all-constant rule below
			// can fire only in that mode.
			if (varList.getVar(predictor).isConstant() && this.sendWarning) {
				constNum++;
				STPMessageService.getIntance().sendWarningMessage(
									ACStemMessages.ALG_CONST_PREDICTOR,
									new Object[] { varList.getVar(predictor).getName() });
			}
								
		}

		// Example: 3 predictors, all constant, gives constNum 3, equal to the size, so it throws.
		// With 2 of 3 constant it only warns. With 0 predictors constNum stays 0 and nothing is
		// thrown.
		if (constNum != 0
				&& settings.getInputFieldList().size() == constNum) {
			throw new ACException(ACStemMessages.SETTING_ALL_CONST_PREDICTORS,
					new Object[] {});
		}
	}

	/**
	 * 检查Location字段是否为测距型
	 * 
	 * @param var
	 *            要检查的字段
	 */
	private void checkContLocationField(Variable var) {
		if (!var.isContinuous()) {
			throw new ACException(ACStemMessages.SETTING_CONT_LOCATION_FIELD,
					new Object[] { var.getName() });
		}
	}

	/**
	 * 检查Location字段的存储类型是否正确
	 * 
	 * @param var
	 *            要检查的字段
	 */
	private void checkStorageForLocationField(Variable var) {
		// Location values must be numeric: Integer or Real storage passes, String fails.
		if (var.getStorage() != VariableStorage.Integer
				&& var.getStorage() != VariableStorage.Real) {
			throw new ACException(ACStemMessages.SETTING_STORAGE_LOCATION_FIELD,
					new Object[] { var.getName() });
		}
	}

	/**
	 * 检查timeIndex的字段的存储类型是否正确（只支持Integer类型，不能是Double）
	 * 
	 * @param var
	 *            要检查的字段
	 */
	private void checkStorageForTimeIndex(Variable var) {
		// Stricter than location fields: Real storage is rejected.
		if (var.getStorage() != VariableStorage.Integer) {
			throw new ACException(ACStemMessages.SETTING_INTEGER_TIME_FIELD,
					new Object[] { var.getName() });
		}
	}

	/**
	 * 检查timeIndex字段是否为测距型
	 * 
	 * @param var
	 *            要检查的字段
	 */
	private void checkContTimeIndexField(Variable var) {
		if (!var.isContinuous()) {
			throw new ACException(ACStemMessages.SETTING_CONT_TIME_FIELD,
					new Object[] { var.getName() });
		}
	}

	/**
	 * 检查目标字段是否为分类变量，是则抛出异常
	 * 
	 * @param var
	 *            要检查的字段
	 */
	private void checkCatTarget(Variable var) {
		// The target must be continuous (not categorical) and must vary.
		if (var.isCategorical()) {
			throw new ACException(ACStemMessages.SETTING_CAT_TARGET,
					new Object[] { var.getName() });
		}
	}

	/**
	 * 检查目标字段是否为常量
	 * 
	 * @param var
	 *            要检查的字段
	 */
	private void checkConstTarget(Variable var) {
		if (var.isConstant()) {
			throw new ACException(ACStemMessages.SETTING_CONST_TARGET,
					new Object[] { var.getName() });
		}
	}

	/**
	 * 检查预测变量是否为字符型分类变量；其类别数不能超过指定的阈值，超过则排除
	 * 
	 * @param settings
	 *            模型参数，包含类别数的阈值
	 * @param var
	 *            要检查的字段
	 * @return 如果当前字段需要排除返回true，否则返回false
	 */
	private boolean excludeStrCategoricalPredictor(STPSettings settings,
			Variable var) {
		boolean ret = false;
		// Example with the default threshold of 100: a string categorical with 101 categories is
		// excluded, one with 100 is kept.
		if (var.isCategorical()
				&& var.getStorage() == VariableStorage.String
				&& var.getEncoder().getNumOfCategories() > settings
						.getExcludeStrPredictorCategories()) {
			ret = true;
			// The variable is looked up again by name in the shared VarList, so the role change
			// stays in the dataset the caller holds.
			this.varList.getVar(var.getName()).setRole(VariableRole.None);

			// The exclusion happens even when sendWarning is false; only the message is skipped.
			if (this.sendWarning) {
				STPMessageService.getIntance().sendWarningMessage(
					ACStemMessages.ALG_EXCLUDE_CATEGORICAL_PREDICTOR,
					new Object[] { var.getName(),
						settings
								.getExcludeStrPredictorCategories() });
			}
		}
		return ret;
	}

	/**
	 * 检查预测变量是否为数值型分类变量；其类别数超过指定的阈值时，
	 * 转变为测距型变量
	 * 
	 * @param settings
	 *            模型参数，包含类别数的阈值
	 * @param varList
	 *            数据集
	 * @param predictor
	 *            要检查的字段的索引
	 * @return 如果当前字段被转换返回true，否则返回false
	 */
	private boolean convertNumCategoricalPredictor(STPSettings settings,
			VarList varList, int predictor) {
		boolean ret = false;
		Variable var = varList.getVar(predictor);
		// Example with the default threshold of 24: a numeric categorical with 25 categories is
		// converted, one with 24 is kept categorical.
		if (var.isCategorical()
				&& var.getStorage() != VariableStorage.String
				&& var.getEncoder().getNumOfCategories() > settings
						.getConvertNumPredictorCategories()) {
			ret = true;

			if (this.sendWarning) {
				STPMessageService
						.getIntance()
						.sendWarningMessage(
								ACStemMessages.ALG_CONVERT_NUM_CAT_PREDICTOR_TO_CONTINUOUES,
								new Object[] {
										var.getName(),
										settings.getConvertNumPredictorCategories() });
			}
		}
		// The replacement keeps the name, label and storage but gets continuous measure, a
		// continuous encoder and role Input. Because it is stored at the same index, the indices
		// already in the settings still point to it.
		if (ret) {
			Variable contVar = new Variable(var.getName(), var.getLabel(),
					MeasureLevel.Continuous);
			contVar.setStorage(var.getStorage());
			contVar.setEncoder(EncoderFactory.newContEncoder());
			contVar.setRole(VariableRole.Input);
			varList.setVar(predictor, contVar);
		}
		return ret;
	}
}
