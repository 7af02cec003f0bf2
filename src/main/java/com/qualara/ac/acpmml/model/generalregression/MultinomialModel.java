/*
 * Shared base for multinomial general regression models. It holds the target reference category,
 * the offset settings, and the per-category y and probability arrays that subclasses allocate in
 * finishSetup and overwrite while scoring.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acpmml.model.ScoreModel;

public abstract class MultinomialModel extends GeneralRegressionModel {

    /**
     * Returns the copyright.
     */
    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    protected String targetReferenceCategory = null;
    protected int offsetVariableIndex = -1;
    protected boolean useOffsetVarialbe = false;
    protected double offsetValue = 0.0;
    protected boolean useOffsetValue = false;
    protected double[] probability;
    protected double[] y;

    public MultinomialModel(ScoreModel other) {
        super(other);
    }

    @Override
    public void setTargetReferenceCategory(String category) {
        this.targetReferenceCategory = category;
    }

    @Override
    public String getTargetReferenceCategory() {
        return this.targetReferenceCategory;
    }

    @Override
    public void setOffsetVariableIndex(int index) {
        // Setting an offset index or value also switches on its use flag, so calling either setter
        // alone enables that offset.
        this.offsetVariableIndex = index;
        this.useOffsetVarialbe = true;
    }

    public int getOffSetVariableIndex() {
        return this.offsetVariableIndex;
    }

    @Override
    public void setOffsetValue(double offsetValue) {
        this.offsetValue = offsetValue;
        this.useOffsetValue = true;
    }

    @Override
    public double getOffsetValue() {
        return this.offsetValue;
    }

    /**
     * Number of target categories; subclasses size their per-category arrays with it and loop over
     * it when scoring.
     */
    public abstract int getTargetCategoryCount();
}
