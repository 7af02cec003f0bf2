package com.qualara.ac.acbase;

/**
 * The supported-parameters builder under this package's name (the older flat layout of acbase);
 * see com.qualara.ac.acbase.parameter.ExpectParamGenerator.
 */
public class ExpectParamGenerator extends com.qualara.ac.acbase.parameter.ExpectParamGenerator {
}
