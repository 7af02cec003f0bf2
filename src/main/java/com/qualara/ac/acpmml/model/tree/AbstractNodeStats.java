/*
 * Holds the statistics common to a tree node: its predicted value, target variable, node id, the
 * id of its default child, its record count, and the indexes of its largest child and of its child
 * with the highest confidence. TreeModel reads these through ScoreNodeStats while it walks the
 * tree. The two child indexes start at -1 until a setter stores a real index.
 */
package com.qualara.ac.acpmml.model.tree;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

/**
 * Abstract class for NodeStatistics
*/
public abstract class AbstractNodeStats implements ScoreNodeStats {
    public String copyright() {
        return "Copyright Acme Vendor 2011";
    }


    protected DataVal predition;
    protected Variable target;
    protected String id;
    protected String defaultChild;
    /**
     * Weighted node size; TreeModel divides a child's count by its parent's count when it weighs
     * child confidences.
     */
    protected double recordCount = 0d;
    /**
     * Index into the owning node's children, not a node id. TreeModel follows it when no
     * missing-value strategy case matches.
     */
    protected int biggestChild = -1;
    protected int maxConfChild = -1;

    /**
     * Only the target is set here; the id, prediction and default child stay null until their
     * setters run.
     */
    public AbstractNodeStats(Variable target) {
        this.target = target;
    }

    @Override
    public DataVal getPrediction() {
        return predition;
    }

    public void setPrediction(DataVal predition) {
        this.predition = predition;
    }

    @Override
    public Variable getTarget() {
        return target;
    }

    public void setTarget(Variable target) {
        this.target = target;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDefaultChild() {
        return defaultChild;
    }

    public void setDefaultChild(String child) {
        this.defaultChild = child;
    }

    @Override
    public double getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(double count) {
        this.recordCount = count;
    }

    @Override
    public int getBiggestChild() {
        return biggestChild;
    }

    public void setBiggestChild(int childIndex) {
        this.biggestChild = childIndex;
    }

    @Override
    public int getChildOnMaxConfidence() {
        return maxConfChild;
    }

    public void setChildOnMaxConfidence(int childIndex) {
        this.maxConfChild = childIndex;
    }

    @Override
    public String toString() {
        // A null target prints as an empty name, so toString works on a partly built instance.
        return "AbstractNodeStats [biggestChild=" + biggestChild + ", defaultChild=" + defaultChild + ", id=" + id + ", maxConfChild=" + maxConfChild +
                ", predition=" + predition + ", recordCount=" + recordCount + ", target=" + (target != null ? target.getName() : "") + "]";
    }
}
