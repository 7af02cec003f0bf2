package com.qualara.ac.outputdeprecated.base.impl;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.LinkedHashMap;
import java.util.Map;

public class OutputParamUtil {

    private OutputParamUtil() {
    }

    /**
     * The requested artifacts by name: each entry of the "artifacts" list is a struct with a
     * "name". Entries without a name are skipped; no "artifacts" gives an empty map.
     */
    public static Map<String, StructParamValue> parseArtifacts(Parameters params) {
        Map<String, StructParamValue> artifacts = new LinkedHashMap<String, StructParamValue>();
        Parameter list = params.getParameter("artifacts");
        if (list == null || !(list.getValue() instanceof ListParamValue))
            return artifacts;
        for (ParamValue value : (ListParamValue) list.getValue()) {
            if (!(value instanceof StructParamValue))
                continue;
            StructParamValue artifact = (StructParamValue) value;
            Parameter name = artifact.get("name");
            if (name != null && name.getRawValue() != null)
                artifacts.put(name.getRawValue().toString(), artifact);
        }
        return artifacts;
    }
}
