package com.qualara.ac.acbase;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The typed parameter reader under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.parameter.ParamParser.
 */
public class ParamParser extends com.qualara.ac.acbase.parameter.ParamParser {

    /**
     * A new parser over params (not a copy of them).
     */
    public static ParamParser getParser(Parameters params) {
        return new ParamParser(params);
    }

    protected ParamParser(Parameters params) {
        super(params);
    }
}
