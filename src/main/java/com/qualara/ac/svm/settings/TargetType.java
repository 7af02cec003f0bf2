package com.qualara.ac.svm.settings;

/**
 * What the SVM predicts: one of two categories, one of more than two (one against the rest
 * each), or a continuous value (support vector regression).
 */
public enum TargetType {
	Binary, MultiClass, Continuous;
}
