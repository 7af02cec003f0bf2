package com.qualara.ac.srf.extractstats.saxhelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A derived field of a PMML transformation dictionary: its name, the extension naming the field
 * it derives from, and the upper bounds of its bins when it discretizes that field.
 */
public class DerivedVariable {

    /**
     * The vendor extension of a derived field: the transformation and the source field.
     */
    public static class Extension {
        private String fieldRef;
        private String transformationType;

        public String getFieldRef() {
            return fieldRef;
        }

        public String getTransformationType() {
            return transformationType;
        }
    }

    private String name;
    private Extension extension;
    private List<Double> cutpoints = new ArrayList<Double>();

    public DerivedVariable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Extension getExtension() {
        return extension;
    }

    void setFieldRef(String fieldRef) {
        if (extension == null) {
            extension = new Extension();
        }
        extension.fieldRef = fieldRef;
    }

    void setTransformationType(String type) {
        if (extension == null) {
            extension = new Extension();
        }
        extension.transformationType = type;
    }

    /**
     * @return the right margins of the bins, in order; the last bin has none
     */
    public List<Double> getCutpoints() {
        return cutpoints;
    }
}
