package com.qualara.ac.svm.base;

/**
 * Kinds of map/reduce result of an SVM build; a result container writes it first so the reader
 * knows which result class to read.
 */
public enum ResultClassType {
	Initial, PostEstimationFirst, PostEstimationSecond;
}
