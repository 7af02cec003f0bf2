package com.qualara.ac.output.tree.output;

import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.dictionary.DerivedField;
import com.qualara.ac.output.xmldata.pmml.dictionary.Discretize;
import com.qualara.ac.output.xmldata.pmml.dictionary.DiscretizeBin;
import com.qualara.ac.output.xmldata.pmml.dictionary.Interval;

import java.util.List;

/**
 * A value of a field that bins a continuous field: the interval of the source field it stands
 * for. A field that is not binned, or a value that names no bin, is not binned.
 */
public class BinValue {
	private String variableName;
	private Interval interval;
	private boolean first;

	public BinValue(PMML pmml, String field, String value) {
		if (pmml == null || pmml.getTransformationDictionary() == null || field == null)
			return;
		DerivedField derived = pmml.getTransformationDictionary().getDerivedField(field);
		if (derived == null || derived.getDiscretizeList() == null)
			return;
		for (Discretize discretize : derived.getDiscretizeList()) {
			List<DiscretizeBin> bins = discretize.getDiscretizeBinList();
			for (int i = 0; bins != null && i < bins.size(); i++) {
				if (bins.get(i).getBinValue() != null && bins.get(i).getBinValue().equals(value)) {
					variableName = discretize.getField();
					interval = bins.get(i).getInterval();
					first = i == 0;
					return;
				}
			}
		}
	}

	public boolean isBinned() {
		return interval != null;
	}

	/**
	 * The binned (source) field.
	 */
	public String getVariableName() {
		return variableName;
	}

	public Interval.ClosureType getClosure() {
		return interval.getClosure();
	}

	public Double getLeftMargin() {
		return interval.getLeftMargin();
	}

	public Double getRightMargin() {
		return interval.getRightMargin();
	}

	/**
	 * True for the first bin, whose interval is open to the left.
	 */
	public boolean isFirst() {
		return first;
	}
}
