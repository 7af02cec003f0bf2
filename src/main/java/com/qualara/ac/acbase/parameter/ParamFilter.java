package com.qualara.ac.acbase.parameter;

import com.qualara.analyticframework.api.parameters.Parameter;

/**
 * Chooses parameters, for example the settings an output writes out.
 */
public interface ParamFilter {

    /**
     * True when param is to be kept.
     */
    boolean accept(Parameter param);
}
