/*
 * Decides, for each parameter, whether it passes the filter. accept returns false when the
 * parameter's name is in a fixed set built once in a static initializer, and true for every other
 * name.
 */
package com.qualara.ac.tsc.output;

import com.qualara.ac.acbase.parameter.ParamFilter;
import com.qualara.analyticframework.api.parameters.Parameter;

import java.util.HashSet;
import java.util.Set;

public class TscParamFilter implements ParamFilter {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Filled once when the class loads and never changed afterwards; membership is checked by
	 * exact, case-sensitive name.
	 */
	private static Set<String> nonOutputParams = new HashSet<String>();
	static {
		nonOutputParams.add("isBuild4Reest"); //$NON-NLS-1$
		nonOutputParams.add("esModelType4Reest"); //$NON-NLS-1$
		nonOutputParams.add("tsModelType"); //$NON-NLS-1$
		nonOutputParams.add("parallelMode"); //$NON-NLS-1$
		nonOutputParams.add("minModelsPerJobs"); //$NON-NLS-1$
		nonOutputParams.add("parallelModeThreshold"); //$NON-NLS-1$
		nonOutputParams.add("reestimate_param"); //$NON-NLS-1$
	}
	
	@Override
	public boolean accept(Parameter param) {
		// A null name gives true, because the set holds no null entry; a null param fails with a
		// NullPointerException.
		if(nonOutputParams.contains(param.getName()))
			return false;
		
		return true;
	}
	

}
