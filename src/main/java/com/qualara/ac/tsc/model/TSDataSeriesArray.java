package com.qualara.ac.tsc.model;

import java.util.ArrayList;

/**
 * The predictor series of a model, in the model's order.
 */
public class TSDataSeriesArray extends ArrayList<TSDataSeries> {
	private static final long serialVersionUID = 1L;

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
}
