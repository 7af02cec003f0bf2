package com.qualara.ac.tsdp.output;

import com.qualara.ac.acbase.parameter.ParamFilter;
import com.qualara.analyticframework.api.parameters.Parameter;

import java.util.HashSet;
import java.util.Set;

/**
 * Drops the run-control parameters of the TSDP jobs from the settings written to the TSDP output.
 */
public class TSDPParamFilter implements ParamFilter {

	private static Set<String> nonOutputParams = new HashSet<String>();
	static {
		nonOutputParams.add("mrJobType"); //$NON-NLS-1$
		nonOutputParams.add("settingSource"); //$NON-NLS-1$
	}

	@Override
	public boolean accept(Parameter param) {
		return !nonOutputParams.contains(param.getName());
	}
}
