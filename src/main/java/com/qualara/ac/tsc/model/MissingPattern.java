package com.qualara.ac.tsc.model;

/**
 * Where a series has missing values.
 */
public class MissingPattern {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Narrows the span to the points from the first to the last present value and tells whether a
	 * missing value remains inside it.
	 */
	public static void TSInitEndMissing(TSDataSeries series, TSSpan span, boolean[] embeddedMissing) {
		int begin = span.Begin();
		int end = span.End();
		while (begin < end && series.IsMissing(begin)) {
			begin++;
		}
		while (end > begin && series.IsMissing(end - 1)) {
			end--;
		}
		embeddedMissing[0] = false;
		for (int t = begin; t < end; t++) {
			if (series.IsMissing(t)) {
				embeddedMissing[0] = true;
				break;
			}
		}
		span.SetSpan(begin, end - begin, span.LeadTime() + span.End() - end);
	}
}
