/*
 * Filters parameters for output by rejecting those whose names are in a fixed exclusion set and
 * accepting every other name.
 */
package com.qualara.ac.stp.exporter;

import com.qualara.ac.acbase.ParamFilter;
import com.qualara.analyticframework.api.parameters.Parameter;

import java.util.HashSet;
import java.util.Set;

public class STPParamFilter implements ParamFilter {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
    /**
     * Names match exactly and case-sensitively, and the set is filled once when the class loads.
     */
    private static Set<String> nonOutputParams = new HashSet<String>();
    
    static {
        nonOutputParams.add("enhanceFitRegression");
        nonOutputParams.add("modelEffectTestThreshold");
    }
    
    @Override
    public boolean accept(Parameter param) {
        if(nonOutputParams.contains(param.getName())) {
            return false;
        }
        
        return true;
    }

}
