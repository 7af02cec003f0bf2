package com.qualara.ac.acbase;

/**
 * The parameter filter under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.parameter.ParamFilter.
 */
public interface ParamFilter extends com.qualara.ac.acbase.parameter.ParamFilter {
}
