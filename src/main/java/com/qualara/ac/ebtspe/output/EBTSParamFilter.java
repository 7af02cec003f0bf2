package com.qualara.ac.ebtspe.output;

import com.qualara.ac.acbase.ParamFilter;
import com.qualara.ac.ebtspe.setting.ParameterName;
import com.qualara.analyticframework.api.parameters.Parameter;

/**
 * Keeps the parameters the user gave out of the build settings written to the StatXML; the
 * internal job parameter is left out.
 */
public class EBTSParamFilter implements ParamFilter {
    @Override
    public boolean accept(Parameter param) {
        return !ParameterName.INTERNAL_CURRENT_JOB.equals(param.getName());
    }
}
