/*
 * Holds a random-forest model definition: a Segmentation (the method that combines segment results
 * plus the segment list) and a scorable flag, layered on the parent link, name, mining function
 * and algorithm that BaseModel keeps. Its one piece of logic, getPossibleResultDescriptors, uses
 * the inherited target variable and settings to pick which result columns scoring can produce.
 */
package com.qualara.ac.acpmml.model.randomforest;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;

import java.util.ArrayList;
import java.util.List;

/**
 * RandomForestModel
 */
public class RandomForestModel extends BaseModel {
    /**
     * copyright
     *
     * @return String:
     */
    @Override
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Stays null until setSegmentation is called, so getSegmentation and toString can return or
     * print null.
     */
    private Segmentation segmentation = null;
    private boolean isScorable = false;

    /**
     * constructor
     *
     * @param modelName     -
     * @param functionName  -
     * @param algorithmName -
     * @param isScorable    -
     * @param parent        -
     */
    public RandomForestModel(String modelName, MiningFunction functionName, String algorithmName, boolean isScorable,
            ScoreModel parent) {
        // The parent is handed to BaseModel before the inherited setters store the name, mining
        // function and algorithm.
        super(parent);
        this.setModelName(modelName);
        this.setFunctionName(functionName);
        this.setAlgorithmName(algorithmName);
        this.isScorable = isScorable;
    }

    /**
     * isScorable
     *
     * @return whether the model is scorable
     */
    public boolean isScorable() {
        return this.isScorable;
    }

    /**
     * setScorable
     *
     * @param isScorable whether the model is scorable
     */
    public void setScorable(boolean isScorable) {
        this.isScorable = isScorable;
    }

    /**
     * getSegmentation
     *
     * @return the segmentation
     */
    public Segmentation getSegmentation() {
        return this.segmentation;
    }

    /**
     * setSegmentation
     *
     * @param segment the segmentation to set
     */
    public void setSegmentation(Segmentation segment) {
        this.segmentation = segment;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "RandomForestModel [segmentation=" + this.segmentation + ", isScorable=" + this.isScorable + "]";
    }

    /**
     * A predicted value is offered when prediction or output-all is set; a confidence is offered
     * only for a non-continuous target. For example, a categorical target with only output-all
     * yields [PredictedValue, Confidence], while a continuous target with only confidence set
     * yields an empty list.
     */
    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();
        // Dereferences target, so target must be set before this runs.
        VariableStorage targetStorage = this.target.getStorage();
        if (this.settings.isPrediction() || this.settings.isOutputAll()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, this.target.getName(), targetStorage));
        }
        if (!this.target.isContinuous() && (this.settings.isConfidence() || this.settings.isOutputAll())) {
            result.add(new ScoreResultDescriptor(ScoreResultType.Confidence, this.target.getName(), this.target
                    .getStorage()));
        }
        // The predicted-value descriptor, when present, always comes before the confidence
        // descriptor.
        return result;
    }
}
