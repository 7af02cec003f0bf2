package com.qualara.ac.acpmml.common;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;

/**
 * A ResultField of an embedded model (PMML 3.x): a named result of the embedded model that later
 * models of the chain can read like an input field.
 */
public class ResultField extends Variable {

    private static final long serialVersionUID = 1L;

    protected ResultFeature resultFeature = ResultFeature.predictedValue;

    /**
     * @param name the field name
     * @param mLevel the measurement level of the result
     * @param storage the storage of the result
     * @param feature the result feature the field carries
     */
    public ResultField(String name, MeasureLevel mLevel, VariableStorage storage, ResultFeature feature) {
        super(name, name, mLevel);
        setStorage(storage);
        this.resultFeature = feature;
    }

    public ResultFeature getResultFeature() {
        return resultFeature;
    }

    public void setResultFeature(ResultFeature resultFeature) {
        this.resultFeature = resultFeature;
    }
}
