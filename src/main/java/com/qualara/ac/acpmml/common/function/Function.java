package com.qualara.ac.acpmml.common.function;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.datarecord.DataVal;

/**
 * A built-in PMML function that an Apply expression can call by name.
 */
public interface Function {

    /**
     * Applies the function.
     * 
     * @param parms the evaluated arguments
     * @return the result, or a null value when the arguments do not fit
     */
    DataVal apply(DataVal[] parms);

    /**
     * @return the storage the arguments are converted to before the call
     */
    VariableStorage parameterType();

    /**
     * @return the PMML name of the function, e.g. "equal"
     */
    String name();
}
