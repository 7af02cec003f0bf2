/*
 * Holds the cut points of an equal-frequency binning rule and a flag for whether the bin above the
 * last cut point is output. Points are appended with add, then tidied in place by
 * removeRepeatedValues and removePossibleEmptyBins, which treat the list as ascending.
 * isConstantAfterRule reports when what remains yields a single bin.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

public class BinningRule extends AbstractTransformRule implements TransformRule, Cloneable {
	private List<Double> cutPoints;
	/**
	 * Starts true and is cleared only by removePossibleEmptyBins, when it cannot drop the sole cut
	 * point.
	 */
	private boolean isOutputLastBin;

	public BinningRule() {
		super();
		this.cutPoints = new ArrayList<Double>();
		this.isOutputLastBin = true;
	}

	public void add(double value) {
		this.cutPoints.add(value);
	}

	public void removeRepeatedValues() {
		for(int i=0; i < cutPoints.size() -1;) { //Since we remove repeated element, we don't always increase i.
			// Drops the next point when it lies less than 1e-14 above the current one, or anywhere
			// below it, so [1.0, 1.0, 1.0, 2.0] becomes [1.0, 2.0].
			if(cutPoints.get(i + 1) - cutPoints.get(i) < 1e-14) {
                this.cutPoints.remove(i + 1);
            } else {
                i++;
            }
		}
	}

	public void removePossibleEmptyBins(double maxValue, double tol) {
		if (cutPoints.size() > 0) {
            int lastIndex = cutPoints.size() - 1;
            double lastPoint = cutPoints.get(lastIndex);
            // No data lies above the last point, so its top bin would be empty: with cuts [2, 5],
            // maxValue 5 and tol 1e-6 the 5 is removed; a lone point is kept and the last bin is
            // switched off instead.
            if (maxValue <= lastPoint + tol) {
                if (cutPoints.size() == 1) {
                    this.isOutputLastBin = false;
                } else {
                    cutPoints.remove(lastIndex);
                }
            }
        }
	}

	@Override
	public TransformType getType() {
		return TransformType.EQUAL_FREQUENCY_BINNING;
	}

	@Override
	public DataVal apply(DataVal dataVal) {
		throw new UnsupportedOperationException();
	}
	
	public List<Double> getCutPoints() {
		return cutPoints;
	}

	public boolean isOutputLastBin() {
		return isOutputLastBin;
	}

	/**
	 * super.clone() copies fields only, so the cutPoints list is copied separately for the clone.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public BinningRule clone() {

        BinningRule result = null;
        try {
            result = (BinningRule) super.clone();
            result.cutPoints = new ArrayList<Double>(this.cutPoints);
        } catch (CloneNotSupportedException e) {
            throw new ACException(Messages.CLONE_NOT_SUPPORTED);
        }
        return result;
    }

	public boolean isConstantAfterRule() {
		boolean result = false;
		// && binds tighter than ||, so the result is constant with no cut points, or with one
		// point whose upper bin is suppressed.
		result = this.cutPoints.isEmpty() || this.cutPoints.size()==1 && !this.isOutputLastBin;
		return result;
	}

}
