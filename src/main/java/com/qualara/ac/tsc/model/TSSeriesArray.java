package com.qualara.ac.tsc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The future values of the predictors of a model, one array per predictor in the model's order.
 */
public class TSSeriesArray {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final List<double[]> series = new ArrayList<double[]>();

	public void AddSeries(double[] values) {
		series.add(values);
	}

	public int Count() {
		return series.size();
	}

	public double[] GetSeries(int index) {
		return series.get(index);
	}
}
