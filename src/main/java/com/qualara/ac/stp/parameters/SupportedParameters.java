/*
 * Declares every model option parse() reads, with its type, its default and, for numbers, its
 * allowed range. Everything is built once when the class loads, and getSupportedParameters hands
 * the result out. Each key must match the string parse() passes to ParamParser, including the
 * spelling of "spatialCovarianceMaxtrixMethod".
 */
package com.qualara.ac.stp.parameters;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * 模型参数定义及取值范围和默认值的设定
 * 
 */
public class SupportedParameters {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	/**
	 * Filled only by the static block below, before getSupportedParameters can be called.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		// The default is true, but parse() reads this option only when hasParam reports it as
		// present.
		supportParams
				.addBoolParam("enhanceFitRegression", true /* default */);

		// 目标字段
		supportParams.addStringParam("targetField", "");

		// 预测变量
		supportParams.addStringListParam("inputFieldList", new String[0]);

		// Location字段
		supportParams.addStringListParam("locationFieldList", new String[0]);

		// Time字段
		supportParams.addStringParam("timeIndexField", "");

		// 是否有截距项
		supportParams.addBoolParam("intercept", true);

		// 计算效应检验
		supportParams.addBoolParam("computeTypeIII", true);

		// 计算location点的聚类相关统计量
		supportParams.addBoolParam("computeLocationCluster", true);
		
		// 相似度阈值
		supportParams
				.addRealParam("similarityThreshold", 0.20, 0.0, 1.0, false, false);

		//计算聚类性质时最大应用到目标域的数量
		supportParams.addIntParam("topNCluster", 10, 1, 100, true, true);
		
		// STP计算时空间相关矩阵方法
		supportParams.addStringParam(
				"spatialCovarianceMaxtrixMethod",
				SpatialCovarianceMatrixMethod.VARIOGRAM_BASED.name(),
				new String[] { SpatialCovarianceMatrixMethod.VARIOGRAM_BASED.name(), 
								SpatialCovarianceMatrixMethod.EOF_BASED.name() });

		// 局部AR阶次
		supportParams.addIntParam("arLag", 1, 1, 5, true, true);

		// 变异函数模型阶数
		supportParams
				.addRealParam("variogramModelOrder", 2.0, 1.0, 2.0, true, true);

		//预测均值等于0的显著性水平
		supportParams
				.addRealParam("significanceLevel", 0.05, 0.0, 1.0, false, false);
		
		//模型结果预测时的置信区间
		supportParams
				.addRealParam("confidenceLevel", 95.0, 0.0, 100.0, false, false);

		//location点缺失比例
		supportParams
				.addRealParam("missingRecordsRatio", 0.05, 0.0, 1.0, false, false);

		// data size threshold
		supportParams.addIntParam("dataSizeThreshold", 5000, 0,
				Integer.MAX_VALUE, true, true);

		//计算容差
		supportParams
				.addRealParam("compTolerance", 1e-12, 0.0, Double.MAX_VALUE, false, true);

		// 排除字符型分类变量时的类别数阈值
		supportParams.addIntParam("excludeStrCategories", 100, 1,
				Integer.MAX_VALUE, true, true);

		// 数值型分类变量转换为测距型变量时的类别数阈值
		supportParams.addIntParam("convertNumCategories", 24, 1,
				Integer.MAX_VALUE, true, true);
		
		//模型效应检验的阈值
		supportParams.addIntParam("modelEffectTestThreshold", 300, 0, Integer.MAX_VALUE, true, true);
	}

	/**
	 * @return 获取支持的参数
	 */
	public static Parameters getSupportedParameters() {
		// Returns whatever the generator holds after the static block has run.
		return supportParams.getParameters();
	}
}
