/*
 * Extends Parameters with a public setParameter that passes a parameter to the inherited put, so
 * parameters can be supplied after construction.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

public class MutableParameters extends Parameters
{
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }
	
	public MutableParameters(Iterable<Parameter> params)
	{
		super(params);
	}
	
	public MutableParameters(Parameter... params)
	{
		super(params);
	}
	
	public void setParameter(Parameter param)
	{
		put(param);
	}
}
