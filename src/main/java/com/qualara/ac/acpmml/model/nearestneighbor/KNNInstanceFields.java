package com.qualara.ac.acpmml.model.nearestneighbor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The PMML InstanceFields element: the instance fields by field name, in document order.
 */
public class KNNInstanceFields {

    private final Map<String, KNNInstanceField> instanceFields = new LinkedHashMap<String, KNNInstanceField>();

    public void addInstanceFields(String name, KNNInstanceField field) {
        instanceFields.put(name, field);
    }

    public Map<String, KNNInstanceField> getInstanceFields() {
        return instanceFields;
    }
}
