package com.qualara.ac.svm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.svm.base.ResultClassType;
import com.qualara.analyticframework.api.Traversable;

/**
 * What one pass of an SVM job gathers over the data: each mapper fills one from its cases, the
 * reducer merges them.
 */
public interface SVMMRResult extends ACSerializable {

	/**
	 * Adds the encoded cases.
	 */
	void updateForIterator(Traversable<double[]> iter);

	void merge(SVMMRResult other);

	/**
	 * Finishes the result after all parts are merged.
	 */
	void computeAfterMR();

	ResultClassType getType();
}
