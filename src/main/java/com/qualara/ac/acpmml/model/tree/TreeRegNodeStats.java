package com.qualara.ac.acpmml.model.tree;

import com.qualara.ac.acmetadata.Variable;

/**
 * Node statistics of a regression tree: the predicted value and its standard deviation (from the
 * X-RegInfo extension; NaN when the node has none).
 */
public class TreeRegNodeStats extends AbstractNodeStats {

    private double stdDev = Double.NaN;

    public TreeRegNodeStats(Variable target) {
        super(target);
    }

    public double getStdDev() {
        return stdDev;
    }

    public void setStdDev(double stdDev) {
        this.stdDev = stdDev;
    }

    @Override
    public String toString() {
        return "TreeRegNodeStats [stdDev=" + stdDev + ", " + super.toString() + "]";
    }
}
