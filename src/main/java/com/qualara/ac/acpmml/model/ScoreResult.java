package com.qualara.ac.acpmml.model;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

/**
 * A scored result: the predicted value of a target.
 */
public interface ScoreResult {

    /**
     * @return the predicted value, or null when none was set
     */
    DataVal getPrediction();

    /**
     * @return the target the prediction is for
     */
    Variable getTarget();
}
