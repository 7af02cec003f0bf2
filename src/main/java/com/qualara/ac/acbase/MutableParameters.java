package com.qualara.ac.acbase;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

/**
 * Changeable parameters under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.parameter.MutableParameters.
 */
public class MutableParameters extends com.qualara.ac.acbase.parameter.MutableParameters {

    public MutableParameters(Parameter... parameters) {
        super(parameters);
    }

    public MutableParameters(List<Parameter> parameters) {
        super(parameters);
    }

    /**
     * A copy of parameters.
     */
    public MutableParameters(Parameters parameters) {
        super(parameters);
    }
}
