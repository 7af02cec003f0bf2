package com.qualara.ac.acpmml.transformations;

/**
 * The type of expressions
 */
public enum ExpressionType {

	/**
	 * One constant per kind of expression. Each implementation's getType returns its own constant.
	 */
	Constant, FieldRef, NormContinuous, NormDiscrete, Discretize, MapValues, Apply, Aggregate, Lag;
}
