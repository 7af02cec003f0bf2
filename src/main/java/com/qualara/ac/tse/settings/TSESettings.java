package com.qualara.ac.tse.settings;

import com.qualara.ac.tse.transformation.TransformationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the series transformation: the transformations to apply to each row of values, in
 * order (none by default).
 */
public class TSESettings {

    private List<TransformationType> transformationTypes = new ArrayList<TransformationType>();

    public List<TransformationType> getTransformationTypes() {
        return transformationTypes;
    }

    public void setTransformationTypes(List<TransformationType> transformationTypes) {
        this.transformationTypes = transformationTypes == null ? new ArrayList<TransformationType>() : transformationTypes;
    }
}
