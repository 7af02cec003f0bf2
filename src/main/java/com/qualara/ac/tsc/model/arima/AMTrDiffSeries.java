package com.qualara.ac.tsc.model.arima;

import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;

/**
 * The series of an ARIMA model up to the end of a span: the transformed target, the transformed
 * and differenced target, and the transformed and differenced predictors.
 */
public class AMTrDiffSeries {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final TSDataSeries trY;
	private final TSDataSeries trDiffY;
	private final TSDataSeriesArray trDiffX = new TSDataSeriesArray();

	public AMTrDiffSeries(AMModel model, TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span) {
		int end = span.End();
		double[] z = new double[end];
		for (int t = 0; t < end; t++) {
			z[t] = t < span.Begin() ? Double.NaN : model.GetYTransformSpec().Transform(ySeries.get(t));
		}
		trY = new TSDataSeries(z);
		trDiffY = new TSDataSeries(model.getYDiff().Apply(z));
		for (int i = 0; i < model.XSeriesCount(); i++) {
			trDiffX.add(new TSDataSeries(model.TrDiffX(xSeriesArray.get(i), i)));
		}
	}

	public TSDataSeries GetTrYSeries() {
		return trY;
	}

	public TSDataSeries GetTrDiffYSeries() {
		return trDiffY;
	}

	public TSDataSeriesArray GetTrDiffXSeriesArray() {
		return trDiffX;
	}
}
