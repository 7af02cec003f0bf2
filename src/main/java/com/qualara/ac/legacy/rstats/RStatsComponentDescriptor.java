package com.qualara.ac.legacy.rstats;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * What the R components share: the module "cf_rstats" and the supported parameters that the
 * framework's extension folder declares for each (the R syntax, and the R home). Each component
 * gives its own id.
 */
abstract class RStatsComponentDescriptor implements ComponentDescriptor {

	private Parameters params = null;
	private String cfExtPath = ComponentFrameworkHostingApplication.getExtFolder();

	public String getModuleId() {
		return "cf_rstats";
	}

	public String getVendor() {
		return "Example Corp";
	}

	public String getCopyright() {
		return "(c) Copyright Example Corp. 2012";
	}

	public String getVersion() {
		return "0.0.1";
	}

	public Parameters getSupportedParameters() {
		if (null == params) {
			if (null == cfExtPath) {
				return null;
			}
			params = BridgeHelpers.makeAFSupportedParameters(this, cfExtPath);
		}
		return params;
	}
}
