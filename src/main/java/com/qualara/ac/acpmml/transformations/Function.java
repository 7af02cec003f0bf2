package com.qualara.ac.acpmml.transformations;

import com.qualara.datarecord.DataVal;

/**
 * Define the interface of function
 */
public interface Function {
	/**
	 * Apply this function 
	 * @param parameters the array of paramters
	 * @return the result value of applying this function to the parameters
	 */
	public DataVal apply(DataVal[] parameters);
}
