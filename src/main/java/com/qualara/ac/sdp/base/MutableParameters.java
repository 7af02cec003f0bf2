package com.qualara.ac.sdp.base;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

/**
 * The parameters of an SDP run that the directors change between jobs (the map-reduce job type,
 * flags such as isSupportListField). setParameter replaces a parameter of the same name.
 */
public class MutableParameters extends com.qualara.ac.acbase.MutableParameters {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    public MutableParameters(Parameter... parameters) {
        super(parameters);
    }

    public MutableParameters(List<Parameter> parameters) {
        super(parameters);
    }

    public MutableParameters(Parameters parameters) {
        super(parameters);
    }
}
