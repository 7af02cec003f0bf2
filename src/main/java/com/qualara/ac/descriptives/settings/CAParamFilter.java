/*
 * Rejects any parameter whose name is among the names TIDSupportedParams reports and accepts every
 * other parameter.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.actimeseries.datetime.detect.TIDSupportedParams;
import com.qualara.analyticframework.api.parameters.Parameter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CAParamFilter implements ParamFilter{
	  public String copyright() {
	    return "Copyright Example Vendor 2011";
	  }
	
    /**
     * Filled once when the class loads and only read afterwards; a name repeated in the source
     * list is stored once.
     */
    private static final Set<String> UNUSED_PARAMS_SET = new HashSet<String>();
    
    static {
        final List<Parameter> tidParams = TIDSupportedParams.getSupportedParams();
        for (Parameter tidParam : tidParams) {
            UNUSED_PARAMS_SET.add(tidParam.getName());
        }
    }
    
    @Override
    public boolean accept(Parameter param) {
        // Matching is by exact name only.
        if (UNUSED_PARAMS_SET.contains(param.getName())) {
            return false;
        }
        return true;
    }
}
