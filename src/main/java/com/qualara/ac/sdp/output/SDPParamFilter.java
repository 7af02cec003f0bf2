/*
 * Decides which run parameters appear in the exported settings by rejecting a fixed set of names
 * listed in a static block; every other parameter passes.
 */
package com.qualara.ac.sdp.output;

import com.qualara.ac.acbase.parameter.ParamFilter;
import com.qualara.analyticframework.api.parameters.Parameter;

import java.util.HashSet;
import java.util.Set;

/** Defines {@code SDPParamFilter}. */
public class SDPParamFilter implements ParamFilter {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
    /**
     * Holds the excluded parameter names. It is filled once when the class loads and is only read
     * afterward, by accept.
     */
    private static Set<String> nonOutputParams = new HashSet<String>();

    static
    {
    	nonOutputParams.add("mrJobType");
    	nonOutputParams.add("isRunRRA");
    	nonOutputParams.add("isSupportListField");
    	nonOutputParams.add("numOfConBivPairsPerKey");
    	nonOutputParams.add("numOfCatBivPairsPerKey");
    	nonOutputParams.add("numOfConCatPairsPerKey");

    	
    	nonOutputParams.add("numOfMemoryPerJob");
    	nonOutputParams.add("mapSplitThreshould");
    	nonOutputParams.add("maxNumOfAllPairs");
    	nonOutputParams.add("dataSumNumOfVarsPerKey");
    	nonOutputParams.add("dataSumNumOfCatVarsPerKey");
    	nonOutputParams.add("dataDesNumOfStatObjectsPerKey");
    	
    	nonOutputParams.add("bivPairSparseThreshold");
    	nonOutputParams.add("innerMatrixStructureThreshold");
    	nonOutputParams.add("dataDesNumOfPairsPerKey");
    	
    	nonOutputParams.add("numOfRecordsPerEmit");
    	nonOutputParams.add("numOfRecordsPerReducer");

    }
    
    /**
     * Returns false only when the parameter's name is in the exclusion set. Matching is exact and
     * case-sensitive, so "mrJobType" is dropped but "MRJobType" is kept. A null name is not in the
     * set and is therefore accepted.
     */
    public boolean accept(Parameter param)
    {
        if (nonOutputParams.contains(param.getName()))
        {
            return false;
        }
        return true;
    }

}
